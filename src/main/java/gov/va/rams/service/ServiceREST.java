/*
 * Serves a JSON REST interface over forms, users, facilities and studies, with each study's
 * members, stages, question responses, comments, form locks and generated documents. Most study
 * endpoints follow the same path: look the study up by its assigned ID with the named query
 * Study.findByAssignedID, call authorize for the current user and an Access level, then read or
 * change the loaded entities. Many setters change loaded entities with no explicit save, so those
 * edits depend on the container transaction of this stateless bean. Stages are StudyStatus records
 * told apart by their stage counter, and rollups merge responses from the statuses visited up to a
 * chosen stage. Response writes go through QuestionResponseUpdater and are announced through
 * StudyStatusNotifier, which the feed endpoint waits on; form locks are kept by StudyFormLock.
 */
package gov.va.rams.service;

import gov.va.rams.docx4j.DocXFormGenerator;
import gov.va.rams.entities.Comment;
import gov.va.rams.entities.ContainedForm;
import gov.va.rams.entities.Facility;
import gov.va.rams.entities.Form;
import gov.va.rams.entities.FormQuestion;
import gov.va.rams.entities.FormVersion;
import gov.va.rams.entities.QuestionResponse;
import gov.va.rams.entities.Study;
import gov.va.rams.entities.StudyState;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.entities.Study_Members;
import gov.va.rams.entities.User;
import gov.va.rams.service.elements.FormValidationReport;
import gov.va.rams.service.elements.QuestionResponseUpdates;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.NoResultException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("")
public class ServiceREST extends Authenticated {
	/**
	 * Shared by the static checkParent, which is why the logger is static rather than per
	 * instance.
	 */
	final static Logger logz = LoggerFactory.getLogger(ServiceREST.class);
	/**
	 * Builds and caches the form validation reports returned with rollups and feeds; passing true
	 * rather than false is reserved for the cleanup endpoint.
	 */
	@EJB
	private ResponseValidator responseValidator;
	
	/**
	 * Pairs with the feed endpoint: setStudyResponses signals through it, and
	 * retrieveStudyResponseFeed blocks on it until a stage changes.
	 */
	@EJB
	private StudyStatusNotifier studyStatusNotifier;
	
	@EJB
	private QuestionResponseUpdater questionResponseUpdater;
	
	/**
	 * Tracks which user holds which form of which study; the feed renews a lock, and the lock
	 * endpoints acquire or release one.
	 */
	@EJB
	private StudyFormLock studyFormLock;
	
	@GET
	@Path("forms")
	public Response getRootForms() {
		List<FormVersion> lfv = em.createNamedQuery("FormVersion.findAll", FormVersion.class).getResultList();		
		return Response.ok(new GenericEntity<List<FormVersion>>(lfv) { }).build();
	}
	
	@GET
	@Path("forms/{version}")
	public Response getRootForm(@PathParam("version") Integer version) {
		// Lets responses for a given form version be cached, since this endpoint only reads the
		// version's root form.
		permitCaching();
		
		FormVersion fv = em.find(FormVersion.class, version);
		if (fv == null) {
			throw ServiceException.notFound();
		}
		return Response.ok(fv.getRootForm()).build();
	}
	
	@GET
	@Path("user")
	public Response getUsers() {
		List<User> lu = em.createNamedQuery("User.findAll", User.class).getResultList();		
		return Response.ok(new GenericEntity<List<User>>(lu) { }).build();
	}
	
	@POST
	@Path("user")
	@Consumes()
	public Response postUser(@QueryParam("loginName") String loginName) {
		// With loginName the user is fetched, updated or created under that name; without it the
		// caller's own user record is returned.
		return Response.ok(loginName != null ? super.getOrUpdateOrCreateUser(loginName) : super.getCurrentUser()).build();
	}
	
	@POST
	@Path("user/{id}")
	@Consumes()
	public User postUserById(@PathParam("id") Integer id) {
		return super.getOrUpdateUser(id);
	}
	
	@GET
	@Path("facility")
	public Response getFacilities() {
		List<Facility> lf = em.createNamedQuery("Facility.findAll", Facility.class).getResultList();
		return Response.ok(new GenericEntity<List<Facility>>(lf) { }).build();
	}
	
	@POST
	@Path("study/formVersionsID/{formVersionsID}")
	public Response addStudy(Study study, @PathParam("formVersionsID") Integer formVersionsID) {
		// The form version comes from the path and overwrites any value in the body before the
		// normal creation path runs.
		study.setFormVersionsID(formVersionsID);
		return this.addStudy(study);
	}
	
