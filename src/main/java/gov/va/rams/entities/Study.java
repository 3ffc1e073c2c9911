/*
 * Maps a row of the Studies table and ties a study to its facility, an optional parent study, its
 * form version, its stage statuses in order, and its member list. Both child collections load
 * eagerly and cascade every persistence operation, so persisting, merging or removing a study does
 * the same to its statuses and memberships. getYear reads the first status in stageCounter order,
 * and isUnclaimed scans the memberships for a linked user. setAssignedID checks the format and
 * throws a ServiceException before it stores anything.
 */
package gov.va.rams.entities;

import gov.va.rams.service.ServiceException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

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
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "Studies", uniqueConstraints = { @UniqueConstraint(columnNames = { "AssignedID" }) })
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@NamedQueries({
		// findByCreator treats the creator of a study as whoever created its stage with
		// stageCounter 1, and it returns the study through that StudyStatus row.
		@NamedQuery(name = "Study.findByAssignedID", query = "SELECT s FROM Study s WHERE s.assignedID = :assignedID"),
		@NamedQuery(name = "Study.findByCreator", query = "SELECT ss.study FROM StudyStatus ss WHERE ss.stageCounter = 1 AND ss.createdBy = :creator"),
		@NamedQuery(name = "Study.findAll", query = "SELECT s FROM Study s") })

public class Study implements Serializable {

	static final Logger logz = LoggerFactory.getLogger(Study.class);

	private static final long serialVersionUID = 1L;

	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column
	@XmlElement
	private Integer studiesID;

	// The table's unique constraint lets only one study hold a given value, so a duplicate fails
	// when the row is written.
	@Basic(optional = false)
	@NotNull
	@Size(min = 1, max = 15)
	@Column(nullable = false, length = 15)
	@XmlElement
	private String assignedID;

	@Basic(optional = false)
	@NotNull
	@Size(min = 1, max = 200)
	@Column(nullable = false, length = 200)
	@XmlElement
	private String title;

	@Basic
	@Column
	@XmlElement
	private Integer spListItem;

	@Basic
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	@XmlElement
	private Date synchronizedTimestamp;

	@JoinColumn(name = "FacilitiesID", referencedColumnName = "FacilitiesID", nullable = false)
	@ManyToOne(optional = false)
	@XmlElement
	private Facility facility;

	// This field has no XmlElement annotation, and with XmlAccessType.NONE it is left out of the
	// XML. It loads only when first read.
	@JoinColumn(name = "ParentStudiesID", referencedColumnName = "StudiesID")
	@ManyToOne(fetch = FetchType.LAZY)
	private Study parentStudy;

	// getYear depends on this ordering, because it takes the first element as the earliest stage.
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "study")
	@OrderBy("stageCounter")
	@XmlElement
	private Collection<StudyStatus> studyStatusCollection;

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "study")
	@XmlElement
	private Collection<Study_Members> studyMembersCollection;

	@Basic(optional = false)
	@NotNull
	@Column(nullable = false)
	@XmlElement
	private Integer formVersionsID;

	public Study() {
	}

	public Integer getStudiesID() {
		return studiesID;
	}

	public void setStudiesID(Integer studiesID) {
		this.studiesID = studiesID;
	}

	public String getAssignedID() {
		return assignedID;
	}

	public void setAssignedID(String assignedID) {
		// The pattern is anchored only at the start, so it needs 14 digits and then H or A, and it
		// accepts any characters after those. "12345678901234H" passes, and "1234567890123H" fails
		// with only 13 digits. The column's 15-character limit leaves room for just that prefix.
		Pattern p = Pattern.compile("^[0-9]{14}[HA]");

		// An empty string fails both the length test and the pattern, so the setter throws and
		// keeps the old value.
		if ((assignedID.equals("") | assignedID.length() == 0)
				| (!(p.matcher(assignedID).find()))) {

			logz.debug("Invalid assignedID");
			throw ServiceException.notFound(); // TODO: Use actual exceptions
		}
		this.assignedID = assignedID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getSynchronizedTimestamp() {
		return synchronizedTimestamp;
	}

	public void setSynchronizedTimestamp(Date synchronizedTimestamp) {
		this.synchronizedTimestamp = synchronizedTimestamp;
	}

	public Facility getFacility() {
		return facility;
	}

	public void setFacility(Facility facilitiesID) {
		this.facility = facilitiesID;
	}

	@XmlTransient
	public Study getParentStudy() {
		return parentStudy;
	}

	public void setParentStudy(Study parentStudiesID) {
		this.parentStudy = parentStudiesID;
	}

	public Collection<StudyStatus> getStudyStatusCollection() {
		return studyStatusCollection;
	}

	public void setStudyStatusCollection(
			Collection<StudyStatus> studyStatusCollection) {
		this.studyStatusCollection = studyStatusCollection;
	}

	// The hash comes from the generated key alone, so it changes once the database assigns
	// studiesID. Two instances that are not yet persisted both hash to 0.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (studiesID != null ? studiesID.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Study)) {
			return false;
		}
		Study other = (Study) object;
		if ((this.studiesID == null && other.studiesID != null)
				|| (this.studiesID != null && !this.studiesID
						.equals(other.studiesID))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "gov.va.rams.Study[ studiesID=" + studiesID + " ]";
	}

	public Integer getFormVersionsID() {
		return formVersionsID;
	}

	public void setFormVersionsID(Integer formVersionsID) {
		this.formVersionsID = formVersionsID;
	}

	/**
	 * Get the year (GMT) in which the first stage of this study was created.
	 */
	public String getYear() {
		// Takes the first status in the eagerly loaded collection, which is the lowest
		// stageCounter. If a study has no statuses, next() throws NoSuchElementException.
		Date start = getStudyStatusCollection().iterator().next()
				.getCreatedAt();
		// The year comes from the GMT calendar and not the server's zone. Near midnight at year
		// end it can therefore differ from the local year.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(start.getTime());
		return String.valueOf(c.get(Calendar.YEAR));
	}

	public Collection<Study_Members> getStudyMembersCollection() {
		return studyMembersCollection;
	}

	public void setStudyMembersCollection(
			Collection<Study_Members> studyMembersCollection) {
		this.studyMembersCollection = studyMembersCollection;
	}

	public Integer getSPListItem() {
		return spListItem;
	}

	public void setSPListItem(Integer sPListItem) {
		spListItem = sPListItem;
	}

	// A study is claimed as soon as any membership has a user, and the loop stops at the first
	// one. If there are no memberships, or none has a user, it returns true.
	public boolean isUnclaimed() {
		boolean unclaimed = true;
		for (Study_Members membership : getStudyMembersCollection()) {
			if (membership.getUser() != null) {
				unclaimed = false;
				break;
			}
		}
		return unclaimed;
	}
}
