/*
 * Maps a Contained_Forms row that nests one Form inside another at a sequence position, together
 * with optional predecessor question and answer IDs. Both form links are required and are not
 * rewritten once inserted. Persisting the link also persists a new contained form. Identity is the
 * generated ID only.
 */
package gov.va.rams.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Contained_Forms entity.
 */
@Entity
@Table(name = "Contained_Forms")
@XmlRootElement
@NamedQueries({
    // Returns every link row, in no defined order.
    @NamedQuery(name = "ContainedForm.findAll", query = "SELECT c FROM ContainedForm c")})
public class ContainedForm implements Serializable {

    private static final long serialVersionUID = 1L;
    // The database generates this on insert, and equals and hashCode use it alone.
    @Id
    @Basic(optional = false)
    @Column(name = "ContainedFormsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer containedFormsID;
    // Orders the contained forms within their container. This class does not enforce that
    // positions are unique.
    @Basic(optional = false)
    @NotNull
    @Column(name = "FormSequencePosition")
    private int formSequencePosition;
    // These are plain IDs, not relationships, so the rows they name are not loaded or checked.
    // With no annotations, JPA maps this field and requiredPredecessorQuestionsID to columns named
    // by default after the fields.
    private Integer requiredPredecessorAnswersID;
    // Because of updatable = false, changing containerForm on a managed entity after insert is not
    // written to the row.
    @JoinColumn(name = "ContainerID", referencedColumnName = "FormsID", updatable = false)
    @ManyToOne(optional = false)
    private Form containerForm;
    // Cascade PERSIST means persisting this link also persists an unsaved contained form. Merge
    // and remove do not cascade.
    @JoinColumn(name = "ContentID", referencedColumnName = "FormsID", updatable = false)
    @ManyToOne(optional = false, cascade = CascadeType.PERSIST)
    private Form containedForm;
    private Integer requiredPredecessorQuestionsID;

    public ContainedForm() {
    }

    public int getFormSequencePosition() {
        return formSequencePosition;
    }

    public void setFormSequencePosition(int formSequencePosition) {
        this.formSequencePosition = formSequencePosition;
    }

    public Integer getRequiredPredecessorAnswersID() {
        return requiredPredecessorAnswersID;
    }

    public void setRequiredPredecessorAnswersID(Integer requiredPredecessorAnswersID) {
        this.requiredPredecessorAnswersID = requiredPredecessorAnswersID;
    }

    // Left out of XML, so a marshalled link carries its contained form but not its container.
    @XmlTransient
    public Form getContainerForm() {
        return containerForm;
    }

    public void setContainerForm(Form containerForm) {
        this.containerForm = containerForm;
    }

    public Form getContainedForm() {
        return containedForm;
    }

    public void setContainedForm(Form containedForm) {
        this.containedForm = containedForm;
    }

    public Integer getRequiredPredecessorQuestionsID() {
        return requiredPredecessorQuestionsID;
    }

    public void setRequiredPredecessorQuestionsID(Integer requiredPredecessorQuestionsID) {
        this.requiredPredecessorQuestionsID = requiredPredecessorQuestionsID;
    }

    public Integer getContainedFormsID() {
        return containedFormsID;
    }

    public void setContainedFormsID(Integer containedFormsID) {
        this.containedFormsID = containedFormsID;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the ID's int value: 5 gives 5, and an unsaved link gives 0.
        hash += (containedFormsID != null ? containedFormsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ContainedForm)) {
            return false;
        }
        ContainedForm other = (ContainedForm) object;
        // Returns false when exactly one ID is null or the two set IDs differ. Two unsaved links
        // compare equal.
        if ((this.containedFormsID == null && other.containedFormsID != null) || (this.containedFormsID != null && !this.containedFormsID.equals(other.containedFormsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.ContainedForm[ containedFormsID=" + containedFormsID + " ]";
    }
}