	@POST
	@Path("study")
	public Response addStudy(Study study) {
		// One timestamp is shared by the status and any implicit membership, so both records show
		// the same creation time.
		Date timestamp = new Date();
		User user = getCurrentUser();
		StudyStatus ss = new StudyStatus();
		ss.setCreatedAt(timestamp);
		ss.setCreatedBy(user);
		ss.setUpdatedAt(timestamp);
		ss.setUpdatedBy(user);
		
		// Auto-add creating user as member if necessary
		if(study.getStudyMembersCollection() == null || study.getStudyMembersCollection().isEmpty()) {
			// Add principal author if unspecified
			Study_Members autoAdd = new Study_Members();
			autoAdd.setActiveMember(true);
			autoAdd.setCreatedAt(timestamp);
			autoAdd.setExplaination("Implicit membership due to user initiating creation of the study application.");
			autoAdd.setMemberRole("Author");
			autoAdd.setNotifications(true);
			autoAdd.setTeamMember(true);
			autoAdd.setUser(user);
			autoAdd.setWritePermissions(true);
			study.setStudyMembersCollection(Collections.singletonList(autoAdd));
		}
		// Each membership, given or implicit, must point back at the study before it is persisted
		// with it.
		for(Study_Members membership : study.getStudyMembersCollection()) {
			membership.setStudy(study);
		}

		// A new study always starts at stage counter 1 in the "draft" state, which getStudyState
		// creates on first use.
		ss.setStageCounter(1);
		ss.setStudyState(getStudyState("draft"));
		ss.setStudy(study);
		// The body's facility is replaced with a reference holding only its ID, so facility fields
		// in the request are ignored; the body must still contain a facility, or getFacility()
		// returns null and this line fails.
		study.setFacility(em.getReference(Facility.class, study.getFacility().getFacilitiesID()));
		study.setStudyStatusCollection(Collections.singletonList(ss));
		em.persist(study);
		// Flushing and refreshing first loads the values generated by the database, such as IDs,
		// before the study is passed on by sp.addStudy.
		em.flush();
		em.refresh(study);
		
		sp.addStudy(study);
		
		return Response.ok(study).build();
	}
	
	@GET
	@Path("study/{id}")
	public Response retrieveStudy(@PathParam("id") String id) {
		// getSingleResult throws when no study has this assigned ID, which is the not-found path
		// here and in every other lookup by assigned ID.
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.VIEW, s);
		
