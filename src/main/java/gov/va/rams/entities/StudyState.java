/*
 * Maps one row of the Study_States table, a named state with a generated key, and declares the
 * named query StudyState.findByName for looking a state up by its name. Equality and hashing use
 * only StudyStatesID.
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
 * Study_States entity.
 */
@Entity
@Table(name = "Study_States")
@XmlRootElement
@NamedQueries({
    // Exact match on the bound :name parameter. Nothing here makes names unique, so the query can
    // return zero, one or several rows.
    @NamedQuery(name = "StudyState.findByName", query = "SELECT s FROM StudyState s WHERE s.name = :name")})
public class StudyState implements Serializable {
    private static final long serialVersionUID = 1L;
    // Generated by the database on insert; null until the state is persisted.
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "StudyStatesID")
    private Integer studyStatesID;
    // Required name of 1 to 50 characters; the nullable and length settings mirror these
    // validation rules in the column definition.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 50)
    @Column(name = "Name", nullable = false, length = 50)
    private String name;

    public StudyState() {
    }

    public Integer getStudyStatesID() {
        return studyStatesID;
    }

    public void setStudyStatesID(Integer studyStatesID) {
        this.studyStatesID = studyStatesID;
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
        // Hash is the key's own hash, for example 4 for id 4, or 0 when the key is null.
        hash += (studyStatesID != null ? studyStatesID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof StudyState)) {
            return false;
        }
        StudyState other = (StudyState) object;
        // Two states are equal exactly when both keys are null or both keys hold the same value;
        // names are not compared.
        if ((this.studyStatesID == null && other.studyStatesID != null) || (this.studyStatesID != null && !this.studyStatesID.equals(other.studyStatesID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.StudyState[ studyStatesID=" + studyStatesID + " ]";
    }
}
