/*
 * Maps one row of the Response_Formats table, a named format with a generated key, and declares
 * the named query ResponseFormat.findAll that loads every row. Equality and hashing use only
 * ResponseFormatsID, so two instances with the same key compare equal whatever their names.
 */
package gov.va.rams.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response_Formats entity.
 */
@Entity
@Table(name = "Response_Formats")
@XmlRootElement
@NamedQueries({
    // No WHERE or ORDER BY clause, so the query returns all formats in whatever order the database
    // yields.
    @NamedQuery(name = "ResponseFormat.findAll", query = "SELECT r FROM ResponseFormat r")})
public class ResponseFormat implements Serializable {
    private static final long serialVersionUID = 1L;
    // Filled in by the database on insert (IDENTITY); null on a new instance until it is
    // persisted.
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ResponseFormatsID")
    private Integer responseFormatsID;
    // Name must be 1 to 50 characters. The column definition repeats the 50-character and non-null
    // rules, so a generated schema matches bean validation.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 50)
    @Column(name = "Name", nullable = false, length = 50)
    private String name;

    public ResponseFormat() {
    }

    public Integer getResponseFormatsID() {
        return responseFormatsID;
    }

    public void setResponseFormatsID(Integer responseFormatsID) {
        this.responseFormatsID = responseFormatsID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hash depends only on the key: id 3 hashes to 3, and a null id hashes to 0.
        hash += (responseFormatsID != null ? responseFormatsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ResponseFormat)) {
            return false;
        }
        ResponseFormat other = (ResponseFormat) object;
        // Equal exactly when both keys are null or both are the same value.
        if ((this.responseFormatsID == null && other.responseFormatsID != null) || (this.responseFormatsID != null && !this.responseFormatsID.equals(other.responseFormatsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.ResponseFormat[ responseFormatsID=" + responseFormatsID + " ]";
    }
}
