/*
 * Maps one row of Study_Status, recording one stage of a Study: a stage counter, the StudyState
 * the stage is in, and who created and last updated it and when. Each stage owns its
 * QuestionResponse and Comment children, and all cascade operations pass on to them. Responses
 * load eagerly with the stage, while comments use the one-to-many default and load lazily. The
 * study, the state and both users are required many-to-one links, so all four must be set before
 * persisting.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Collection;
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
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Study_Status entity: one stage of a study.
 */
@Entity
@Table(name = "Study_Status")
@XmlRootElement
public class StudyStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Assigned by the database on insert; equals and hashCode read only this value.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "StudyStatusID")
    private Integer studyStatusID;
    /**
     * Required link to the owning study; optional=false and nullable=false both keep the StudiesID
     * column non-null.
     */
    @JoinColumn(name = "StudiesID", referencedColumnName = "StudiesID", nullable = false)
    @ManyToOne(optional = false)
    private Study study;
    @Basic(optional = false)
    @NotNull
    @Column(name = "StageCounter")
    private int stageCounter;
    /**
     * Required current state of this stage, stored as a StudyStatesID foreign key.
     */
    @JoinColumn(name = "StudyStatesID", referencedColumnName = "StudyStatesID", nullable = false)
    @ManyToOne(optional = false)
    private StudyState studyState;
    /**
     * Stored with date and time (TIMESTAMP). Nothing here fills it in, so it must be set before
     * validation or the insert will succeed.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "CreatedAt")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;
    /**
     * Points at Users.UsersID through the CreatedBy column; a second join on UpdatedBy lets the
     * creator and the last updater be different users.
     */
    @JoinColumn(name = "CreatedBy", referencedColumnName = "UsersID", nullable = false)
    @ManyToOne(optional = false)
    private User createdBy;
    /**
     * Required timestamp; like createdAt, it has to be set by the caller on each save.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "UpdatedAt")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;
    /**
     * Required last editor, joined to Users.UsersID through the UpdatedBy column.
     */
    @JoinColumn(name = "UpdatedBy", referencedColumnName = "UsersID", nullable = false)
    @ManyToOne(optional = false)
    private User updatedBy;
    /**
     * EAGER fetch means loading a stage also loads every response, and with cascade ALL, removing
     * the stage removes its responses too.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "studyStatus", fetch = FetchType.EAGER)
    private Collection<QuestionResponse> questionResponseCollection;
    /**
     * Owned by Comment.studyStatus; fetched lazily, so it must be read while the persistence
     * context is still open.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "studyStatus")
    private Collection<Comment> commentCollection;

    public StudyStatus() {
    }

    public Integer getStudyStatusID() {
        return studyStatusID;
    }

    public void setStudyStatusID(Integer studyStatusID) {
        this.studyStatusID = studyStatusID;
    }

    /**
     * Excluded from XML, so a marshalled stage does not embed its study.
     */
    @XmlTransient
    public Study getStudy() {
        return study;
    }

    public void setStudy(Study study) {
        this.study = study;
    }

    public int getStageCounter() {
        return stageCounter;
    }

    public void setStageCounter(int stageCounter) {
        this.stageCounter = stageCounter;
    }

    public StudyState getStudyState() {
        return studyState;
    }

    public void setStudyState(StudyState studyState) {
        this.studyState = studyState;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Both child collections are excluded from XML, so a marshalled stage carries its scalar
     * fields, state and users but no responses or comments.
     */
    @XmlTransient
    public Collection<QuestionResponse> getQuestionResponseCollection() {
        return questionResponseCollection;
    }

    public void setQuestionResponseCollection(Collection<QuestionResponse> questionResponseCollection) {
        this.questionResponseCollection = questionResponseCollection;
    }

    @XmlTransient
    public Collection<Comment> getCommentCollection() {
        return commentCollection;
    }

    public void setCommentCollection(Collection<Comment> commentCollection) {
        this.commentCollection = commentCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hash comes from the key alone: id 9 hashes to 9, and an unsaved stage hashes to 0.
        hash += (studyStatusID != null ? studyStatusID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof StudyStatus)) {
            return false;
        }
        StudyStatus other = (StudyStatus) object;
        // Stages are equal exactly when both keys are null or both are the same value; counters,
        // dates and links are ignored.
        if ((this.studyStatusID == null && other.studyStatusID != null) || (this.studyStatusID != null && !this.studyStatusID.equals(other.studyStatusID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.StudyStatus[ studyStatusID=" + studyStatusID + " ]";
    }
}
