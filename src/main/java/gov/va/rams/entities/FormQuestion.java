/*
 * Maps a Forms_Questions row that places one Question on a Form at a sequence position, with
 * optional predecessor question and answer IDs. Both links are required. Persisting the row also
 * persists a new question, and the form is left out of XML. Identity is the generated ID.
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
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Forms_Questions entity.
 */
@Entity
@Table(name = "Forms_Questions")
@XmlRootElement
public class FormQuestion implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The database identity column sets this, and it stays null until the insert.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "FormsQuestionsID")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer formsQuestionsID;
    /**
     * The question's position within the form. It is primitive, so an unset value is 0.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "FormSequencePosition")
    private int formSequencePosition;
    /**
     * An unannotated wrapper, mapped to a default-named column, so it may be null. The same holds
     * for requiredPredecessorQuestionsID.
     */
    private Integer requiredPredecessorAnswersID;
    /**
     * The required owning form, whose FormsID fills the join column.
     */
    @JoinColumn(name = "FormsID", referencedColumnName = "FormsID")
    @ManyToOne(optional = false)
    private Form form;
    /**
     * Cascade PERSIST means persisting this row also persists an unsaved Question. Merge and
     * remove do not cascade to it.
     */
    @JoinColumn(name = "QuestionsID", referencedColumnName = "QuestionsID")
    @ManyToOne(optional = false, cascade = CascadeType.PERSIST)
    private Question question;
    private Integer requiredPredecessorQuestionsID;

    public FormQuestion() {
    }

    public Integer getFormsQuestionsID() {
        return formsQuestionsID;
    }

    public void setFormsQuestionsID(Integer formsQuestionsID) {
        this.formsQuestionsID = formsQuestionsID;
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

    /**
     * Skipped in XML, so the row serializes with its question but without its form.
     */
    @XmlTransient
    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public Integer getRequiredPredecessorQuestionsID() {
        return requiredPredecessorQuestionsID;
    }

    public void setRequiredPredecessorQuestionsID(Integer requiredPredecessorQuestionsID) {
        this.requiredPredecessorQuestionsID = requiredPredecessorQuestionsID;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash equals the ID value, for example 12 gives 12, or 0 while unsaved.
        hash += (formsQuestionsID != null ? formsQuestionsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof FormQuestion)) {
            return false;
        }
        FormQuestion other = (FormQuestion) object;
        // Returns false when exactly one ID is null or the two set IDs differ, so two unsaved rows
        // compare equal.
        if ((this.formsQuestionsID == null && other.formsQuestionsID != null) || (this.formsQuestionsID != null && !this.formsQuestionsID.equals(other.formsQuestionsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.FormQuestion[ formsQuestionsID=" + formsQuestionsID + " ]";
    }
}