		return Response.ok(s).build();
	}
	
	@GET
	@Path("study")
	public Response retrieveStudiesForUser(@PathParam("id") String id) {
		final User u = getCurrentUser();
		// A set, so a study both created by the user and joined as a team member is listed once.
		final Collection<Study> studies = new HashSet<>(u.getStudyMembersCollection().size());
		
		for(Study_Members membership : u.getStudyMembersCollection()) {
			// Inactive memberships and non-team memberships do not list the study.
			if(membership.isActiveMember() && membership.isTeamMember()) {
				studies.add(membership.getStudy());
			}
		}
		studies.addAll(em.createNamedQuery("Study.findByCreator", Study.class).setParameter("creator", u).getResultList());
		
		return Response.ok(new GenericEntity<Collection<Study>>(studies) { }).build();
	}
	
	@GET
	@Path("unclaimed")
	public Response retrieveUnclaimedStudies(@PathParam("id") String id) {
		final Collection<Study> unclaimedStudies = new ArrayList<>();
		
		// Every study is loaded and isUnclaimed is checked in memory, so the cost grows with the
		// total number of studies.
		for(Study s : em.createNamedQuery("Study.findAll", Study.class).getResultList()) {
			if(s.isUnclaimed()) {
				unclaimedStudies.add(s);
			}
		}
		
		return Response.ok(new GenericEntity<Collection<Study>>(unclaimedStudies) { }).build();
	}
	
	@GET
	@Path("study/{id}/SPDocumentSite")
	@Produces(MediaType.TEXT_PLAIN)
	public String getStudySPDocumentSite(@PathParam("id") String id) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		
		return sp.getDocumentSiteUrl(s);
	}
	
	@POST
	@Path("study/{id}/SPDocumentSite")
	@Consumes()
	public void updateSPDocumentSitePermissions(@PathParam("id") String id) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		sp.updateFolderPermissions(s);
	}
	
	
	@GET
	@Path("study/{id}/parentstudy")
	public Response retrieveStudyParent(@PathParam("id") String id) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		final User user = getCurrentUser();
		authorize(user, Access.VIEW, s);
		// The parent is checked on its own, so seeing a study does not grant sight of its parent.
		authorize(user, Access.VIEW, s.getParentStudy());
		
		return Response.ok(s.getParentStudy()).build();
	}
	
	@POST
	@Path("study/{id}/parentstudy/{pid}")
	public void setStudyParent(@PathParam("id") String id, @PathParam("pid") String pid) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		Study p = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", pid).getSingleResult();
		final User user = getCurrentUser();
		// Changing the link needs MODIFY on the child but only VIEW on the parent, since the
		// parent itself is not changed.
		authorize(user, Access.MODIFY, s);
		authorize(user, Access.VIEW, p);

		s.setParentStudy(p);
	}
	
	@GET
	@Path("study/{id}/members")
	public Response retrieveMembers(@PathParam("id") String id) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.VIEW, s);
		return Response.ok(new GenericEntity<Collection<Study_Members>>(s.getStudyMembersCollection()) { }).build();
	}
	
	@POST
	@Path("study/{id}/members/{uid}")
	public void setMembers(Study_Members sm, @PathParam("id") String id, @PathParam("uid") Integer uid) {
		// Clearing the ID forces the add branch of addOrUpdateMember, so this endpoint always
		// creates a new membership for user uid.
		sm.setStudy_MembersID(null);
		sm.setUser(em.getReference(User.class, uid));
		addOrUpdateMember(id, sm);
	}
	
	@POST
	@Path("study/{id}/members")
	public void addOrUpdateMember(@PathParam("id") String id, Study_Members sm) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.MODIFY, s);
		
		if(sm.getUser() != null) {
			// The body's user is swapped for the stored user with the same ID, so only usersID
			// from the request is used.
			sm.setUser(em.find(User.class, sm.getUser().getUsersID()));
		}
		
		// A null membership ID means a new membership; otherwise the request must match an
		// existing member of this study by equals, and all editable fields are copied onto it.
		if(sm.getStudy_MembersID() == null) {
			sm.setStudy(s);
			sm.setCreatedAt(new Date());
			s.getStudyMembersCollection().add(sm);
			em.persist(sm);
			// Membership changes reach sp.updateFolderPermissions on both the add and update
			// branches.
			sp.updateFolderPermissions(s);
		} else {
			for(Study_Members search : s.getStudyMembersCollection()) {
				if(sm.equals(search)) {
					search.setActiveMember(sm.isActiveMember());
					search.setCoiRequired(sm.isCoiRequired());
					search.setExplaination(sm.getExplaination());
					search.setMemberRole(sm.getMemberRole());
					search.setNotifications(sm.isNotifications());
					search.setRemovedAt(sm.getRemovedAt());
					search.setTeamMember(sm.isTeamMember());
					search.setUser(sm.getUser());
					search.setWritePermissions(sm.isWritePermissions());
					sp.updateFolderPermissions(s);
					return;
				}
			}
			// An ID that matches none of this study's memberships is reported as not found rather
			// than created.
			throw ServiceException.notFound();
		}
	}
	
	@POST
	@Path("study/{id}/aomembers")
	public void addStudyMember(@PathParam("id") String id, Study_Members sm) {
		// Follows the same add-or-update rules as addOrUpdateMember: user resolved by ID, null
		// membership ID adds, otherwise the match found by equals is updated or not found is
		// raised.
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.MODIFY, s);
		
		if(sm.getUser() != null) {
			sm.setUser(em.find(User.class, sm.getUser().getUsersID()));
		}
		
		if(sm.getStudy_MembersID() == null) {
			sm.setStudy(s);
			sm.setCreatedAt(new Date());
			s.getStudyMembersCollection().add(sm);
			em.persist(sm);
			sp.updateFolderPermissions(s);
		} else {
			for(Study_Members search : s.getStudyMembersCollection()) {
				if(sm.equals(search)) {
					search.setActiveMember(sm.isActiveMember());
					search.setCoiRequired(sm.isCoiRequired());
					search.setExplaination(sm.getExplaination());
					search.setMemberRole(sm.getMemberRole());
					search.setNotifications(sm.isNotifications());
					search.setRemovedAt(sm.getRemovedAt());
					search.setTeamMember(sm.isTeamMember());
					search.setUser(sm.getUser());
					search.setWritePermissions(sm.isWritePermissions());
					sp.updateFolderPermissions(s);
					return;
				}
			}
			throw ServiceException.notFound();
		}
	}
	
	@POST
    @Path("study/{id}/removemembers")
    public void removeStudyMember(@PathParam("id") String id, Study_Members sm) {
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        authorize(getCurrentUser(), Access.MODIFY, s);
        Study_Members mem = em.find(Study_Members.class, sm.getStudy_MembersID());
        // A membership ID from another study is treated as missing, so MODIFY on one study cannot
        // remove members of another.
        if (mem == null || !s.equals(mem.getStudy())) {
            throw ServiceException.notFound();
        }
        em.remove(mem);
        
        sp.updateFolderPermissions(s);
    }
	
	@POST
	@Consumes()
	@Path("study/{id}/stage/{state}")
	public Response addStage(@PathParam("id") String id, @PathParam("state") String state) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		final User user = getCurrentUser();
		
		if (applicationDebugLog)
		{
			 // Logs only when the application debug flag is set; the second argument has no
			 // placeholder in the message and so never appears.
			 logz.info("ServiceREST.addStage called with: user: " + user.toString() + "study: " + s.getStudyMembersCollection().toString(), "");
		}
		
		
		StudyStatus ss;
		authorize(user, Access.ADVANCE, s);

		final Date timestamp = new Date();
		ss = new StudyStatus();
		ss.setStudy(s);
		// The new status is added before it is numbered, so its counter equals the new collection
		// size: a study with statuses 1 and 2 gets stage 3.
		s.getStudyStatusCollection().add(ss);
		ss.setStageCounter(s.getStudyStatusCollection().size());
		// Any state name in the path is accepted, and getStudyState creates it if no state has
		// that name yet.
		ss.setStudyState(getStudyState(state));
		ss.setCreatedAt(timestamp);
		ss.setUpdatedAt(timestamp);
		ss.setCreatedBy(user);
		ss.setUpdatedBy(user);
		em.flush();
		// Flush and refresh load generated values into the study before sp.addStageToStudy runs
		// and the study is returned.
		em.refresh(s);
		
		sp.addStageToStudy(ss);
		
		return Response.ok(s).build();
	}
	
	/**
	 * Looks a state up by name and creates it on first use; if several share a name, the first
	 * result is used.
	 */
	private StudyState getStudyState(String name) {
		List<StudyState> results = em.createNamedQuery("StudyState.findByName", StudyState.class).setParameter("name", name).getResultList();
		StudyState ss;
		if(results.isEmpty()) {
			// XXX This can race, either use a transaction or a dummy entity PK generator 
			ss = new StudyState();
			ss.setName(name);
			em.persist(ss);
		}
		else {
			ss = results.get(0);
		}
		return ss;
	}
	
	@GET
	@Path("study/{id}/responses/{stage}")
	public Response retrieveStudyResponsesByStage(@PathParam("id") String id, @PathParam("stage") Integer stage) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.VIEW, s);
				
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			// The boxed stage is compared by intValue so the match is numeric rather than by
			// object identity.
			if(ss.getStageCounter() == stage.intValue()) {
				return Response.ok(new GenericEntity<Collection<QuestionResponse>>(ss.getQuestionResponseCollection()) { }).build();
			}
		}
		
		throw ServiceException.notFound();
	}
	
	@GET
	@Path("study/{id}/responses/{stage}/rollup")
	public Response retrieveStudyResponsesRollup(@PathParam("id") String id, @PathParam("stage") Integer lastStage) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.VIEW, s);
		
		final List<QuestionResponse> responsesByStage = new ArrayList<>();
		final QuestionResponseUpdates updates = new QuestionResponseUpdates();
		StudyStatus status = null;
		
		// Responses from each status visited are gathered, up to and including the requested
		// stage: for stage 2, stage 1 and stage 2 responses are merged, and a later status wins
		// over an earlier one according to QuestionResponse.rollup.
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			responsesByStage.addAll(ss.getQuestionResponseCollection());
			if(ss.getStageCounter() == lastStage.intValue()) {
				// The client gets the requested stage's last-update time, which it can later send
				// back to the feed endpoint as its starting point.
				updates.setUpdateTimestamp(ss.getUpdatedAt());
				status = ss;
				break;
			}
		}
		if(status == null) {
			throw ServiceException.notFound();
		}
		
		final HashMap<QuestionResponse.Key,QuestionResponse> rollup = QuestionResponse.rollup(responsesByStage);
		updates.setResponses(rollup.values());
		updates.setFormValidationReport(responseValidator.getFormValidationReport(status));
		// A cached report is used when present; otherwise one is built from this same rollup with
		// false as the last argument.
		if(updates.getFormValidationReport() == null) {
			updates.setFormValidationReport(responseValidator.updateFormValidationReport(status, rollup, false));
		}
		return Response.ok(updates).build();
	}
	
	@GET
	@Path("study/{id}/responses/{stage}/validation")
	public FormValidationReport performStudyFormValidation(@PathParam("id") String id, @PathParam("stage") Integer lastStage) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.VIEW, s);
		
		FormValidationReport report = null;
		// First tries the cached report for the requested stage; if the stage does not exist the
		// report stays null and the fallback below raises not found.
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			if(ss.getStageCounter() == lastStage.intValue()) {
				report = responseValidator.getFormValidationReport(ss);
				break;
			}
		}
		
		if(report == null) {
			List<QuestionResponse> responsesByStage = new ArrayList<>();
			StudyStatus status = null;
			// Same collection as the rollup endpoint: responses from each status up to the
			// requested stage feed a fresh report.
			for(StudyStatus ss : s.getStudyStatusCollection()) {
				responsesByStage.addAll(ss.getQuestionResponseCollection());
				if(ss.getStageCounter() == lastStage.intValue()) {
					status = ss;
					break;
				}
			}
			if(status == null) {
				throw ServiceException.notFound();
			}
			
			report = responseValidator.updateFormValidationReport(status, QuestionResponse.rollup(responsesByStage), false);
			return report;
		}
		
		return report;
	}
	
	@POST
	@Consumes()
	@Path("study/{id}/responses/{stage}/cleanup")
	public void performResponseCleanup(@PathParam("id") String id, @PathParam("stage") Integer lastStage) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		authorize(getCurrentUser(), Access.MODIFY, s);
		
		// Cleanup runs only when lastStage is the study's newest stage, so an old stage cannot be
		// changed after the study has moved on.
		StudyStatus latest = ensureCurrentStage(s, lastStage);		
		List<QuestionResponse> responsesByStage = new ArrayList<>();
		// Unlike the rollup endpoints, responses from all stages are merged here, which
		// ensureCurrentStage makes the same as stopping at lastStage.
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			responsesByStage.addAll(ss.getQuestionResponseCollection());
		}
		
		// The only call that passes true, where the read endpoints pass false.
		responseValidator.updateFormValidationReport(latest, QuestionResponse.rollup(responsesByStage), true);
		return;
	}
	
	/**
	 * Find the current (latest) stage of this {@link Study} study.
	 * @param s the {@link Study}
	 * @param lastStage the expected stage
	 * @return the latest {@link StudyStatus} for this {@link Study}
	 * @throws ServiceException if {@code s} is in a stage subsequent to {@code lastStage},
	 * or if no state can be located for {@code lastStage}
	 * 
	 * @see ServiceException
	 */
	private static StudyStatus ensureCurrentStage(Study s, Integer lastStage) throws ServiceException {
		// Every status is checked, not just until the match, so a later stage anywhere in the
		// collection is caught: with stages 1, 2 and 3, lastStage 2 is forbidden, 3 returns stage
		// 3, and 4 is not found.
		StudyStatus latest = null;

		for(StudyStatus ss : s.getStudyStatusCollection()) {
			if(ss.getStageCounter() == lastStage.intValue()) {
				latest = ss;
			}
			else if (ss.getStageCounter() > lastStage.intValue()) {
				throw ServiceException.forbidden();
			}
		}
		
		if(latest == null) {
			throw ServiceException.notFound();
		}
		return latest;
	}
	
	@POST
	@Path("study/{id}/responses/{stage}")
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public void setStudyResponses(@PathParam("id") String id, @PathParam("stage") Integer stage, Collection<QuestionResponse> responses) {
		// Completely eliminate TM from updating.
		studyStatusNotifier.notifyUpdate(questionResponseUpdater.setStudyResponses(id, stage, responses, getCurrentUser()));
	}
	
	/**
	 * Administrators see every comment. Reviewers skip the COMMENT check, while any other user
	 * must pass it. Everyone except administrators then sees only their own comments and those
	 * written by study administrators.
	 */
	private Collection<Comment> filterComments(Study study, Collection<Comment> commentCollection) {
		if(isAdministrator(getCurrentUser(), study)) {
			return commentCollection;
		}
		
		if(!isReviewer(getCurrentUser(), study)) {
			authorize(getCurrentUser(), Access.COMMENT, study);
		}
		
		final ArrayList<Comment> filtered = new ArrayList<>();
		for(Comment c : commentCollection) {
			if(getCurrentUser().equals(c.getUser()) || isAdministrator(c.getUser(), study)) {
				filtered.add(c);
			}
		}
		return filtered;
	}
	
	@GET
	@Path("study/{id}/comments/{stage}")
	public Response retrieveStudyCommentsByStage(@PathParam("id") String id, @PathParam("stage") Integer stage) {
		// No authorize call is made here because filterComments does the access check.
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			if(ss.getStageCounter() == stage.intValue()) {
				return Response.ok(new GenericEntity<Collection<Comment>>(filterComments(s, ss.getCommentCollection())) { }).build();
			}
		}
		
		throw ServiceException.notFound();
	}
	
	@GET
	@Path("study/{id}/comments/{stage}/rollup")
	public Response retrieveStudyCommentsRollup(@PathParam("id") String id, @PathParam("stage") Integer stage) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		
		final ArrayList<Comment> comments = new ArrayList<>();
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			// Stops at the first status past the requested stage, so comments from the statuses
			// visited up to that point are merged before filtering.
			if(ss.getStageCounter() > stage.intValue()) {
				break;
			}
			comments.addAll(ss.getCommentCollection());
		}
		
		return Response.ok(new GenericEntity<Collection<Comment>>(filterComments(s, comments)) { }).build();
	}
	
	
    @DELETE
    @Path("study/{id}/comments/{stage}/{commentsId:[0-9]+}")
    public void removeStudyCommentFromStage(@PathParam("id") String id, @PathParam("stage") Integer stage, @PathParam("commentsId") Integer commentsId) {
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        final User u = getCurrentUser();
        
        // Comments can only be removed from the newest stage: ensureCurrentStage rejects an older
        // stage number.
        authorize(u, Access.COMMENT, s);
        StudyStatus latest = ensureCurrentStage(s, stage);
               
        for(Comment c : latest.getCommentCollection()) {
        	if(c.getCommentsID().equals(commentsId)) {
        		if(!c.getUser().equals(u)) {
        			// Only the authoring user may remove a comment; others see it as missing
        			throw ServiceException.notFound();
        		}
        		else {
        			// The comment is removed from the collection inside the for-each loop, which
        			// is only safe because the method returns at once, before the iterator moves
        			// on.
        			latest.getCommentCollection().remove(c);
        			em.remove(c);
        			// Deleting a comment counts as a change to the stage, so its update time and
        			// user are set.
        			latest.setUpdatedAt(new Date());
        			latest.setUpdatedBy(u);
        			return;
        		}
        	}
        }
        // Comment not located so this is a NO-OP
    }
    
    @POST
    @Path("study/{id}/comments/{stage}/{commentsId:[0-9]+}")
    public void modifyStudyCommentInStage(@PathParam("id") String id, @PathParam("stage") Integer stage, @PathParam("commentsId") Integer commentsId, Comment comment) {
        Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
        final User u = getCurrentUser();
        
        authorize(u, Access.COMMENT, s);
        // Like deletion, editing is limited to the newest stage and to the comment's author.
        StudyStatus latest = ensureCurrentStage(s, stage);
        
        for(Comment c : latest.getCommentCollection()) {
        	if(c.getCommentsID().equals(commentsId)) {
        		if(!c.getUser().equals(u)) {
        			// Only the authoring user may edit a comment; others see it as missing
        			throw ServiceException.notFound();
        		}
        		else {
					// Only content fields are copied from the request; the author and stage stay
					// as stored, and createdAt is reset to the edit time.
					Date now = new Date();
					c.setAnswersID(comment.getAnswersID());
					c.setCreatedAt(now);
					c.setFormsID(comment.getFormsID());
					c.setHyperText(comment.getHyperText());
					c.setPublished(comment.getPublished());
					c.setQuestionsID(comment.getQuestionsID());
					c.setRedFlagged(comment.getRedFlagged());
					latest.setUpdatedAt(now);
					latest.setUpdatedBy(u);
					return;
				}
			}
		}
        // Unlike deletion, editing a comment ID that is not in this stage is an error.
        throw(ServiceException.notFound());
	}

	@POST
	@Path("study/{id}/comments/{stage}")
	public void addStudyCommentsToStage(@PathParam("id") String id, @PathParam("stage") Integer stage, Collection<Comment> comments) {
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		final User u = getCurrentUser();
		authorize(u, Access.COMMENT, s);
		// New comments attach only to the newest stage.
		StudyStatus latest = ensureCurrentStage(s, stage);
		
		final Date now = new Date();
		// Each incoming comment gets a null ID, the caller as author and the current stage, so a
		// client cannot set its ID, author, stage or creation time.
		for(Comment c : comments) {
			c.setCommentsID(null);
			c.setCreatedAt(now);
			c.setUser(u);
			c.setStudyStatus(latest);
			latest.getCommentCollection().add(c);
		}
		
		latest.setUpdatedAt(now);
		latest.setUpdatedBy(u);
	}
	
	@POST
	@Path("study/{id}/responses/{stage}/feed")
	public Response retrieveStudyResponseFeed(@PathParam("id") String id, @PathParam("stage") Integer stage, QuestionResponseUpdates request, @QueryParam("form") Integer formsID) throws InterruptedException {
		// First get the current study and user.
		final Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		final User u = getCurrentUser();
		
		// Check that you may view the study.
		authorize(u, Access.VIEW, s);
		
		// Renew the lock on the requested form for the requesting user.
		try {
			// The form is optional: without the query parameter a null form is passed to renew,
			// and a NoResultException from renew is ignored so the feed still answers.
			Form f = formsID == null ? null : em.find(Form.class, formsID);
			studyFormLock.renew(s, f, u);
			
		} catch(NoResultException e) {
			// Not needed to proceed.
		}
		
		// Find the StudyStatus matching the requested stage.
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			if(ss.getStageCounter() == stage.intValue()) {
				final QuestionResponseUpdates response = new QuestionResponseUpdates();
				response.setResponses(new LinkedList<QuestionResponse>());
				// Long poll: if the stage has not changed since the client's timestamp, the
				// request waits on the notifier, and when awaitUpdate returns true the status is
				// reloaded through getUpdate. A stage already updated after that time answers at
				// once.
				if(!ss.getUpdatedAt().after(request.getUpdateTimestamp()) && studyStatusNotifier.awaitUpdate(ss, request.getUpdateTimestamp())) {
					ss = questionResponseUpdater.getUpdate(ss);
				}
				// The returned timestamp becomes the client's next starting point, so each
				// response is sent once per change: with client time T, only responses updated
				// after T are included.
				response.setUpdateTimestamp(ss.getUpdatedAt());
				for(QuestionResponse qr : ss.getQuestionResponseCollection()) {
					if(qr.getUpdatedAt().after(request.getUpdateTimestamp())) {
						response.getResponses().add(qr);
					}
				}
				response.setFormValidationReport(responseValidator.getFormValidationReport(ss));
				return Response.ok(response).build();
			}
		}
		throw ServiceException.notFound();
	}
	
	@PUT
	@Path("study/{id}/lock/{formid}")
	public void acquireLock(@PathParam("id") String studyId, @PathParam("formid") Integer formId) {
		final Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();
		final User u = getCurrentUser();
		authorize(u, Access.VIEW, s);
		Form f = em.find(Form.class, formId);
		// A false result, such as when the form is held by another user, is reported as forbidden.
		if(!studyFormLock.acquire(s, f, u)) {
			throw(ServiceException.forbidden());
		}
	}
	
	@DELETE
	@Path("study/{id}/lock/{formid}")
	public void releaseLock(@PathParam("id") String studyId, @PathParam("formid") Integer formId) {
		final Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();
		final User u = getCurrentUser();
		authorize(u, Access.VIEW, s);
		Form f = em.find(Form.class, formId);
		// Release also reports a refused release, for example when the caller does not hold the
		// lock, as forbidden.
		if(!studyFormLock.release(s, f, u)) {
			throw(ServiceException.forbidden());
		}
	}
	
	@DELETE
	@Path("study/{id}/lock_a/{formid}")
	public void adminReleaseLock(@PathParam("id") String studyId, @PathParam("formid") Integer formId) {
		final Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();
		final User u = getCurrentUser();
		authorize(u, Access.VIEW, s);
		Form f = em.find(Form.class, formId);
		// Goes through administrativeRelease rather than release; the call still passes the
		// current user, and refusal is logged and reported as forbidden.
		if(studyFormLock.administrativeRelease(s, f, u)) {
			logz.debug("\nLock Released\n");
		}else{
			logz.debug("\nLock Not Released\n");
			throw(ServiceException.forbidden());
		}
	}
	
	@POST
	@Path("study/{id}")
	public void updateStudy(@PathParam("id") String studyId, Study changed) {
		final Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", studyId).getSingleResult();
		
		authorize(getCurrentUser(), Access.MODIFY, s);
		
		// Only the title is copied from the request; every other field of the body is ignored.
		s.setTitle(changed.getTitle());
	}
	
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("queryLock")
	public String queryLock() {
		return studyFormLock.inspect();
    }
	
	@GET
	@Path("study/{id}/documentGeneration/{stage}/{which}")
	public Response generateDocument(@PathParam("id") String id, @PathParam("stage") Integer lastStage, @PathParam("which") Integer sectionNumber, @QueryParam("approved") @DefaultValue("false") boolean approved) throws IOException {
		logz.debug("service found");
		logz.debug("Section number = " + sectionNumber);
		Study s = em.createNamedQuery("Study.findByAssignedID", Study.class).setParameter("assignedID", id).getSingleResult();
		final User u = getCurrentUser();
		
		// Can this user take this action in this study
		authorize(u, Access.DOCGEN, s);
		
		// Sections are the contained forms of the study's form version's root form, picked by
		// sequence position.
		Form root = em.find(FormVersion.class, s.getFormVersionsID()).getRootForm();
		Form mySection = null;
		int hipaaSectionNumber = -1;
		logz.debug("Root Form Narrative = " + root.getNarrative());
		logz.debug("Contained Form Collection Size = " + root.getContainedFormCollection().size());
		for (Iterator<ContainedForm> cfCollectionIter = root.getContainedFormCollection().iterator(); cfCollectionIter.hasNext();) {
			ContainedForm cf = cfCollectionIter.next();
			logz.debug("Contain Form Forms Id = " + cf.getContainedFormsID() + ", sequence position = " + cf.getFormSequencePosition());
			// A section whose title contains "hipaa" in any letter case marks the HIPAA position;
			// if several match, the last one seen wins.
			if (cf.getContainedForm().getTitle().toLowerCase().trim().contains("hipaa")) {
				hipaaSectionNumber = cf.getFormSequencePosition();
				logz.debug("HIPAA Section Sequence number = " + hipaaSectionNumber);
			}
			if (cf.getFormSequencePosition() == sectionNumber) {
				mySection = cf.getContainedForm();
				logz.debug("Inside contained form loop - section found");
			}
		}
		
		if (mySection == null) {
			logz.debug("mySection is null");
		}
		
		final List<QuestionResponse> responsesByStage = new ArrayList<>();
		StudyStatus status = null;
		logz.debug("Begin study status collection");
		// Same merge as the rollup endpoint, so the document reflects responses up to and
		// including the requested stage.
		for(StudyStatus ss : s.getStudyStatusCollection()) {
			responsesByStage.addAll(ss.getQuestionResponseCollection());
			if(ss.getStageCounter() == lastStage.intValue()) {
				status = ss;
				logz.debug("Inside study status loop - study status found");
				break;
			}
		}
		if(status == null) {
			logz.debug("Status is null");
			throw ServiceException.notFound();
		}
		
		logz.debug("ArrayList: responsesByStage Size = " + responsesByStage.size());
		final HashMap<QuestionResponse.Key,QuestionResponse> rollup = QuestionResponse.rollup(responsesByStage);
		logz.debug("Rollup size = " + rollup.size());
		
		LinkedList<DocXFormGenerator.Response> responses = new LinkedList<>();
		
		logz.debug("Before Form Question Loop");
		logz.debug("Is mySection Null? : " + (mySection == null));
		if (mySection != null) {
			logz.debug("Section Narrative = " + mySection.getNarrative());
			logz.debug("Section Title = " + mySection.getTitle());
			logz.debug("Section Form Collection size = " + mySection.getContainedFormCollection().size());
			logz.debug("Section Form Question Collection size = " + mySection.getFormQuestionCollection().size());
		}
		
		logz.debug("Outside form question loop - begin");
		
		// First pass over the section: collects every chosen answer ID and, for each chosen answer
		// whose question depends on a predecessor answer, records answer to required predecessor
		// answer for checkParent.
		ArrayList<Integer> qrAnswersIDs = new ArrayList<Integer>();
		HashMap<Integer, Integer> dependency = new HashMap<Integer, Integer>();
		
		
		if (mySection != null) {
			for (FormQuestion q : mySection.getFormQuestionCollection()) {
				QuestionResponse qrtemp = new QuestionResponse();
				qrtemp.setQuestionsID(q.getQuestion().getQuestionsID());
				QuestionResponse qr = rollup.get(new QuestionResponse.Key(qrtemp));
				if(qr == null) {
					continue;
				}
				if (qr.getAnswersID() != null) {
					qrAnswersIDs.add(qr.getAnswersID());
				}
				if (q.getRequiredPredecessorAnswersID() != null && qr.getAnswersID() != null) {
					dependency.put(qr.getAnswersID(), q.getRequiredPredecessorAnswersID());
				}
			}
		}
		logz.debug("These are the answer id's");
		logz.debug(qrAnswersIDs.toString());
		
		if (mySection != null) {
			// Second pass emits exactly one Response per question in section order, so the
			// generator can match answers to question positions; questions with no answer become
			// typed empty entries rather than being skipped.
			for (FormQuestion q : mySection.getFormQuestionCollection()) {
				QuestionResponse qrtemp = new QuestionResponse();
				qrtemp.setQuestionsID(q.getQuestion().getQuestionsID());
				QuestionResponse qr = rollup.get(new QuestionResponse.Key(qrtemp));
				if (q.getRequiredPredecessorAnswersID() == null) {
					logz.debug("No parent!");	
					// No stored response for this question
					if(qr == null) {
						// if radio question
						String name = q.getQuestion().getResponseFormat().getName();
						DocXFormGenerator.ResponseType type;
						if (name.equals("radio")) {
							type = DocXFormGenerator.ResponseType.Boolean;
						} else {
							type = DocXFormGenerator.ResponseType.String;
						}
						responses.add(new DocXFormGenerator.Response(type, null));
						continue;
					}
					
					
					
					if (q.getQuestion().getResponseFormat().getName().equals("radio")) {
						
						if (qr.getAnswersID() == null) {
							responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.Boolean, null));
							continue;
						}
						
						// A radio answer becomes true only if the chosen answer is the first in
						// the question's answer collection; any other choice becomes false.
						boolean response = qr.getAnswersID().intValue() == q.getQuestion().getAnswerCollection().iterator().next().getAnswersID().intValue();
						
						responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.Boolean, String.valueOf(response)));
					} else {
						String response = qr.getResponse();
						responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.String, response));
					}
				} else if (q.getRequiredPredecessorAnswersID() != null) { // This question has a parent.
					logz.debug("At question: " + q.getQuestion().getQuestionsID());
					// A dependent question is filled in only if its predecessor answer was chosen
					// and, through checkParent, that answer's own predecessors were too.
					if (qr != null && checkParent(q.getRequiredPredecessorAnswersID(), qrAnswersIDs, dependency)) {
						if (q.getQuestion().getResponseFormat().getName().equals("radio")) {
							boolean response = qr.getAnswersID().intValue() == q.getQuestion().getAnswerCollection().iterator().next().getAnswersID().intValue();
							responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.Boolean, String.valueOf(response)));
						} else {
							String response = qr.getResponse();
							responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.String, response));
						}
					} else { // The parent of this question is not currently satisfied.
						if (q.getQuestion().getResponseFormat().getName().equals("radio")) {
							responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.Boolean,  null));
						} else {
							// Dependent questions whose condition fails get null for radio and a
							// single space for text, unlike the null text of an unanswered
							// top-level question.
							responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.String,  " "));
						}
					}
				} else {
					if (q.getQuestion().getResponseFormat().getName().equals("radio")) {
						responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.Boolean,  null));
					} else {
						responses.add(new DocXFormGenerator.Response(DocXFormGenerator.ResponseType.String,  " "));
					}
				}
			}
		}
		
        String wordDocumentType = "InformedConsent";
        // sectionNumber is unboxed for this numeric comparison; -1 means no HIPAA section, so with
        // none found every section is treated as informed consent.
        if (sectionNumber == hipaaSectionNumber) {
        	wordDocumentType = "HIPAA";
        }
        // Generate the docx
        DocXFormGenerator docXFormGen = new DocXFormGenerator();
       File f = new File("");
       try {
	        // Any failure in generation is logged and turned into an empty server error response.
	        f = docXFormGen.doGeneration(sectionNumber, responses, wordDocumentType, u, approved);
       } catch(Exception e) {
    	   logz.debug("Generating DocX", e);
    	   return Response.serverError().build();
       }
        
		// An approved HIPAA document at stage 3 in a state named "review" is named "Approved HIPAA
		// (Stage 3, review).docx"; an unapproved one is just "HIPAA.docx" or
		// "InformedConsent.docx".
		String filename = approved ? "Approved " + wordDocumentType + " (Stage " + status.getStageCounter() + ", " + status.getStudyState().getName().trim() + ")" : wordDocumentType;
		filename += ".docx";
		// The generated file is handed to sp.uploadStudyTeamFile and the client is sent a 303
		// redirect to the URI it returns instead of the file itself.
		return Response.seeOther(this.sp.uploadStudyTeamFile(s, f, filename)).build();
    }
	
	/**
	 * Follows the chain of required answers upward: if question C needs answer 7, and answer 7 was
	 * chosen for a question needing answer 3, it checks that 3 was chosen and that 3 has no
	 * further predecessor. A chain ends true only when every answer in it was chosen.
	 */
	private static boolean checkParent(int parentAnswerID, ArrayList<Integer> qrAnswersIDs, HashMap<Integer, Integer> dependency) {
		logz.debug("checking parent: " + parentAnswerID);
		// The int is boxed here, so contains compares Integer values rather than treating it as a
		// list index.
		if (!qrAnswersIDs.contains(parentAnswerID)) {
			return  false;
		}
		if (dependency.containsKey(parentAnswerID)) {
			int value = dependency.get(parentAnswerID);
			return checkParent(value, qrAnswersIDs, dependency);
		} else {
			return true;
		}
	}
}
