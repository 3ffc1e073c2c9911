/*
 * Merges posted question responses into a study's latest stage and re-reads stage status records,
 * each call in a transaction of its own (REQUIRES_NEW). setStudyResponses finds the study by
 * assigned ID, checks modify access, updates or adds responses, then hands the rollup of earlier
 * and current responses to responseValidator.
 */
package gov.va.rams.service;

import gov.va.rams.entities.QuestionResponse;
import gov.va.rams.entities.Study;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.entities.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.NoResultException;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class QuestionResponseUpdater extends Authenticated {

	@EJB private ResponseValidator responseValidator;

    /***
     * Reload the given study status, with its responses, in this transaction
     * @param fromOldTxact the study status loaded in another transaction
     * @return the reloaded study status
     */
    public StudyStatus getUpdate(StudyStatus fromOldTxact) {
    	StudyStatus ss = em.find(StudyStatus.class, fromOldTxact.getStudyStatusID());
    	/* just force access to eagerly loaded relationship */
    	ss.getQuestionResponseCollection();
    	return ss;
    }

    public StudyStatus setStudyResponses(String id, Integer stage, Collection<QuestionResponse> responses, User user) {
		Study s;
		try {
			s = em.createNamedQuery("Study.findByAssignedID", Study.class)
				.setParameter("assignedID", id)
				.getSingleResult()
				;
		} catch (NoResultException e) {
			throw ServiceException.notFound();
		}
		authorize(user, Access.MODIFY, s);
		List<QuestionResponse> responsesByStage = new ArrayList<QuestionResponse>();
		// Counts down once per status, so it reaches zero only on the last status in the
		// collection's iteration order, the only one that may be changed.
		int onlyModifyCurrent = s.getStudyStatusCollection().size();
		for (StudyStatus ss : s.getStudyStatusCollection()) {
			onlyModifyCurrent--;
			// Example: counters 1, 2, 3 with stage 3 collect stages 1 and 2 and modify the third;
			// with stage 2 the second status is reached while the countdown is 1, so the call is
			// forbidden.
			if (ss.getStageCounter() < stage) {
				responsesByStage.addAll(ss.getQuestionResponseCollection());
				continue;
			}
			if (onlyModifyCurrent != 0) {
				/*
				 * only the latest stage may be modified
				 */
				throw ServiceException.forbidden();
			}
			Date timestamp = new Date();
			for (QuestionResponse newResponse : responses) {
				QuestionResponse found = null;
				// Equal keys mean the same answer: an existing response is updated in place,
				// otherwise the new one is attached to this status.
				QuestionResponse.Key searchKey = new QuestionResponse.Key(newResponse);
				for (QuestionResponse existingResponse : ss.getQuestionResponseCollection()) {
					if (new QuestionResponse.Key(existingResponse).equals(searchKey)) {
						found = existingResponse;
						break;
					}
 				}
				if (found != null) {
					found.setAnswersID(newResponse.getAnswersID());
					found.setResponse(newResponse.getResponse());
					found.setUpdatedAt(timestamp);
				} else {
					newResponse.setUpdatedAt(timestamp);
					newResponse.setStudyStatus(ss);
					ss.getQuestionResponseCollection().add(newResponse);
				}
			}
			ss.setUpdatedAt(timestamp);
			ss.setUpdatedBy(user);
			responsesByStage.addAll(ss.getQuestionResponseCollection());
			responseValidator.updateFormValidationReport(ss, QuestionResponse.rollup(responsesByStage), false);
			return ss;
		}
		// Reached when no status has a stage counter at or above stage, including a study with no
		// statuses.
		throw ServiceException.notFound();
    }

}
