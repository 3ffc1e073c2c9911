/*
 * Covers the file upload and download endpoints and the study id generator over HTTP. upload
 * builds a multipart body by hand and posts it. The first test uploads to three paths, downloads
 * each one, and expects every download to hold only its own file and the upload folders to be
 * empty afterwards.
 */
package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Jobs 16 and 17: SSIS spreadsheet uploads zipped for download, and study id generation.
 */
public class MockServiceTest {

    private static final String BOUNDARY = "rams-test-boundary";

    /**
     * Each file becomes one part named file with the fixed content sheet; the closing boundary
     * carries the two trailing hyphens.
     */
    private static int upload(String path, String... fileNames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String fileName : fileNames) {
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\nsheet\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return Rams.call("author", "POST", "fascade/file/upload/" + path, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray()).status;
    }

    @Test
    public void eachUploadComesBackInItsOwnDownloadOnlyAndIsThenRemoved() throws Exception {
        assertEquals(204, upload("ssis", "plain.xlsx"));
        assertEquals(204, upload("ssis/ot2/citi", "citi.xls"));
        assertEquals(204, upload("ssis/ot2/tms", "tms.XLSX"));

        String ssis = Rams.get("author", "fascade/file/download/ssis").body;
        // The stored name has a prefix ending in a hyphen before the original file name.
        assertTrue(ssis.contains("-plain.xlsx"));
        assertFalse(ssis.contains("citi.xls") || ssis.contains("tms.XLSX"));
        String citi = Rams.get("author", "fascade/file/download/ssis/ot2/citi").body;
        assertTrue(citi.contains("-citi.xls") && !citi.contains("tms.XLSX"));
        String tms = Rams.get("author", "fascade/file/download/ssis/ot2/tms").body;
        assertTrue(tms.contains("-tms.XLSX") && !tms.contains("citi.xls"));

        // Slashes in the upload path become underscores in the folder name; a missing folder, for
        // which list returns null, counts as empty.
        for (String folder : new String[] {"ssis", "ssis_ot2_citi", "ssis_ot2_tms"}) {
            String[] left = new File("/usr/tomcat/uploads/" + folder).list();
            assertEquals(folder, 0, left == null ? 0 : left.length);
        }
    }

    @Test
    public void badFileNamesExtensionsAndCountsAreRefused() throws Exception {
        // A second dot in the name and a .txt extension get 403, and two files in one upload get
        // 406; the uppercase .XLSX above was accepted.
        assertEquals(403, upload("ssis", "two.dots.xlsx"));
        assertEquals(403, upload("ssis/ot2/tms", "notes.txt"));
        assertEquals(406, upload("ssis/ot2/citi", "one.xls", "two.xls"));
    }

    @Test
    public void generatedStudyIdHasTheSiteCodeYearAndKind() throws Exception {
        String id = Rams.get("author", "fascade/studyidgenerator/sitecode/0456/humorani/A").object().getString("studyAssignedID");
        // The four-digit site code is echoed, followed by ten digits and the kind letter.
        assertTrue(id, id.matches("0456[0-9]{6}[0-9]{4}A"));
        // A two-digit site code and the unknown kind X are both refused with 403.
        assertEquals(403, Rams.get("author", "fascade/studyidgenerator/sitecode/45/humorani/H").status);
        assertEquals(403, Rams.get("author", "fascade/studyidgenerator/sitecode/0456/humorani/X").status);
    }
}
