/*
 * Shared by every test. On first use, base() starts the web application and the helper process
 * from stubs/, and every HTTP helper goes through call into request. The server and its in-memory
 * database last for the whole JVM, so data builds up across tests: newStudyId keeps study ids
 * apart, and formVersion and reviewedStudy record server-side setup in static fields under the
 * class lock. id and createStudy both rely on formVersion having imported the forms and facility
 * 1.
 */
package gov.va.rams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The service as its users reach it: started once for the whole test run in TomEE embedded, with the
 * SharePoint stand-in of stubs/ beside it, and called over HTTP as a signed-in user.
 */
public final class Rams {

    /** The seeded SharePoint application item's study id: its study has reviewers and an administrator. */
    public static final String REVIEWED_STUDY_ID = "00019999992026H";

    /**
     * Counts up once per JVM; the database also lives in memory, so ids only need to differ within
     * one run.
     */
    private static final AtomicInteger studyCounter = new AtomicInteger();
    /**
     * Null until base() finishes startup; it is set last, so the next call retries a failed
     * startup.
     */
    private static String base;
    private static Integer formVersion;
    private static boolean reviewedStudyCreated;

    private Rams() {
    }

    /** An HTTP answer. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final String location;

        Reply(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        public JSONObject object() throws Exception {
            return new JSONObject(body);
        }

        public JSONArray array() throws Exception {
            return new JSONArray(body);
        }
    }

    /**
     * Synchronized so that concurrent first callers cannot start two containers.
     */
    private static synchronized String base() throws Exception {
        if (base == null) {
            // Created before startup; MockServiceTest later inspects folders under the uploads
            // directory.
            new File("/usr/tomcat/uploads").mkdirs();
            new File("/usr/tmp").mkdirs();
            // Runs the helper as a single-file source program on this JVM's own java executable,
            // with the seed file as its argument and all of its output written to a log under
            // target.
            Process standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/SharePointStandIn.java", "stubs/sharepoint-seed.properties")
                    .redirectErrorStream(true).redirectOutput(new File("target/sharepoint-stand-in.log")).start();
            int port;
            // Port 0 lets the system pick a free port, which is read and released before TomEE
            // binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Configuration configuration = new Configuration().loadFrom("conf/rams.properties");
            // The database URL is replaced by an in-memory HSQLDB, so each run starts empty.
            configuration.http(port).dir("target/tomee-test").property("rams.jdbcUrl", "jdbc:hsqldb:mem:rams");
            final Container container = new Container(configuration);
            container.deploy("rams", new File("target/rams"));
            // The only teardown: both are stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                container.close();
                standIn.destroy();
            }));
            // Polls local port 18091 every 100 ms; after about 300 failures, roughly 30 seconds,
            // the last connection error is rethrown.
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("localhost", 18091)) {
                    break;
                } catch (IOException notYet) {
                    if (tries > 300) {
                        throw notYet;
                    }
                    Thread.sleep(100);
                }
            }
            base = "http://localhost:" + port + "/rams/";
        }
        return base;
    }

    /** Calls the service as the given user (null: without credentials). */
    public static Reply call(String user, String method, String path, String contentType, byte[] body) throws Exception {
        // The password is the user name with a fixed suffix appended; a null user sends no
        // Authorization header.
        return request(base() + path, user == null ? null : user + ":" + user + "-pw", method, contentType, body);
    }

    public static Reply get(String user, String path) throws Exception {
        return call(user, "GET", path, null, null);
    }

    /**
     * Any object is sent through toString, so a JSONObject, a JSONArray and a ready-made JSON
     * string all work; null sends no body and no content type.
     */
    public static Reply post(String user, String path, Object json) throws Exception {
        return call(user, "POST", path, "application/json", json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Reply request(String url, String credentials, String method, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Tests assert the 303 and its Location themselves, so redirects must not be followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (credentials != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            // Content-Type is set only when there is a body, so contentType may be null when body
            // is.
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // For error statuses getInputStream throws, so the error stream is read instead; it may be
        // null, which leaves the body empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        // ISO-8859-1 maps each byte to one character, so binary bodies such as zip files survive
        // as a String; non-ASCII UTF-8 text shows up as several characters per code point.
        return new Reply(status, new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1), connection.getHeaderField("Location"));
    }

    /** The form version imported from src/test/resources/forms.csv, imported once. */
    public static synchronized int formVersion() throws Exception {
        if (formVersion == null) {
            byte[] csv = Files.readAllBytes(Paths.get("src/test/resources/forms.csv"));
            Reply imported = call("admin", "POST", "manage/forms", "text/plain", csv);
            formVersion = imported.object().getInt("formVersionsID");
            // Facility 1 is registered here because createStudy and other tests use facilitiesID
            // 1; the reply is not checked.
            post("admin", "manage/facility", new JSONObject().put("facilitiesID", 1).put("name", "Test Facility"));
        }
        return formVersion;
    }

    /** The id of the imported form, question or answer whose title, question text or value is given. */
    public static int id(String text) throws Exception {
        // Fetches the whole form tree on every lookup, one request per id.
        return id(get("author", "forms/" + formVersion()).object(), text);
    }

    /**
     * Depth first: the form's own title, then each question's text and its answers, then each
     * contained form in order; the first match wins, so a text used twice resolves to its earliest
     * place.
     */
    private static int id(JSONObject form, String text) throws Exception {
        if (form.getString("title").equals(text)) {
            return form.getInt("formsID");
        }
        JSONArray questions = form.getJSONArray("formQuestionCollection");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i).getJSONObject("question");
            if (question.getString("questionHyperText").equals(text)) {
                return question.getInt("questionsID");
            }
            JSONArray answers = question.getJSONArray("answerCollection");
            for (int j = 0; j < answers.length(); j++) {
                if (answers.getJSONObject(j).getString("value").equals(text)) {
                    return answers.getJSONObject(j).getInt("answersID");
                }
            }
        }
        JSONArray contained = form.getJSONArray("containedFormCollection");
        for (int i = 0; i < contained.length(); i++) {
            // An IllegalArgumentException from a subtree only means the text is not in it, and the
            // search moves on to the next one.
            try {
                return id(contained.getJSONObject(i).getJSONObject("containedForm"), text);
            } catch (IllegalArgumentException notThere) {
                // look on
            }
        }
        throw new IllegalArgumentException(text);
    }

    /** The text padded with dots to over 255 characters, the most that a column without a length holds. */
    public static String longText(String text) {
        // Three hundred NUL characters become dots, so Adults grows from 6 to 306 characters.
        return text + new String(new char[300]).replace('\0', '.');
    }

    /** A new study id, unused by any other test. */
    public static String newStudyId() {
        // Counter 7 formats as 0002000007 followed by the fixed suffix; the six-digit field is
        // zero padded.
        return String.format("0002%06d2026H", studyCounter.incrementAndGet());
    }

    /** The study of the seeded application item, created once by the author; returns its id. */
    public static synchronized String reviewedStudy() throws Exception {
        if (!reviewedStudyCreated) {
            // If creation throws, the flag stays false and the next call tries again.
            createStudy("author", REVIEWED_STUDY_ID);
            reviewedStudyCreated = true;
        }
        return REVIEWED_STUDY_ID;
    }

    /** Creates a study as the given user; returns the created study. */
    public static JSONObject createStudy(String user, String assignedID) throws Exception {
        JSONObject study = new JSONObject().put("assignedID", assignedID).put("title", "Study " + assignedID)
                .put("facility", new JSONObject().put("facilitiesID", 1));
        Reply created = post(user, "study/formVersionsID/" + formVersion(), study);
        // Any status but 200 fails at once with the status and body, instead of later on a parse
        // error.
        if (created.status != 200) {
            throw new AssertionError("study not created: " + created.status + " " + created.body);
        }
        return created.object();
    }
}
