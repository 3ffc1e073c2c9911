/*
 * Maps a Form_Versions row that records when a root Form began to be used. One query lists all
 * versions. The other sorts them by that start time, latest first, so its first result is the most
 * recently started version. The root form is required, marked lazy, persisted along with a new
 * version, and left out of XML.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Form_Versions entity.
 */
@Entity
@Table(name = "Form_Versions")
@XmlRootElement
@NamedQueries({
    // findAll has no ordering. findNewest returns every row sorted by startedUsingAt descending,
    // so the newest version is the first result, and rows with equal start times come back in no
    // set order.
    @NamedQuery(name = "FormVersion.findAll", query = "SELECT f FROM FormVersion f"),
    @NamedQuery(name = "FormVersion.findNewest", query = "SELECT f from FormVersion f ORDER BY f.startedUsingAt DESC")
})
public class FormVersion implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "FormVersionsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer formVersionsID;
    // Required, and it drives the ordering of findNewest.
    @Basic(optional = false)
    @NotNull
    @Column(name = "StartedUsingAt")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startedUsingAt;
    // Cascade PERSIST saves a new root form together with the version. The lazy hint defers
    // loading that form until first access.
    @JoinColumn(name = "RootFormsID", referencedColumnName = "FormsID")
    @ManyToOne(optional = false, cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    private Form rootForm;

    public FormVersion() {
    }

    public Integer getFormVersionsID() {
        return formVersionsID;
    }

    public void setFormVersionsID(Integer formVersionsID) {
        this.formVersionsID = formVersionsID;
    }

    public Date getStartedUsingAt() {
        return startedUsingAt;
    }

    public void setStartedUsingAt(Date startedUsingAt) {
        this.startedUsingAt = startedUsingAt;
    }

    @XmlTransient
    public Form getRootForm() {
        return rootForm;
    }

    public void setRootForm(Form rootForm) {
        this.rootForm = rootForm;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The ID's int value, for example 3 gives 3, or 0 before insert.
        hash += (formVersionsID != null ? formVersionsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof FormVersion)) {
            return false;
        }
        FormVersion other = (FormVersion) object;
        // Returns false when exactly one ID is null or the two set IDs differ. Two unsaved
        // versions compare equal.
        if ((this.formVersionsID == null && other.formVersionsID != null) || (this.formVersionsID != null && !this.formVersionsID.equals(other.formVersionsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.FormVersion[ formVersionsID=" + formVersionsID + " ]";
    }
}
