/*
 * Checks form import. The CSV version from Rams.formVersion must be listed and read back as nested
 * sections, questions and answers, with dependencies turned into answer ids. A second CSV sent by
 * PUT must import as a version of its own.
 */
package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 1 and 14: a form version imported from a CSV sheet, then read back as a tree.
 */
public class FormsTest {

    @Test
    public void importedVersionIsListedAndReadBackAsATree() throws Exception {
        int version = Rams.formVersion();
        JSONArray versions = Rams.get("author", "forms").array();
        // The id is matched in the serialized array text instead of walking the array.
        assertTrue(versions.toString().contains("\"formVersionsID\":" + version));

        JSONObject root = Rams.get("author", "forms/" + version).object();
        JSONArray sections = root.getJSONArray("containedFormCollection");
        // The imported sheet yields two top-level sections, consent first.
        assertEquals(2, sections.length());
        JSONObject consent = sections.getJSONObject(0).getJSONObject("containedForm");
        assertEquals("Informed Consent", consent.getString("title"));
        JSONArray questions = consent.getJSONArray("formQuestionCollection");
        JSONObject human = questions.getJSONObject(0).getJSONObject("question");
        assertEquals("radio", human.getJSONObject("responseFormat").getString("name"));
        assertEquals("Yes", human.getJSONArray("answerCollection").getJSONObject(0).getString("value"));
        assertEquals("No", human.getJSONArray("answerCollection").getJSONObject(1).getString("value"));
        // dependency1 names the questionID of the answer that enables the question and the HIPAA section
        int yes = Rams.id("Yes");
        // The population question and the second section both depend on the consent question's Yes
        // answer.
        assertEquals(yes, questions.getJSONObject(1).getInt("requiredPredecessorAnswersID"));
        assertEquals(yes, sections.getJSONObject(1).getInt("requiredPredecessorAnswersID"));
    }

    @Test
    public void putImportsAnotherVersion() throws Exception {
        // A header row, then a row that opens the form and its section, then a text question whose
        // leading cells are empty.
        byte[] csv = ("Form Name,Form Section,Question Entry,Second Level,Third level,Fourth level,Type in UI,Inline Help Message 1,questionID,dependency1\n"
                + "Only Form,Only,,,,,,,,\n,,Anything to add?,,,,text,,,\n").getBytes(StandardCharsets.UTF_8);
        // PUT to manage/forms also imports, answering 200 with the new formVersionsID.
        Rams.Reply put = Rams.call("admin", "PUT", "manage/forms", "text/plain", csv);
        assertEquals(200, put.status);
        JSONObject root = Rams.get("author", "forms/" + put.object().getInt("formVersionsID")).object();
        assertEquals("Anything to add?", root.getJSONArray("containedFormCollection").getJSONObject(0).getJSONObject("containedForm")
                .getJSONArray("formQuestionCollection").getJSONObject(0).getJSONObject("question").getString("questionHyperText"));
    }
}
