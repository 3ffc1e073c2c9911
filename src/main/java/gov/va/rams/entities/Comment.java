/*
 * Maps one row of the Comments table to a JPA entity and to XML. A comment belongs to a required
 * User and a StudyStatus, and can point at a form, question or answer through plain integer IDs
 * rather than through relationships. The access type is NONE, so only fields marked @XmlElement
 * are written to XML. equals and hashCode both rest on the database-generated ID alone, so
 * identity means something only once the entity has been persisted.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Comments entity.
 */
@Entity
@Table(name = "Comments")
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The database identity column assigns this on insert, and it is null until then.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "CommentsID")
    @XmlElement
    private Integer commentsID;
    /**
     * formsID, questionsID and answersID are raw key values, not mapped relationships. The entity
     * manager neither loads nor checks the rows they name, and any of the three may be null.
     */
    @Basic
    @Column(name = "FormsID")
    @XmlElement
    private Integer formsID;
    @Basic
    @Column(name = "QuestionsID")
    @XmlElement
    private Integer questionsID;
    @Basic
    @Column(name = "AnswersID")
    @XmlElement
    private Integer answersID;
    /**
     * The join column is non-null and the relation is non-optional, so a User must be set before
     * the comment is persisted.
     */
    @JoinColumn(name = "UsersID", referencedColumnName = "UsersID", nullable = false)
    @ManyToOne(optional = false)
    @XmlElement
    private User user;
    /**
     * Validation requires 1 to 1073741823 characters, so an empty string is rejected as well as
     * null.
     */
    @Basic(optional = false)
    @NotNull
    @Lob
    @Size(min = 1, max = 1073741823)
    @Column(name = "HyperText")
    @XmlElement
    private String hyperText;
    @Basic(optional = false)
    @NotNull
    @Column(name = "Published")
    @XmlElement
    private boolean published;
    @Basic(optional = false)
    @NotNull
    @Column(name = "RedFlagged")
    @XmlElement
    private boolean redFlagged;
    /**
     * Nothing in this class fills this in, so the caller must set it before persisting or
     * validation rejects the null.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "CreatedAt")
    @Temporal(TemporalType.TIMESTAMP)
    @XmlElement
    private Date createdAt;
    /**
     * Marked for lazy loading, so the related StudyStatus is meant to be fetched on first access
     * rather than together with the comment.
     */
    @JoinColumn(name = "StudyStatusID", referencedColumnName = "StudyStatusID")
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @XmlElement
    private StudyStatus studyStatus;

    public Comment() {
    }

    public Integer getCommentsID() {
        return commentsID;
    }

    public void setCommentsID(Integer commentsID) {
        this.commentsID = commentsID;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getHyperText() {
        return hyperText;
    }

    public void setHyperText(String hyperText) {
        this.hyperText = hyperText;
    }

    public boolean getPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean getRedFlagged() {
        return redFlagged;
    }

    public void setRedFlagged(boolean redFlagged) {
        this.redFlagged = redFlagged;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @XmlTransient
    public StudyStatus getStudyStatus() {
        return studyStatus;
    }

    public void setStudyStatus(StudyStatus studyStatus) {
        this.studyStatus = studyStatus;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the int value, so an ID of 42 hashes to 42 and an unsaved
        // comment hashes to 0, which matches equals.
        int hash = 0;
        hash += (commentsID != null ? commentsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Comment)) {
            return false;
        }
        Comment other = (Comment) object;
        // Returns false when exactly one ID is null, or when both are set and differ. Two
        // instances with null IDs fall through to true.
        if ((this.commentsID == null && other.commentsID != null) || (this.commentsID != null && !this.commentsID.equals(other.commentsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.Comment[ commentsID=" + commentsID + " ]";
    }

    public Integer getFormsID() {
        return formsID;
    }

    public void setFormsID(Integer formsID) {
        this.formsID = formsID;
    }

    public Integer getQuestionsID() {
        return questionsID;
    }

    public void setQuestionsID(Integer questionsID) {
        this.questionsID = questionsID;
    }

    public Integer getAnswersID() {
        return answersID;
    }

    public void setAnswersID(Integer answersID) {
        this.answersID = answersID;
    }
}
