/*
 * Maps a Facilities row that holds a facility's name and the time it was last synchronized. Only
 * the @XmlElement fields are written to XML. Columns take default names from the fields, and
 * identity rests on the ID.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Facilities entity.
 */
@Entity
@Table(name = "Facilities")
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@NamedQuery(name = "Facility.findAll", query = "SELECT f FROM Facility f")
public class Facility implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Not generated, so the caller must assign the ID before persisting, and validation rejects a
     * null.
     */
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(nullable = false)
    @XmlElement
    private Integer facilitiesID;
    /**
     * Must hold 1 to 50 characters, which matches the column length.
     */
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 50)
    @Column(nullable = false, length = 50)
    @XmlElement
    private String name;
    /**
     * A required timestamp that nothing in this class sets, so callers must supply it before the
     * entity is persisted.
     */
    @Basic(optional = false)
    @NotNull
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @XmlElement
    private Date synchronizedTimestamp;

    public Facility() {
    }

    public Integer getFacilitiesID() {
        return facilitiesID;
    }

    public void setFacilitiesID(Integer facilitiesID) {
        this.facilitiesID = facilitiesID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getSynchronizedTimestamp() {
        return synchronizedTimestamp;
    }

    public void setSynchronizedTimestamp(Date synchronizedTimestamp) {
        this.synchronizedTimestamp = synchronizedTimestamp;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // For example, facilitiesID 7 hashes to 7 and a null ID hashes to 0.
        hash += (facilitiesID != null ? facilitiesID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Facility)) {
            return false;
        }
        Facility other = (Facility) object;
        // Equal only when both IDs are null or both are equal. A null ID never matches a set one.
        if ((this.facilitiesID == null && other.facilitiesID != null) || (this.facilitiesID != null && !this.facilitiesID.equals(other.facilitiesID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.Facility[ facilitiesID=" + facilitiesID + " ]";
    }
}
