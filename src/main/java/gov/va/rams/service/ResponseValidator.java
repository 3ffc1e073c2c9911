package gov.va.rams.service;

import gov.va.rams.entities.Answer;
import gov.va.rams.entities.ContainedForm;
import gov.va.rams.entities.Form;
import gov.va.rams.entities.FormQuestion;
import gov.va.rams.entities.FormVersion;
import gov.va.rams.entities.Question;
import gov.va.rams.entities.QuestionResponse;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.service.elements.FormStatus;
import gov.va.rams.service.elements.FormValidation;
import gov.va.rams.service.elements.FormValidationReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.ejb.Singleton;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ResponseValidator is a Singleton EJB that maintains a report on the completeness of form data for a StudyStatus.
 * The report is rebuilt whenever updateFormValidationReport is called.
 * 
 */
@Singleton
public class ResponseValidator {

	/** The entity manager for the Response Validator. */
	@PersistenceContext(unitName = "RAMSPU")
	private EntityManager em;
	/**
	 * cache - Maintains a viewpoint of cached ValidatorReports for each StudyStatus.
	 */
	private final WeakHashMap<StudyStatus, FormValidationReport> cache = new WeakHashMap<StudyStatus, FormValidationReport>();

	/**
	 * getFormValidationReport - This method returns the cached Form Validation Report for a specific StudyStatus.
	 *
	 * @param status
	 *            - The StudyStatus whose FormValidationReport is looked up
	 *
	 * @return FormValidationReport - The cached FormValidationReport for the StudyStatus, or null if none exists
	 */
	public FormValidationReport getFormValidationReport(final StudyStatus status) {
		// Returns null when no report has been built for this status, or when the weak cache has
		// dropped the entry.
		return cache.get(status);
	}

	/** The local Logger for this class. */
	static final Logger logz = LoggerFactory.getLogger(ResponseValidator.class);

	/**
	 * updateFormValidationReport as a side-effect to returning a ValidationReport on QuestionResponses
	 * can optionally cleanup Disabled QuestionResponses. 
	 * (i.e. Cleanup nullifies the responding values of QuestionResponses for questions that depend upon answers
	 * that were not given.)
	 *
	 * @param status
	 *            - The StudyStatus for whom the ValidationReport is being built.
	 * @param rollup
	 *            - The rollup cache (possibly containing disabled but non-nullified question response objects)
	 * @param cleanup
	 *            - An indication of whether to nullify Disabled Question Response objects.
	 * 
	 * @return FormValidationReport - A summary of the top-level forms within a StudyStatus and their completeness status.
	 */
	public FormValidationReport updateFormValidationReport(final StudyStatus status, final Map<QuestionResponse.Key, QuestionResponse> rollup, final boolean cleanup) {
		HashSet<Integer> completeQuestionResponseCollection;
		HashSet<Integer> completeAnswersCollection;
		Form node;
		FormValidationReport report;


		report = new FormValidationReport();

		completeQuestionResponseCollection = new HashSet<Integer>();
		completeAnswersCollection = new HashSet<Integer>();
		// Only the question and answer IDs are kept. Several checkbox entries for one question
		// collapse into a single question ID.
		for (Map.Entry<QuestionResponse.Key, QuestionResponse> entry : rollup.entrySet()) {
			QuestionResponse qr = entry.getValue();
			completeQuestionResponseCollection.add(qr.getQuestionsID());
			completeAnswersCollection.add(qr.getAnswersID());
		}

		// The forms come from the study's form version, not from the status. Only forms directly
		// contained in the root form are walked.
		node = em.find(FormVersion.class, status.getStudy().getFormVersionsID()).getRootForm();
		logz.debug("Anwser Collection Size = " + completeAnswersCollection.size());
		// Cleanup edits the StudyStatus managed by the entity manager, not the caller's instance.
		// Without cleanup, both the status and the rollup are passed as null.
		updateValidationReport(report, node, completeQuestionResponseCollection, completeAnswersCollection, cleanup ? em.find(StudyStatus.class, status.getStudyStatusID())
				: null, cleanup ? rollup : null);
		// Replaces any earlier report for this status. WeakHashMap drops the entry once the status
		// key is no longer strongly reachable.
		cache.put(status, report);

		return report;
	};
	

