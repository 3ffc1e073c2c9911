/*
 * Maps one user's membership in a study. It holds flags for conflict of interest, write access,
 * notifications, team membership and whether the membership is active, along with a role, an
 * explanation, and the creation and removal times. The unique constraint on study and user allows
 * a user at most one row per study. The user link may be empty, which is the case
 * Study.isUnclaimed looks for. Only fields marked XmlElement are written as XML, and the study
 * link is not one of them, so a membership written inside a Study does not write that Study again.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "Study_Members", uniqueConstraints = { @UniqueConstraint(columnNames = {
		"StudiesID", "UsersID" }) })
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@NamedQueries({
		// All three queries filter on the study's key. The second also filters on the active flag,
		// and the third on the user's key, which returns at most one row because of the unique
		// constraint.
		@NamedQuery(name = "Study_Members.findByStudyID", query = "SELECT s FROM Study_Members s WHERE s.study.studiesID = :StudyID"),
		@NamedQuery(name = "Study_Members.findByStudyIDbutActive", query = "SELECT s FROM Study_Members s WHERE s.study.studiesID = :StudyID and s.activeMember = :active"),
		@NamedQuery(name = "Study_Members.findByStudyIDandUID", query = "SELECT s FROM Study_Members s WHERE s.study.studiesID = :StudyID and s.user.usersID = :usersID") })
public class Study_Members implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Study_MembersID")
	@XmlElement
	private Integer study_MembersID;

	@JoinColumn(name = "StudiesID", referencedColumnName = "StudiesID", nullable = false)
	@ManyToOne(optional = false)
	private Study study;

	// A null user is allowed here, which leaves the membership unclaimed.
	@JoinColumn(name = "UsersID", referencedColumnName = "UsersID")
	@ManyToOne(optional = true)
	@XmlElement
	private User user;

	// These booleans are primitives, so NotNull always holds for them and a new membership starts
	// with each of them false.
	@NotNull
	@Column(name = "COIRequired")
	@XmlElement
	private boolean coiRequired = false;
	
	@NotNull
	@Column(name = "WritePermissions")
	@XmlElement
	private boolean writePermissions = false;

	// Unlike the flags, these strings start as null, so explaination and memberRole must be set
	// before persisting or bean validation rejects the entity.
	@NotNull
	@Column(name = "Explaination")
	@XmlElement
	private String explaination;

	@NotNull
	@Column(name = "Notifications")
	@XmlElement
	private boolean notifications = false;

	@NotNull
	@Column(name = "MemberRole")
	@XmlElement
	private String memberRole;

	@NotNull
	@Column(name = "TeamMember")
	@XmlElement
	private boolean teamMember = false;
	
	// This is the flag that findByStudyIDbutActive matches against its active parameter.
	@NotNull
	@Column(name = "ActiveMember")
	@XmlElement
	private boolean activeMember;
	
	@NotNull
	@Column(name = "CreatedAt")
	@Temporal(TemporalType.TIMESTAMP)
	@XmlElement
	private Date createdAt;
	
	// This is the only nullable timestamp here. createdAt is required.
	@Column(name = "RemovedAt")
	@Temporal(TemporalType.TIMESTAMP)
	@XmlElement
	private Date removedAt;

	public Study_Members() {
	}

	// Equality and the hash both use only study_MembersID. Two unsaved memberships with null IDs
	// are therefore equal, and in a hashed collection they collapse to one entry.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (study_MembersID != null ? study_MembersID.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Study_Members)) {
			return false;
		}
		Study_Members other = (Study_Members) object;
		if ((this.study_MembersID == null && other.study_MembersID != null)
				|| (this.study_MembersID != null && !this.study_MembersID
						.equals(other.study_MembersID))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Only the key is printed, so printing a User's membership collection does not print each
		// membership's study or user in turn.
		return "gov.va.rams.Study_Members[ study_membersID="
				+ study_MembersID + " ]";
	}

	public Integer getStudy_MembersID() {
		return study_MembersID;
	}

	public void setStudy_MembersID(Integer study_MembersID) {
		this.study_MembersID = study_MembersID;
	}


	@XmlTransient
	public Study getStudy() {
		return study;
	}

	public void setStudy(Study study) {
		this.study = study;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isCoiRequired() {
		return coiRequired;
	}

	public void setCoiRequired(boolean coiRequired) {
		this.coiRequired = coiRequired;
	}

	public boolean isWritePermissions() {
		return writePermissions;
	}

	public void setWritePermissions(boolean writePermissions) {
		this.writePermissions = writePermissions;
	}

	public String getExplaination() {
		return explaination;
	}

	public void setExplaination(String explaination) {
		this.explaination = explaination;
	}

	public boolean isNotifications() {
		return notifications;
	}

	public void setNotifications(boolean notifications) {
		this.notifications = notifications;
	}

	public String getMemberRole() {
		return memberRole;
	}

	public void setMemberRole(String memberRole) {
		this.memberRole = memberRole;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getRemovedAt() {
		return removedAt;
	}

	public void setRemovedAt(Date removedAt) {
		this.removedAt = removedAt;
	}

	public boolean isActiveMember() {
		return activeMember;
	}

	public void setActiveMember(boolean activeMember) {
		this.activeMember = activeMember;
	}

	public boolean isTeamMember() {
		return teamMember;
	}

	public void setTeamMember(boolean teamMember) {
		this.teamMember = teamMember;
	}

}
