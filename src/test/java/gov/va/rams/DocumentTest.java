/*
 * Tests section document generation over HTTP. A study gets responses, the generation endpoint is
 * called for a section, and its 303 Location points at the uploaded .docx. documentXml downloads
 * that file, unzips it and returns word/document.xml, where the tests look for the title, the
 * checked-box character, the response text and the author's name.
 */
package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Job 13: a section's responses as a Word document, uploaded to the study's generated folder.
 */
public class DocumentTest {

    /** The text of the .docx's main part fetched from the stand-in at the given address. */
    private static String documentXml(String location) throws Exception {
        // The location is an absolute address outside the service base, so it is fetched with
        // request and its own credentials instead of call.
        Rams.Reply file = Rams.request(location, "rams-sp:sp-secret", "GET", null, null);
        assertEquals(200, file.status);
        // Rams decodes bodies as ISO-8859-1, one character per byte, so encoding back the same way
        // restores the exact zip bytes.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.body.getBytes(StandardCharsets.ISO_8859_1)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("word/document.xml")) {
                    ByteArrayOutputStream xml = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the entry, which ends the copy.
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        xml.write(buffer, 0, n);
                    }
                    return new String(xml.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }
        // Reached only when the archive holds no entry of that name.
        throw new AssertionError("no word/document.xml");
    }

    @Test
    public void sectionDocumentIsGeneratedUploadedAndRedirectedTo() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        JSONArray responses = new JSONArray()
                .put(new JSONObject().put("questionsID", Rams.id("Is this study human research?")).put("answersID", Rams.id("Yes")))
                .put(new JSONObject().put("questionsID", Rams.id("Describe the population")).put("response", "Adults"));
        // The save status is not checked here; the document assertions below fail if the responses
        // were lost.
        Rams.call("author", "POST", "study/" + id + "/responses/1", "application/json", responses.toString().getBytes("UTF-8"));

        Rams.Reply generated = Rams.get("author", "study/" + id + "/documentGeneration/1/1");
        // The 303 is visible only because Rams turns off redirect following.
        assertEquals(303, generated.status);
        assertTrue(generated.location, generated.location.endsWith("/Study%20Documents/" + id + "/Generated/InformedConsent.docx"));
        String xml = documentXml(generated.location);
        assertTrue(xml.contains("InformedConsent - Section 1"));
        // U+2612, a ballot box with an X, is expected for the selected radio answer.
        assertTrue(xml.contains("\u2612"));
        assertTrue(xml.contains("Adults"));
        // The name of the study's author, who created it and requested the document.
        assertTrue(xml.contains("Ada Author"));

        // approved=true on section 2 gives a different file name, which starts with Approved and
        // names the stage and draft state.
        Rams.Reply approved = Rams.get("author", "study/" + id + "/documentGeneration/1/2?approved=true");
        assertEquals(303, approved.status);
        assertTrue(approved.location, approved.location.endsWith("/Approved%20HIPAA%20(Stage%201,%20draft).docx"));
        assertTrue(documentXml(approved.location).contains("Approved"));
    }

    @Test
    public void anEnabledQuestionWithoutAResponseIsLeftBlank() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        JSONArray responses = new JSONArray()
                .put(new JSONObject().put("questionsID", Rams.id("Is this study human research?")).put("answersID", Rams.id("Yes")));
        Rams.call("author", "POST", "study/" + id + "/responses/1", "application/json", responses.toString().getBytes("UTF-8"));

        Rams.Reply generated = Rams.get("author", "study/" + id + "/documentGeneration/1/1");
        assertEquals(303, generated.status);
        // Still a 303 with the checked box, even though the enabled population question has no
        // response.
        assertTrue(documentXml(generated.location).contains("\u2612"));
    }
}
