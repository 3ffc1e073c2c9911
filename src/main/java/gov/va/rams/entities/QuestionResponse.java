package gov.va.rams.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Holds question responses for a stage
 * 
 */
@Entity
@Table(name = "Questions_Responses")
@XmlRootElement
public class QuestionResponse implements Serializable {

	/**
	 * A Key for retrieving a value out of a map - it consists of a questionsID
	 * and (sometimes) a checkboxIndex.
	 * 
	 */
	public static class Key extends ArrayList<Integer> {
		/**
		 * Equality and hashing come from the list contents, so keys built separately match when
		 * both values match. [7, null] and [7, 2] are different keys.
		 */
		public Key(QuestionResponse qr) {
			this(qr.questionsID, qr.getCheckboxIndex());
		}

		public Key(Integer questionsID, Integer checkboxIndex) {
			super(2);
			add(questionsID);
			add(checkboxIndex);
		}

		public Key(Integer questionsID) {
			// Builds the same key as a checkbox index of null, so it only finds responses whose
			// checkboxIndex is null.
			this(questionsID, null);
		}
	}

	/**
	 * If this is true, it means there is no active response.
	 * This is used for unchecking radio buttons and checkboxes.
	 */
	public boolean isUnset() {
		// Only null counts here. A response holding an empty string is not unset.
		return getAnswersID() == null && getResponse() == null;
	}
	
	private static final long serialVersionUID = 1L;

	@XmlTransient
	public Integer getQuestionsResponsesID() {
		return questionsResponsesID;
	}

	public void setQuestionsResponsesID(Integer questionsResponsesID) {
		this.questionsResponsesID = questionsResponsesID;
	}

	@Id
	@Basic(optional = false)
	@Column(name = "QuestionsResponsesID")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer questionsResponsesID;

	public Integer getCheckboxIndex() {
		return checkboxIndex;
	}

	public void setCheckboxIndex(Integer checkboxIndex) {
		this.checkboxIndex = checkboxIndex;
	}
	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public Integer getAnswersID() {
		return answersID;
	}

	public void setAnswersID(Integer answersID) {
		this.answersID = answersID;
	}

	public Integer getQuestionsID() {
		return questionsID;
	}

	public void setQuestionsID(Integer questionsID) {
		this.questionsID = questionsID;
	}

	/**
	 * This is only for checkboxes.  It indicates which checkbox within a question was checked
	 */
	@Column(name = "CheckboxIndex")
	private Integer checkboxIndex;

	/**
	 * The free-form response text
	 */
	@Lob
	@Size(max = 1073741823)
	@Column(name = "Response")
	private String response;

	/**
	 * When this response was recorded.
	 */
	@NotNull
	@Basic(optional = false)
	@Column(name = "UpdatedAt")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;
	private Integer answersID;
	private Integer questionsID;

	@JoinColumn(name = "StudyStatusID", referencedColumnName = "StudyStatusID")
	@ManyToOne(optional = false)
	private StudyStatus studyStatus;

	@XmlTransient
	public StudyStatus getStudyStatus() {
		return studyStatus;
	}

	public void setStudyStatus(StudyStatus studystatus) {
		this.studyStatus = studystatus;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		// Based on the generated ID alone, so every unsaved response hashes to 0 and any two
		// unsaved responses compare equal.
		hash += (questionsResponsesID != null ? questionsResponsesID.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the
		// questionsResponsesID fields are not set
		if (!(object instanceof QuestionResponse)) {
			return false;
		}
		QuestionResponse other = (QuestionResponse) object;
		if ((this.questionsResponsesID == null && other.questionsResponsesID != null)
				|| (this.questionsResponsesID != null && !this.questionsResponsesID
						.equals(other.questionsResponsesID))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "gov.va.rams.entities.QuestionResponse[ questionsResponsesID="
				+ questionsResponsesID + " ]";
	}

	/*
	 * Given a list of responses for a Study/FormVersion/Stage, return a
	 * HashMap<Key, QuestionResponse> to retrieve question responses by their
	 * question and checkbox index. Later entries replace earlier ones.
	 */
	public static HashMap<QuestionResponse.Key, QuestionResponse> rollup(
			List<QuestionResponse> responsesByStage) {
		HashMap<QuestionResponse.Key, QuestionResponse> rollup = new HashMap<QuestionResponse.Key, QuestionResponse>();
		// Order matters. Each entry overrides or clears whatever an earlier entry with the same
		// key left, so the list has to run oldest to newest. An unset entry with no earlier match
		// removes nothing, and an empty list gives an empty map.
		for (QuestionResponse qr : responsesByStage) {
			if (qr.isUnset()) {
				// An unset entry indicates that the response was
				// removed.  So remove it from the map
				rollup.remove(new QuestionResponse.Key(qr));
			} else {
				// Otherwise, the response was updated (or newly entered), so
				// replace it in the responses map
				rollup.put(new QuestionResponse.Key(qr), qr);
			}
		}
		return rollup;
	}

}
