/*
 * Maps a Questions row holding the question text, an optional other-option text and help text, a
 * required ResponseFormat, and the question's answers. Each Answer's question field owns the link.
 * Answers are loaded eagerly in sequence order and follow the question through every cascaded
 * operation. Identity rests on the generated ID.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Questions entity.
 */
@Entity
@Table(name = "Questions")
@XmlRootElement
public class Question implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "QuestionsID")
    private Integer questionsID;
    /**
     * Must be non-null and at least one character long. The upper bound is Integer.MAX_VALUE,
     * which a Java String cannot exceed, so in practice only emptiness is checked.
     */
    @Basic(optional = false)
    @NotNull
    @Lob
    @Size(min = 1, max = 2147483647)
    @Column(name = "QuestionHyperText")
    private String questionHyperText;
    /**
     * Optional, so null passes validation, as it does for helpHyperText.
     */
    @Lob
    @Size(max = 2147483647)
    @Column(name = "OtherOptionHyperText")
    private String otherOptionHyperText;
    @Lob
    @Size(max = 2147483647)
    @Column(name = "HelpHyperText")
    private String helpHyperText;
    /**
     * With mappedBy = "question", the Answer side holds the foreign key, so adding an Answer here
     * without setting its question does not store the link. CascadeType.ALL passes persist, merge,
     * remove, refresh and detach on to the answers, and removing a question removes them too.
     * EAGER loads the answers with the question, ordered by sequencePosition.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "question", fetch = FetchType.EAGER)
    @OrderBy(value = "sequencePosition")
    private Collection<Answer> answerCollection;
    /**
     * Required, so a question cannot be persisted without a ResponseFormat.
     */
    @JoinColumn(name = "ResponseFormatsID", referencedColumnName = "ResponseFormatsID")
    @ManyToOne(optional = false)
    private ResponseFormat responseFormat;

    public Question() {
    }

    public Integer getQuestionsID() {
        return questionsID;
    }

    public void setQuestionsID(Integer questionsID) {
        this.questionsID = questionsID;
    }

    public String getQuestionHyperText() {
        return questionHyperText;
    }

    public void setQuestionHyperText(String questionHyperText) {
        this.questionHyperText = questionHyperText;
    }

    public String getOtherOptionHyperText() {
        return otherOptionHyperText;
    }

    public void setOtherOptionHyperText(String otherOptionHyperText) {
        this.otherOptionHyperText = otherOptionHyperText;
    }

    public String getHelpHyperText() {
        return helpHyperText;
    }

    public void setHelpHyperText(String helpHyperText) {
        this.helpHyperText = helpHyperText;
    }

    /**
     * Returns the held collection itself, not a copy.
     */
    public Collection<Answer> getAnswerCollection() {
        return answerCollection;
    }

    public void setAnswerCollection(Collection<Answer> answerCollection) {
        this.answerCollection = answerCollection;
    }

    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    public void setResponseFormat(ResponseFormat responseFormat) {
        this.responseFormat = responseFormat;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // For example, questionsID 9 hashes to 9 and an unsaved question hashes to 0.
        hash += (questionsID != null ? questionsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Question)) {
            return false;
        }
        Question other = (Question) object;
        // Returns false when exactly one ID is null or the two set IDs differ. Two unsaved
        // questions compare equal.
        if ((this.questionsID == null && other.questionsID != null) || (this.questionsID != null && !this.questionsID.equals(other.questionsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.Question[ questionsID=" + questionsID + " ]";
    }
}
