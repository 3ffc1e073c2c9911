/*
 * Exercises response storage, validation, cleanup and stage rules over HTTP on fresh studies, plus
 * one direct call to StudyStatusNotifier. Question and answer ids are looked up by text through
 * Rams.id, and respond posts responses as the author. statuses turns a validation report into
 * per-form statuses keyed consent or hipaa. Each scenario changes responses step by step and
 * checks how the reported statuses or the rollup follow.
 */
package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import gov.va.rams.entities.StudyStatus;
import gov.va.rams.service.StudyStatusNotifier;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Job 10 with ResponseValidator, QuestionResponse.rollup and ServiceREST.ensureCurrentStage.
 */
public class ResponsesTest {

    /**
     * Longer than 255 characters, so long free-text responses are stored; the short word Adults is
     * still searched for where only its presence matters.
     */
    private static final String ADULTS = Rams.longText("Adults");

    /**
     * A choice response, with the question and the answer both given by their text.
     */
    private static JSONObject answer(String question, String answer) throws Exception {
        return new JSONObject().put("questionsID", Rams.id(question)).put("answersID", Rams.id(answer));
    }

    /**
     * A free-text response carries response instead of answersID.
     */
    private static JSONObject text(String question, String text) throws Exception {
        return new JSONObject().put("questionsID", Rams.id(question)).put("response", text);
    }