	/**
	 * updateValidationReport walks the forms contained in the root form and builds a FormValidationReport describing the completeness
	 * of all the questions in every form for any QuestionResponse collection. Optionally, when cleanup is given, nullifies the
	 * responses to questions that are disabled.
	 *
	 * @param report
	 *            - The FormValidationReport for updating
	 * @param node
	 *            - The root Form whose contained forms are validated
	 * @param completeQuestionResponseCollection
	 *            - A set of QUESTION IDs for those Questions that have responses
	 * @param completeAnswersCollection
	 *            - A set of ANSWER IDs for each completeQuestionResponseCollection
	 * @param cleanup
	 *            - The StudyStatus to clean up disabled Question Responses in, or null for no cleanup.
	 * @param rollup
	 *            - The current QuestionResponse cache for the StudyStatus.
	 */

	private void updateValidationReport(FormValidationReport report, Form node, HashSet<Integer> completeQuestionResponseCollection, HashSet<Integer> completeAnswersCollection,
			StudyStatus cleanup, Map<QuestionResponse.Key, QuestionResponse> rollup) {
		int requiredPredForm;
		int disqualifiedQuestions = 0;
		int completenessCount = 0;
		QuestionResponse qr;
		Collection<FormQuestion> qc;
		ArrayList<FormValidation> fva;

		if (cleanup != null) {
			// A single timestamp serves the whole pass, so every cleared or added response carries
			// the status's updatedAt.
			cleanup.setUpdatedAt(new java.util.Date());
		}

		// Shared across all contained forms, so answers disabled in an earlier form also disable
		// dependent questions in later forms. The order of contained forms therefore matters.
		Set<Integer> disabledQuestionAnswers = new HashSet<Integer>();
		fva = new ArrayList<FormValidation>();
		for (ContainedForm cf : node.getContainedFormCollection()) {
			try {
				Form f = cf.getContainedForm();
				qc = f.getFormQuestionCollection();
				logz.debug("Form narrative = " + f.getNarrative());
				disqualifiedQuestions = 0;
				completenessCount = 0;
				for (FormQuestion fq : qc) {
					boolean nullify = false;
					Question q = fq.getQuestion();
					// A gated question never adds to completenessCount. It counts as missing only
					// when its trigger answer was given, it has no response and it is not a
					// button.
					if (fq.getRequiredPredecessorAnswersID() != null) {
						/** If a Question is disabled then all answers are disabled */
						if (disabledQuestionAnswers.contains(fq.getRequiredPredecessorAnswersID())) {
							// The question's own answers join the disabled set, so the disablement
							// chains on to questions gated on them.
							disqualifiedQuestions++;
							nullify = true;
							for (Answer a : q.getAnswerCollection()) {
								disabledQuestionAnswers.add(a.getAnswersID());
							}
						} else {
							/** Otherwise, if the triggering answer was given but this question has no response... */
							if (completeAnswersCollection.contains(fq.getRequiredPredecessorAnswersID()) && !completeQuestionResponseCollection.contains(q.getQuestionsID())) {
								/** .. and it is a BUTTON .. */
								if (q.getResponseFormat().getName().equals("button")) {
									/** .. then it is not counted as missing. */
									disqualifiedQuestions++;
									nullify = true;
								}
							} else {
								// Reached when the trigger answer is absent, or when it was given
								// and the question has a response. Only the first case disables
								// the question and its answers.
								disqualifiedQuestions++;
								nullify = !completeAnswersCollection.contains(fq.getRequiredPredecessorAnswersID());
								if (nullify) {
									for (Answer a : q.getAnswerCollection()) {
										disabledQuestionAnswers.add(a.getAnswersID());
									}
								}
							}
						}
					} else if (completeQuestionResponseCollection.contains(q.getQuestionsID())) {
						// Ungated questions count only when answered. An unanswered one counts as
						// missing.
						completenessCount++;
					}

					/** Optional nullout on disabled question responses. */
					if (cleanup != null && nullify && completeQuestionResponseCollection.contains(q.getQuestionsID())) {
						// Checkbox responses are keyed per box with a 1-based index, e.g. three
						// answers probe indexes 1, 2 and 3.
						if (q.getResponseFormat().getName().equals("checkbox")) {
							for (int answer = 1; answer <= q.getAnswerCollection().size(); answer++) {
								qr = rollup.get(new QuestionResponse.Key(q.getQuestionsID(), (answer)));
								if (qr != null) {
									// A response owned by this status is cleared in place on the
									// equal instance in its collection. One from another status is
									// shadowed by adding an empty response to this status.
									if (qr.getStudyStatus().equals(cleanup)) {
										for (QuestionResponse search : cleanup.getQuestionResponseCollection()) {
											if (search.equals(qr)) {
												nullout(search);
												search.setUpdatedAt(cleanup.getUpdatedAt());
												break;
											}
										}
									} else {
										qr = new QuestionResponse();
										qr.setQuestionsID(q.getQuestionsID());
										qr.setCheckboxIndex(answer);
										qr.setStudyStatus(cleanup);
										qr.setUpdatedAt(cleanup.getUpdatedAt());
										cleanup.getQuestionResponseCollection().add(qr);
									}
								}
							}

						} else {
							// Non-checkbox responses use the single-argument key.
							qr = rollup.get(new QuestionResponse.Key(q.getQuestionsID()));
							if (qr.getStudyStatus().equals(cleanup)) {
								for (QuestionResponse search : cleanup.getQuestionResponseCollection()) {
									if (search.equals(qr)) {
										nullout(search);
										search.setUpdatedAt(cleanup.getUpdatedAt());
										break;
									}
								}
							} else {
								qr = new QuestionResponse();
								qr.setQuestionsID(q.getQuestionsID());
								qr.setStudyStatus(cleanup);
								qr.setUpdatedAt(cleanup.getUpdatedAt());
								cleanup.getQuestionResponseCollection().add(qr);
							}
						}
					}
				}
				// -1 marks an ungated form. Any negative predecessor ID is also treated as
				// ungated.
				requiredPredForm = -1;

				if (cf.getRequiredPredecessorAnswersID() != null) {
					logz.debug("Required Form PredecessorAnswersID = " + cf.getRequiredPredecessorAnswersID());
					requiredPredForm = cf.getRequiredPredecessorAnswersID();
				}

				// The form is NOT_APPLICABLE whatever its responses, and all its answers become
				// disabled for later forms.
				if ((requiredPredForm >= 0) && !completeAnswersCollection.contains(requiredPredForm)) {
					logz.debug("No Form PredecessorAnswersID");
					fva.add(new FormValidation(f, FormStatus.NOT_APPLICABLE));
					for (FormQuestion fq : f.getFormQuestionCollection()) {
						for (Answer a : fq.getQuestion().getAnswerCollection()) {
							disabledQuestionAnswers.add(a.getAnswersID());
						}
					}
				} else if ((completenessCount == 0)) {
					// EMPTY whenever no ungated question was answered, even if disqualified
					// questions cover the rest.
					logz.debug("Response size is zero");
					fva.add(new FormValidation(f, FormStatus.EMPTY));
				} else if (completenessCount + disqualifiedQuestions < qc.size()) {
					logz.debug("Response size is " + completenessCount);
					// E.g. 5 questions, 2 answered and 1 disqualified gives 3 < 5, so INCOMPLETE.
					// With 3 disqualified it would be COMPLETE.
					fva.add(new FormValidation(f, FormStatus.INCOMPLETE));
				} else if ((completenessCount + disqualifiedQuestions == qc.size())) {
					logz.debug("response complete");
					fva.add(new FormValidation(f, FormStatus.COMPLETE));
				}

				// Set after each form, so the report keeps the forms done so far even if a later
				// form throws.
				report.setFormStatusCollection(fva);
			} catch (Exception e) {
				// A failure skips only this form, which gets no entry. Answers already added to
				// the disabled set stay there.
				logz.debug("Error : " + e.getMessage());
			}
		}
	}

	/**
	 * Clears the answer and the response value of a QuestionResponse.
	 *
	 * @param qr
	 *            - The QuestionResponse object.
	 */

	private void nullout(QuestionResponse qr) {
		// The question, status and checkbox index are left intact, so the response still shadows
		// earlier values.
		qr.setAnswersID(null);
		qr.setResponse(null);
	}
}
