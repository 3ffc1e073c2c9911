/*
 * Maps one row of the Answers table to a JPA entity that can also be marshalled as XML. Each
 * answer holds a text value and a position used for ordering, and belongs to exactly one Question
 * through the QuestionsID foreign key. Identity, equality and hashing all rest on the
 * database-generated AnswersID.
 */
package gov.va.rams.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Answers entity.
 */
@Entity
@Table(name = "Answers")
@XmlRootElement
public class Answer implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Assigned by the database on insert (IDENTITY), so it stays null on a new instance until the
     * entity is persisted and flushed.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "AnswersID")
    private Integer answersID;
    /**
     * Large-object text column whose size bound equals Integer.MAX_VALUE, so validation limits it
     * only to the longest possible Java string; null is allowed.
     */
    @Lob
    @Size(max = 2147483647)
    @Column(name = "Value")
    private String value;
    @Basic(optional = false)
    @NotNull
    @Column(name = "SequencePosition")
    private int sequencePosition;
    /**
     * Required owning side of the link to Question; optional=false means an answer cannot be saved
     * without a question.
     */
    @JoinColumn(name = "QuestionsID", referencedColumnName = "QuestionsID")
    @ManyToOne(optional = false)
    private Question question;

    public Answer() {
    }

    public Integer getAnswersID() {
        return answersID;
    }

    public void setAnswersID(Integer answersID) {
        this.answersID = answersID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getSequencePosition() {
        return sequencePosition;
    }

    public void setSequencePosition(int sequencePosition) {
        this.sequencePosition = sequencePosition;
    }

    /**
     * Excluded from XML output, so a marshalled answer carries no nested question.
     */
    @XmlTransient
    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Only the id feeds the hash, keeping it consistent with equals: an id of 7 hashes to 7,
        // and a null id hashes to 0.
        hash += (answersID != null ? answersID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Answer)) {
            return false;
        }
        Answer other = (Answer) object;
        // Two answers match exactly when both ids are null or both are the same non-null value;
        // value, position and question are ignored.
        if ((this.answersID == null && other.answersID != null) || (this.answersID != null && !this.answersID.equals(other.answersID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.Answer[ answersID=" + answersID + " ]";
    }
}