    private static int respond(String id, int stage, JSONObject... responses) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject response : responses) {
            array.put(response);
        }
        // Posts as the author and returns only the status; later posts to the same stage merge
        // with earlier ones, which the validation test relies on.
        return Rams.call("author", "POST", "study/" + id + "/responses/" + stage, "application/json", array.toString().getBytes("UTF-8")).status;
    }

    /** Form title to status, from a validation report. */
    private static Map<String, String> statuses(JSONObject report) throws Exception {
        Map<String, String> statuses = new HashMap<>();
        JSONArray forms = report.getJSONArray("formStatusCollection");
        for (int i = 0; i < forms.length(); i++) {
            int formsID = forms.getJSONObject(i).getInt("formsID");
            // Any form other than Informed Consent counts as hipaa, which fits the two-section
            // import; each pass makes one Rams.id request.
            statuses.put(formsID == Rams.id("Informed Consent") ? "consent" : "hipaa", forms.getJSONObject(i).getString("status"));
        }
        return statuses;
    }

    private static Map<String, String> validation(String id) throws Exception {
        return statuses(Rams.get("author", "study/" + id + "/responses/1/validation").object());
    }

    @Test
    public void responsesAreStoredAndRolledUp() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        assertEquals(204, respond(id, 1, answer("Is this study human research?", "Yes"), text("Describe the population", ADULTS)));
        JSONArray stored = Rams.get("author", "study/" + id + "/responses/1").array();
        // Two stored responses, one for each question posted.
        assertEquals(2, stored.length());
        JSONObject rollup = Rams.get("author", "study/" + id + "/responses/1/rollup").object();
        assertTrue(rollup.getJSONArray("responses").toString().contains("\"response\":\"" + ADULTS + "\""));
        assertEquals("COMPLETE", statuses(rollup.getJSONObject("formValidationReport")).get("consent"));

        // A timestamp long before the study was created, so every stored response counts as newer.
        byte[] since = new JSONObject().put("updateTimestamp", "2000-01-01T00:00:00Z").toString().getBytes("UTF-8");
        JSONObject feed = Rams.call("author", "POST", "study/" + id + "/responses/1/feed?form=" + Rams.id("Informed Consent"), "application/json", since).object();
        assertEquals(2, feed.getJSONArray("responses").length());
        // the form is optional: without it, no lock is renewed
        assertEquals(200, Rams.call("author", "POST", "study/" + id + "/responses/1/feed", "application/json", since).status);
    }

    /**
     * The 10 second timeout turns a blocking wait into a failure: the status changed at 2000 ms,
     * after the 1000 ms mark being waited from, so awaitUpdate is expected to return true without
     * waiting.
     */
    @Test(timeout = 10000)
    public void aFeedWaiterSeesAnUpdateMadeBeforeItBeganWaiting() throws Exception {
        StudyStatus status = new StudyStatus();
        status.setUpdatedAt(new Date(2000));
        assertTrue(new StudyStatusNotifier().awaitUpdate(status, new Date(1000)));
    }

    @Test
    public void validationReportsEachFormsCompleteness() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        // A new study: consent has no responses yet, and HIPAA is not applicable because the Yes
        // it depends on is absent.
        Map<String, String> statuses = validation(id);
        assertEquals("EMPTY", statuses.get("consent"));
        assertEquals("NOT_APPLICABLE", statuses.get("hipaa"));

        respond(id, 1, answer("Is this study human research?", "Yes"));
        statuses = validation(id);
        // Yes enables the population question and the HIPAA section, neither of which is answered
        // yet.
        assertEquals("INCOMPLETE", statuses.get("consent"));
        assertEquals("EMPTY", statuses.get("hipaa"));

        // Posted without repeating the Yes, which stays stored.
        respond(id, 1, text("Describe the population", ADULTS), text("Will PHI be used?", "No"));
        statuses = validation(id);
        assertEquals("COMPLETE", statuses.get("consent"));
        assertEquals("COMPLETE", statuses.get("hipaa"));

        // "No" disables the population question: the form is complete without it
        respond(id, 1, answer("Is this study human research?", "No"));
        statuses = validation(id);
        assertEquals("COMPLETE", statuses.get("consent"));
        // Replacing Yes with No makes HIPAA not applicable again.
        assertEquals("NOT_APPLICABLE", statuses.get("hipaa"));
    }

    @Test
    public void cleanupClearsOnlyResponsesToDisabledQuestions() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        respond(id, 1, answer("Is this study human research?", "Yes"), text("Describe the population", ADULTS));
        // While Yes stands, cleanup keeps the population response.
        assertEquals(204, Rams.post("author", "study/" + id + "/responses/1/cleanup", null).status);
        assertTrue(Rams.get("author", "study/" + id + "/responses/1/rollup").body.contains(ADULTS));

        respond(id, 1, answer("Is this study human research?", "No"));
        assertEquals(204, Rams.post("author", "study/" + id + "/responses/1/cleanup", null).status);
        String rollup = Rams.get("author", "study/" + id + "/responses/1/rollup").body;
        assertFalse(rollup.contains("Adults"));
        // Only the disabled question's response was removed; the No answer itself remains.
        assertTrue(rollup.contains("\"answersID\":" + Rams.id("No")));
    }

    @Test
    public void onlyTheLatestStageIsModifiedAndAnUnsetResponseRemovesAnEarlierOne() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        respond(id, 1, answer("Is this study human research?", "Yes"), text("Describe the population", ADULTS));
        // Submitting moves the study to stage 2, and the rollups below show that stage starting
        // from stage 1's responses.
        Rams.post("author", "study/" + id + "/stage/submitted", null);

        // The earlier stage is refused with 403, a stage that does not exist yet with 404, and
        // cleanup of the earlier stage is refused too.
        assertEquals(403, respond(id, 1, text("Describe the population", "Children")));
        assertEquals(404, respond(id, 3, text("Describe the population", "Children")));
        assertEquals(403, Rams.post("author", "study/" + id + "/responses/1/cleanup", null).status);

        // A response with only questionsID clears that question in stage 2 alone.
        assertEquals(204, respond(id, 2, new JSONObject().put("questionsID", Rams.id("Describe the population"))));
        String stage2 = Rams.get("author", "study/" + id + "/responses/2/rollup").body;
        assertFalse(stage2.contains("Adults"));
        assertTrue(stage2.contains("\"answersID\":" + Rams.id("Yes")));
        assertTrue(Rams.get("author", "study/" + id + "/responses/1/rollup").body.contains(ADULTS));
        // Stage 3 still does not exist.
        assertEquals(404, Rams.get("author", "study/" + id + "/responses/3/rollup").status);
    }
}
