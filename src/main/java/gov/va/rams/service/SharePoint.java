/*
 * Creates and secures per-study document folders in SharePoint through its REST API, and works out
 * who may review each study. Each public operation opens a session that points at one site's
 * "_api" endpoint, sends GET and POST requests through connect/post/getBody/ignoreBody, and always
 * clears that session in a finally block. Reviewer names come from an application list item, its
 * facility item and the committee site groups on the base site. They are cached for 30 seconds per
 * study, and a hash of each study's reviewer set is kept so that a change can trigger a full
 * rebuild of the folder permissions. Credentials and list and column names are read from JNDI once
 * at startup, and the password is handed to a process-wide Authenticator.
 */
package gov.va.rams.service;

import gov.va.rams.entities.Study;
import gov.va.rams.entities.StudyStatus;
import gov.va.rams.entities.Study_Members;
import gov.va.rams.entities.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * One container-managed instance serves every caller. Under EJB defaults each business method
 * takes the write lock, so calls run one at a time. This matters because siteApiUrl,
 * xRequestDigest and the caches are shared instance fields that each public call overwrites.
 */
@Singleton
public class SharePoint {

    //******************************************************************************************
    // Configuration
    //******************************************************************************************
    private String userName;
    /**
     * Encrypted form of the service account password, as read from JNDI. configure decrypts it
     * with userName as the key.
     */
    private String encodedPassword;
    /**
     * Site used for user resolution and for reading the application, facility and committee lists.
     * Document folders live on per-year sites instead.
     */
    private String baseSiteFullUrl;
    /**
     * Plain password kept as a char array so that teardown can overwrite it. The Authenticator
     * reads it on every authentication challenge.
     */
    private char[] password;

    /**
     * Title of the list whose items describe study applications. Those items are looked up by
     * Study_ID and then read column by column.
     */
    private String applicationListName;
    /**
     * Application list column that holds the facility item id. When it is null, getReviewers skips
     * the facility and committee reviewers.
     */
    private String applicationListFacilityLookupColumnName;
    /**
     * Single-user column whose resolved login becomes the administrator returned by getReviewers.
     * Its default is used when JNDI has no entry.
     */
    private String applicationListAdministratorColumnName;
    /**
     * Application list user columns whose users all count as reviewers. configure appends the
     * administrator column if it is not already listed.
     */
    private String[] applicationListReviewerColumnNames;

    /**
     * Facility list title. Its items give a liaison user id and a committee item id.
     */
    private String facilityListName;
    private String facilityListLiaisonColumnName;
    /**
     * Facility column holding the committee list item id. It is read without a null check whenever
     * a facility is present.
     */
    private String facilityListCommitteeLookupColumnName;

    /**
     * Committee list title. Each committee item holds site group ids in the columns named by
     * committeeListGroupColumnNames.
     */
    private String committeeListName;
    /**
     * Raw JNDI text for the debug switch. Only a case-insensitive "TRUE" turns on verbose logging.
     */
    private String applicationDebug;
    private boolean applicationDebugLog;
    /**
     * Committee columns, split on single spaces, each holding the numeric id of a site group whose
     * users become reviewers.
     */
    private String[] committeeListGroupColumnNames;

    /**
     * Document site URL containing the literal "{year}". getDocumentSiteUrl fills it with the
     * study's year, so each year's studies land on their own site.
     */
    private String documentSiteFullUrlPattern;
    /**
     * Title of the document library. Its root folder URL prefixes every study folder.
     */
    private String documentLibraryName;
    private String reviewFolderName;
    /**
     * Loaded from the JNDI key "generatedFolderName". It names the study-team subfolder that
     * uploads go into.
     */
    private String studyTeamFolderName;

    /**
     * REST base for the current session, in the form "<site>/_api/". It is set by openSession,
     * nulled by closeSession and prefixed to every path in connect.
     */
    private String siteApiUrl;
    /**
     * Form digest required on POSTs. It is fetched lazily by the first POST of a session and
     * dropped when the session opens or closes, because it belongs to one site.
     */
    private String xRequestDigest;

    /**
     * Accept and Content-Type value. In verbose OData every response is wrapped in a "d" object,
     * which getBody unwraps.
     */
    private static final String JSON_ODATA = "application/json;odata=verbose";
    /**
     * Prefix that the server puts on login names. It is added before EnsureUser and stripped from
     * logins that come back.
     */
    private static final String DOMAIN_USER_PREFIX = "i:0#.w|";


    /**
     * Runs once after construction and before any business method. It loads every setting from
     * JNDI, decrypts the password, ensures the administrator column is among the reviewer columns
     * and installs the default Authenticator.
     */
    @PostConstruct
    private void configure() {

        try {

            // All keys below are relative to this JNDI context. A lookup failure in the outer try
            // jumps to the SEVERE catch, leaving every field after the failing key unset.
            Context env = InitialContext.doLookup("java:comp/env/rams/sp");

            this.userName = (String)env.lookup("userName");
            this.encodedPassword = (String)env.lookup("encodedPassword");
            // Decrypted right after the two credential lookups, so a bad encrypted value surfaces
            // here as a jasypt runtime exception rather than a NamingException.
            password = decryptPassword(this.userName, this.encodedPassword);
            this.baseSiteFullUrl = (String)env.lookup("baseSiteUrl");
            this.applicationListName = (String)env.lookup("applicationListName");

            // Space-separated list. For example "ReviewerAId ReviewerBId" becomes two column
            // names, and two spaces in a row would yield an empty name.
            this.applicationListReviewerColumnNames = ((String)env.lookup("applicationListReviewerColumnNames")).split(" ");

            // This key alone is optional. A missing entry logs a warning and falls back to the
            // built-in column name instead of aborting configuration.
            try {
                this.applicationListAdministratorColumnName = (String)env.lookup("applicationListAdministratorColumnName");
            } catch (NamingException ne) {
                Logger.getLogger(SharePoint.class.getName()).log(Level.WARNING, "Missing configuration for SharePoint module set to default", ne);
                this.applicationListAdministratorColumnName = "AssignedIRBAdministratorId";
            }
            this.applicationListFacilityLookupColumnName = (String)env.lookup("applicationListFacilityLookupColumnName");

            this.facilityListName = (String)env.lookup("facilityListName");
            this.facilityListLiaisonColumnName = (String)env.lookup("facilityListLiaisonColumnName");
            this.facilityListCommitteeLookupColumnName = (String)env.lookup("facilityListCommitteeLookupColumnName");

            this.committeeListName = (String)env.lookup("committeeListName");
            this.committeeListGroupColumnNames = ((String)env.lookup("committeeListGroupColumnNames")).split(" ");

            this.documentSiteFullUrlPattern = (String)env.lookup("documentSiteUrlPattern");
            this.documentLibraryName = (String)env.lookup("documentLibraryName");
            this.reviewFolderName = (String)env.lookup("reviewFolderName");
            this.studyTeamFolderName = (String)env.lookup("generatedFolderName");

            // applicationDebug is optional too. A missing key leaves it "FALSE", so debug logging
            // stays off.
            try {
                this.applicationDebug = (String)env.lookup("applicationDebug");
            } catch (NamingException ne) {
                Logger.getLogger(SharePoint.class.getName()).log(Level.WARNING, "Missing configuration for applicationDebug set to TRUE", ne);
                this.applicationDebug = "FALSE";
            }

            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "*********** Echoing Config settings: ***********", "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  baseSiteFullUrl: " + this.baseSiteFullUrl, "");

            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationListName: " + this.applicationListName, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationListReviewerColumnNames: " + this.applicationListReviewerColumnNames, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    applicationListAdministratorColumnName: " + this.applicationListAdministratorColumnName, "");

            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationListFacilityLookupColumnName: " + this.applicationListFacilityLookupColumnName, "");

            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  facilityListName: " + this.facilityListName, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  facilityListLiaisonColumnName: " + this.facilityListLiaisonColumnName, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  facilityListCommitteeLookupColumnName: " + this.facilityListCommitteeLookupColumnName, "");

            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  committeeListName: " + this.committeeListName, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  committeeListGroupColumnNames: " + this.committeeListGroupColumnNames, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  documentSiteFullUrlPattern: " + this.documentSiteFullUrlPattern, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  documentLibraryName: " + this.documentLibraryName, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationListFacilityLookupColumnName: " + this.applicationListFacilityLookupColumnName, "");

            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  reviewFolderName: " + this.reviewFolderName, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  studyTeamFolderName: " + this.studyTeamFolderName, "");

            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationDebug: " + this.applicationDebug, "");
            // Comparison is case-insensitive, so "true" or "True" also enable the extra INFO
            // logging guarded by applicationDebugLog throughout the class.
            if (this.applicationDebug.toUpperCase().equals("TRUE")) {
                this.applicationDebugLog = true;
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationDebugLog (if applicationDebug set to TRUE): " + this.applicationDebugLog, "");
            } else {
                this.applicationDebugLog = false;
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationDebugLog (if applicationDebug set to FALSE): " + this.applicationDebugLog, "");
            }
        }
        catch (NamingException ne) {
            // On a missing required key only the debug flag is reset. Fields not yet read stay
            // null, and later calls that use them will fail.
            this.applicationDebugLog = false;
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, "Missing configuration for SharePoint module", ne);
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  applicationDebugLog (if applicationDebug set to FALSE): " + this.applicationDebugLog, "");
        }

        // Add the administrator column to the reviewer columns if it is not already there
        boolean reviewersIncludeAdmin = false;
        // The loop stops at the first match. Because reviewersIncludeAdmin is overwritten on each
        // pass, it ends true only when a match breaks the loop.
        for (String reviewer : this.applicationListReviewerColumnNames) {
            reviewersIncludeAdmin = reviewer.equals(this.applicationListAdministratorColumnName);

            if (reviewersIncludeAdmin) {
                if (this.applicationDebugLog) {
                    Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "********** configure: reviewersIncludeAdmin:  Looping over applicationListReviewerColumnNames: " + this.applicationListReviewerColumnNames + " to find reviewer: " + reviewer, "");
                    Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    configure: reviewersIncludeAdmin:  REVIEWER FOUND", "");
                }
                break;
            }
        }
        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    configure: reviewersIncludeAdmin:  REVIEWER FOUND?: " + reviewersIncludeAdmin, "");
        if (!reviewersIncludeAdmin) {
            // Grows the array by one and puts the administrator column last. For example,
            // ["A","B"] with administrator "C" becomes ["A","B","C"], and getReviewers then also
            // picks up that column's user.
            this.applicationListReviewerColumnNames = Arrays.copyOf(this.applicationListReviewerColumnNames, applicationListReviewerColumnNames.length + 1);
            this.applicationListReviewerColumnNames[this.applicationListReviewerColumnNames.length - 1] = this.applicationListAdministratorColumnName;
        }

        // The default Authenticator is JVM-wide, so every URLConnection in the process that meets
        // an authentication challenge gets these credentials, not only the ones opened here.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, SharePoint.this.password);
            }
        });
    }

    /**
     * Runs when the container discards the singleton. It wipes the password and removes the
     * process-wide Authenticator.
     */
    @PreDestroy
    private void teardown() {

        // Overwrites each character so that the plain password does not linger in this array after
        // shutdown.
        for(int p = 0; p < this.password.length; p++) {
            this.password[p] = '\0';
        }
        Authenticator.setDefault(null);
    }

    /**
     * Decrypts the JNDI value with jasypt password-based encryption, using the account user name
     * as the passphrase. It returns a char array so the caller can clear it later.
     */
    private char[] decryptPassword(String userName, String encodedPassword) {

        // The encoded password is decrypted with the user name as key
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(userName);
        // The algorithm must match the one used to produce encodedPassword, or decrypt throws and
        // configure fails.
        encryptor.setAlgorithm("PBEWithMD5AndTripleDES");

        // The intermediate String from decrypt cannot be wiped; only the returned array is cleared
        // in teardown.
        return encryptor.decrypt(encodedPassword).toCharArray();
    }

    //******************************************************************************************
    // Transactions: Setup connection
    //******************************************************************************************
    private void openSession(String siteUrl) throws IOException, JSONException {

        // A site URL S becomes "S/_api/", and connect appends REST paths such as "Web/EnsureUser"
        // to it. Every operation must call this before connect.
        this.siteApiUrl = siteUrl + "/_api/";
        // Forces a fresh ContextInfo request on the first POST, since a digest obtained for
        // another site is not reused.
        this.xRequestDigest = null;
    }

    /**
     * Called from each finally block, so a failed operation does not leave a stale site or digest
     * for the next caller.
     */
    private void closeSession() {

        this.xRequestDigest = null;
        this.siteApiUrl = null;
    }

    //******************************************************************************************
    // HTTP: connect, post, getBody, ignoreBody
    //******************************************************************************************

    private URLConnection connect(String path) throws IOException {

        // Only spaces are percent-encoded here. Callers must encode anything else themselves, as
        // encodeStringLiteral does for file names.
        URLConnection conn =
                new URL(this.siteApiUrl + path.replace(" ", "%20")).openConnection();

        conn.setRequestProperty("Accept", JSON_ODATA);

        return conn;
    }

    /**
     * Sends a POST with either a JSON body, a file body or no body. Before the first POST of a
     * session it obtains the form digest, and the response is read later by getBody or ignoreBody.
     */
    private void post(URLConnection conn, JSONObject jsonBody, File fileBody, boolean inContextInfo) throws IOException, JSONException {

        // At most one body is allowed. With assertions off, passing both would write only the
        // JSON.
        assert jsonBody == null || fileBody == null;

        // inContextInfo is true only for the nested ContextInfo request. That stops the digest
        // fetch from recursing, and that request carries no digest header.
        if (!inContextInfo) {
            if (this.xRequestDigest == null) {
                URLConnection ci = connect("ContextInfo");
                post(ci, null, null, true);
                JSONObject ciBody = getBody(ci);
                // The digest comes from d.GetContextWebInformation.FormDigestValue and is reused
                // for every later POST in the same session.
                this.xRequestDigest = ciBody.getJSONObject("GetContextWebInformation").getString("FormDigestValue");
            }
        }

        if (!inContextInfo) {
            conn.setRequestProperty("X-RequestDigest", this.xRequestDigest);
        }

        // JSON and empty POSTs declare the OData content type. File uploads instead send the exact
        // file length and no content type.
        if (fileBody == null) {
            conn.setRequestProperty("Content-Type", JSON_ODATA);
        } else {
            conn.setRequestProperty("Content-Length", String.valueOf(Files.size(fileBody.toPath())));
        }

        // Must be set before getOutputStream, or the connection refuses to open an output stream.
        conn.setDoOutput(true);

        // Closing the output stream finishes the request body. The request and its HTTP status are
        // only seen when the input stream is read afterwards.
        try (OutputStream os = conn.getOutputStream()) {
            if (jsonBody != null) {
                try (OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8")) {
                    jsonBody.write(osw);
                }
            } else if (fileBody != null) {
                Files.copy(fileBody.toPath(), os);
            }
        }
    }

    /**
     * JSON-body POST that takes the digest path.
     */
    private void post(URLConnection conn, JSONObject body) throws IOException, JSONException {

        post(conn, body, null, false);
    }

    /**
     * File-upload POST that streams the file unchanged.
     */
    private void post(URLConnection conn, File body) throws IOException, JSONException {

        post(conn, null, body, false);
    }

    /**
     * Empty-body POST, used for actions such as folder creation and permission changes whose
     * parameters are in the URL.
     */
    private void post(URLConnection conn) throws IOException, JSONException {

        post(conn, null, null, false);
    }

    /**
     * Reads the whole response as UTF-8 one char at a time, parses it as JSON and returns the "d"
     * member. For a GET this call is what actually sends the request.
     */
    private static JSONObject getBody(URLConnection conn) throws IOException, JSONException {

        StringBuilder sb = new StringBuilder();
        int c;
        try (
                InputStream in = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(in, "UTF-8");
        ) {
            while ((c = isr.read()) != -1)
                sb.append((char) c);
        }
        // Throws JSONException if the body is not JSON or has no "d" object.
        return new JSONObject(sb.toString()).getJSONObject("d");
    }

    /**
     * Drains and discards the response. Reading it is what completes the request, and for HTTP
     * connections an error status raises an IOException here.
     */
    private static void ignoreBody(URLConnection conn) throws IOException {

        try (InputStream in = conn.getInputStream()) {
            while (in.read() != -1)
                ;
        }
    }

    //******************************************************************************************
    // SharePoint: Web.EnsureUser, Web.GetUserById (loginName)
    //******************************************************************************************

    private User web_ensureUser(String loginName) throws IOException, JSONException {

        // Resolves or registers a login on the current site by POSTing its prefixed name to
        // EnsureUser, then copies the returned principal into a new User.
        URLConnection conn = connect("Web/EnsureUser");
        JSONObject o = new JSONObject();
        o.put("logonName", DOMAIN_USER_PREFIX + loginName);
        post(conn, o);
        o = getBody(conn);

        User u = new User();
        u.setDisplayName(o.getString("Title"));
        // Strips the prefix by length without checking it, then lowercases. For example, a
        // returned "<prefix>Domain\\JDoe" becomes "domain\\jdoe".
        u.setLoginName(o.getString("LoginName").substring(DOMAIN_USER_PREFIX.length()).toLowerCase());
        u.setPermanentLoginIdentifier(o.getJSONObject("UserId").getString("NameId"));
        // This site-specific principal id is what permissions_addRoleAssignments later sends as
        // principalid.
        u.setSPUser(o.getInt("Id"));
        // Uses the response's Date header. If that header is missing, getDate returns 0 and the
        // timestamp becomes the epoch.
        u.setSynchronizedTimestamp(new Date(conn.getDate()));

        return u;
    }

    /**
     * GET of one principal's LoginName by site user id. The prefix is removed only when present,
     * so other login forms are returned unchanged.
     */
    private String web_getUserById_loginName(int id) throws IOException, JSONException {

        URLConnection conn = connect("Web/GetUserById(" + id + ")/LoginName");
        String name = getBody(conn).getString("LoginName");
        if (name.startsWith(DOMAIN_USER_PREFIX))
            name = name.substring(DOMAIN_USER_PREFIX.length());
        return name;
    }

    /**
     * Public lookup on the base site. Any IO or JSON failure is logged and rethrown through
     * ServiceException.fatal, and the session is always closed.
     */
    public User getUserByLoginName(String loginName) {

        try {
            openSession(this.baseSiteFullUrl);
            return web_ensureUser(loginName);
        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }
    }

    //******************************************************************************************
    // SharePoint: Web.Folder.Add, Web.GetFolderByServerRelativeUrl.Files.Add
    //******************************************************************************************

    private void web_folders_add(String serverRelativeUrl) throws IOException, JSONException {

        // Creates a folder at a server-relative path. The path is inserted unescaped inside
        // quotes, so it must not contain a single quote.
        URLConnection conn = connect("Web/Folders/Add('" + serverRelativeUrl + "')");
        post(conn);
        ignoreBody(conn);
    }

    private void web_folders_files_add(String folderServerRelativeUrl, File file, String asFileName) throws IOException, JSONException {

        // Rejects names holding a slash or backslash, so an upload cannot land outside the target
        // folder.
        if (asFileName.indexOf('/') >= 0 || asFileName.indexOf('\\') >= 0) {
            throw new IOException("File name must not contain a path: " + asFileName);
        }
        // overwrite=true replaces an existing file of the same name instead of failing.
        URLConnection conn = connect("Web/GetFolderByServerRelativeUrl('" + folderServerRelativeUrl + "')/Files/Add(url='" + encodeStringLiteral(asFileName) + "',overwrite=true)");
        post(conn, file);
        ignoreBody(conn);
    }

    /**
     * Makes a value fit inside a quoted OData literal in a URL. Quotes are doubled, the result is
     * form-encoded, and '+' becomes "%20" because form encoding turns spaces into '+'. For
     * example, "it's a.pdf" becomes "it%27%27s%20a.pdf", while a literal '+' was already "%2B" and
     * stays so.
     */
    private static String encodeStringLiteral(String value) throws IOException {

        return URLEncoder.encode(value.replace("'", "''"), "UTF-8").replace("+", "%20");
    }


    //******************************************************************************************
    // SharePoint: folder permissions (break/reset role inheritance, add role assignments)
    //******************************************************************************************
    private static String getFolderPermissionsUrl(String folderServerRelativeUrl) {

        // The folder's list item carries its permissions, so every permission call targets this
        // path.
        return "Web/GetFolderByServerRelativeUrl('" + folderServerRelativeUrl + "')/ListItemAllFields";
    }

    /**
     * copyroleassignments=false leaves the folder with no assignments of its own, so only
     * principals added afterwards are granted access through it.
     */
    private void permissions_breakRoleInheritance(String permissionsUrl) throws IOException, JSONException {

        URLConnection conn = connect(permissionsUrl + "/BreakRoleInheritance(copyroleassignments=false)");
        post(conn);
        ignoreBody(conn);
    }

    /**
     * Drops the folder's own assignments so that it inherits from its parent again.
     */
    private void permissions_resetRoleInheritance(String permissionsUrl) throws IOException, JSONException {

        URLConnection conn = connect(permissionsUrl + "/ResetRoleInheritance");
        post(conn);
        ignoreBody(conn);
    }

    /**
     * Sends one POST per principal, granting the role definition id to the user's site principal
     * id. An empty collection sends nothing, and a failure midway leaves the earlier grants in
     * place.
     */
    private void permissions_addRoleAssignments(String permissionsUrl, int roledefid, Collection<User> principals) throws IOException, JSONException {

        for (User principal : principals) {
            if (this.applicationDebugLog) {
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  permissions_addRoleAssignments using URL: " + permissionsUrl + " principal: " + principal.toString() + " roledefid: " + roledefid, "");
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    permissions_addRoleAssignments: connect string: " + permissionsUrl + "/RoleAssignments/AddRoleAssignment(principalid=" + principal.getSPUser() + ",roledefid=" + roledefid + ")", "");
            }

            URLConnection conn = connect(permissionsUrl + "/RoleAssignments/AddRoleAssignment(principalid=" + principal.getSPUser() + ",roledefid=" + roledefid + ")");
            post(conn);
            ignoreBody(conn);
        }
    }

    //******************************************************************************************
    // SharePoint: Web/RoleDefinitions/GetByName('role-name')/Id
    //******************************************************************************************

    private int web_roleDefinitions_getByName_id(String name) throws JSONException, IOException {

        // Looks up a role definition's numeric id by its display name on the current site, since
        // AddRoleAssignment needs the id rather than the name.
        if (this.applicationDebugLog) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  web_roleDefinitions_getByName_id: using name: " + name, "");
            Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    web_roleDefinitions_getByName_id: connect string: " + "Web/RoleDefinitions/GetByName('" + name + "')/Id", "");
        }
        URLConnection conn = connect("Web/RoleDefinitions/GetByName('" + name + "')/Id");
        return getBody(conn).getInt("Id");
    }

    //******************************************************************************************
    // SharePoint: Web/Lists/GetByTitle('<document library>')/RootFolder/ServerRelativeUrl
    //******************************************************************************************

    private String documentLibraryRootFolderUrl = null;

    /**
     * Returns "<library root>/<assigned id>". The root is fetched once from whichever site the
     * session points at and then reused for every later call and site; for example, root
     * "/sites/y/Docs" with id "S-7" gives "/sites/y/Docs/S-7".
     */
    private String getStudyFolderRoot(Study study) throws IOException, JSONException {

        if (this.documentLibraryRootFolderUrl == null) {
            if (this.applicationDebugLog) {
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getStudyFolderRoot: using name: " + this.documentLibraryName, "");
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getStudyFolderRoot: connect string: " + "Web/Lists/GetByTitle('" + this.documentLibraryName + "')/RootFolder/ServerRelativeUrl", "");
            }
            URLConnection conn =
                    connect("Web/Lists/GetByTitle('" + this.documentLibraryName + "')/RootFolder/ServerRelativeUrl");
            this.documentLibraryRootFolderUrl = getBody(conn).getString("ServerRelativeUrl");
        }
        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getStudyFolderRoot: returning: " + this.documentLibraryRootFolderUrl + "/" + study.getAssignedID(), "");
        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getStudyFolderRoot: connect string: " + "Web/Lists/GetByTitle('" + this.documentLibraryName + "')/RootFolder/ServerRelativeUrl", "");
        return this.documentLibraryRootFolderUrl + "/" + study.getAssignedID();
    }

    /**
     * Replaces every "{year}" in the pattern with the study's year string. A pattern without the
     * token gives the same site for all years.
     */
    public String getDocumentSiteUrl(Study study) {

        return this.documentSiteFullUrlPattern.replace("{year}", study.getYear());
    }

    //******************************************************************************************
    // Main Service: Add Study
    //******************************************************************************************

    public void addStudy(Study study) {

        // Builds the initial folder tree on the study's year site. The study folder gets readers
        // and writers, the first stage folder and the team folder get Read for readers and
        // Contribute for writers, and the review folder is left with no assignments.
        try {
            openSession(getDocumentSiteUrl(study));

            // Members are resolved through EnsureUser on the document site, because principal ids
            // differ between sites and the grants below need this site's ids.
            List<User> remappedWriterMembers = getRemappedWriterMembers(study);
            List<User> remappedReaderMembers = getRemappedReaderMembers(study);

            // Role ids are looked up by name on each call rather than cached, as they come from
            // the current site.
            int readRole = web_roleDefinitions_getByName_id("Read");
            int writeRole = web_roleDefinitions_getByName_id("Contribute");

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  addStudy: ", "");
            String studyFolder = getStudyFolderRoot(study);

            web_folders_add(studyFolder);
            String studyFolderPermissions = getFolderPermissionsUrl(studyFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + studyFolderPermissions, "");
            permissions_breakRoleInheritance(studyFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Readers with: studyFolderPermissions: " + studyFolderPermissions + " readRole: " + readRole + " remappedReaderMembers: " + remappedReaderMembers, "");
            // Each folder's inheritance is broken before its grants. Reversing the order would let
            // the grants be mixed with inherited ones.
            permissions_addRoleAssignments(studyFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: studyFolderPermissions: " + studyFolderPermissions + " readRole: " + readRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            // On the study folder writers receive readRole, the same role as readers. Contribute
            // is granted only on the subfolders below.
            permissions_addRoleAssignments(studyFolderPermissions, readRole, remappedWriterMembers);

            // Must be in study folder here.

            // Create 1st subfolder.  (No need to Reset Role Inheritance for 1st subfolder - should be empty.)

            String stage1Folder = studyFolder + "/" + getStageFolder(study.getStudyStatusCollection().iterator().next());

            // The first status in the collection's iteration order names the folder by its stage
            // counter; a counter of 1 gives "<study>/1". The collection must not be empty.
            web_folders_add(stage1Folder);
            String stage1FolderPermissions = getFolderPermissionsUrl(stage1Folder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + stage1FolderPermissions, "");
            permissions_breakRoleInheritance(stage1FolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Readers with: stage1FolderPermissions: " + stage1FolderPermissions + " readRole: " + readRole + " remappedReaderMembers: " + remappedReaderMembers, "");
            permissions_addRoleAssignments(stage1FolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: stage1FolderPermissions: " + stage1FolderPermissions + " writeRole: " + writeRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(stage1FolderPermissions, writeRole, remappedWriterMembers);

            // Create Reviews folder and remove permissions

            String reviewFolder = studyFolder + "/" + this.reviewFolderName;

            web_folders_add(reviewFolder);

            // After the break no assignments are added, so this folder is not opened to the study
            // members.
            permissions_breakRoleInheritance(getFolderPermissionsUrl(reviewFolder));

            // Create generated subfolder and remove permissions.

            String teamFolder = studyFolder + "/" + this.studyTeamFolderName;

            web_folders_add(teamFolder);
            String teamFolderPermissions = getFolderPermissionsUrl(teamFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + teamFolderPermissions, "");
            permissions_breakRoleInheritance(teamFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: teamFolderPermissions: " + teamFolderPermissions + " readRole: " + readRole + " remappedReviewers: " + remappedReaderMembers, "");
            // On the team folder readers get Read and writers get Contribute, which matches what
            // uploadStudyTeamFile writes into.
            permissions_addRoleAssignments(teamFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: teamFolderPermissions: " + teamFolderPermissions + " writeRole: " + writeRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(teamFolderPermissions, writeRole, remappedWriterMembers);
        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            // IO and JSON failures are logged, then rethrown wrapped by ServiceException.fatal.
            // Folders created before the failure stay as they are.
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }
    }

    //******************************************************************************************
    // Main Service: Add Stage to Study
    //******************************************************************************************

    public void addStageToStudy(StudyStatus stage) {

        // Reviewer logins must be read on the base site first, because getReviewers reads lists
        // there, before the session switches to the document site.
        Collection<String> baseReviewers;

        try {
            openSession(this.baseSiteFullUrl);
            baseReviewers = getReviewers(stage.getStudy()).reviewers;
        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }

        try {
            Study study = stage.getStudy();

            // Second session on the year site. It repeats the whole addStudy setup before adding
            // the new stage, so it also works when those folders already exist.
            openSession(getDocumentSiteUrl(study));

            Collection<User> remappedWriterMembers = getRemappedWriterMembers(study);
            Collection<User> remappedReaderMembers = getRemappedReaderMembers(study);
            // Reviewer logins from the base site are resolved again here to get this site's
            // principal ids.
            Collection<User> remappedReviewers = getRemappedUsers(baseReviewers);

            int readRole = web_roleDefinitions_getByName_id("Read");
            int writeRole = web_roleDefinitions_getByName_id("Contribute");

            String studyFolder = getStudyFolderRoot(study);

            web_folders_add(studyFolder);
            String studyFolderPermissions = getFolderPermissionsUrl(studyFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + studyFolderPermissions, "");
            permissions_breakRoleInheritance(studyFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Readers with: studyFolderPermissions: " + studyFolderPermissions + " readRole: " + readRole + " remappedReaderMembers: " + remappedReaderMembers, "");
            permissions_addRoleAssignments(studyFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: studyFolderPermissions: " + studyFolderPermissions + " readRole: " + readRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(studyFolderPermissions, readRole, remappedWriterMembers);

            // Must be in study folder here.

            // Create 1st subfolder.  (No need to Reset Role Inheritance for 1st subfolder - should be empty.)

            String stage1Folder = studyFolder + "/" + getStageFolder(study.getStudyStatusCollection().iterator().next());

            web_folders_add(stage1Folder);
            String stage1FolderPermissions = getFolderPermissionsUrl(stage1Folder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + stage1FolderPermissions, "");
            permissions_breakRoleInheritance(stage1FolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Readers with: stage1FolderPermissions: " + stage1FolderPermissions + " readRole: " + readRole + " remappedReaderMembers: " + remappedReaderMembers, "");
            permissions_addRoleAssignments(stage1FolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: stage1FolderPermissions: " + stage1FolderPermissions + " writeRole: " + writeRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(stage1FolderPermissions, writeRole, remappedWriterMembers);

            // Create Reviews folder and remove permissions

            String reviewFolder = studyFolder + "/" + this.reviewFolderName;

            web_folders_add(reviewFolder);

            permissions_breakRoleInheritance(getFolderPermissionsUrl(reviewFolder));

            // Create generated subfolder and remove permissions.

            String teamFolder = studyFolder + "/" + this.studyTeamFolderName;

            web_folders_add(teamFolder);
            String teamFolderPermissions = getFolderPermissionsUrl(teamFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + teamFolderPermissions, "");
            permissions_breakRoleInheritance(teamFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: teamFolderPermissions: " + teamFolderPermissions + " readRole: " + readRole + " remappedReviewers: " + remappedReaderMembers, "");
            permissions_addRoleAssignments(teamFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: teamFolderPermissions: " + teamFolderPermissions + " writeRole: " + writeRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(teamFolderPermissions, writeRole, remappedWriterMembers);

            // Restore inheritance on the prior stage folder

            permissions_resetRoleInheritance(getFolderPermissionsUrl(studyFolder + "/" + getPreviousStageFolder(stage)));

            // Create stage N folder and apply specific permissions

            String stageNFolder = studyFolder + "/" + getStageFolder(stage);

            // The stage folder is named from the new stage's counter. Just before this, the
            // previous counter's folder (counter 3 resets "2") has its inheritance restored, and
            // this new folder gets readers, writers and reviewers.
            web_folders_add(stageNFolder);
            String stageNFolderPermissions = getFolderPermissionsUrl(stageNFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + stageNFolderPermissions, "");
            permissions_breakRoleInheritance(stageNFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: stageNFolderPermissions: " + stageNFolderPermissions + " readRole: " + readRole + " remappedReaderMembers: " + remappedReaderMembers, "");
            permissions_addRoleAssignments(stageNFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: stageNFolderPermissions: " + stageNFolderPermissions + " writeRole: " + writeRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(stageNFolderPermissions, writeRole, remappedWriterMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: stageNFolderPermissions: " + stageNFolderPermissions + " readRole: " + readRole + " remappedReviewers: " + remappedReviewers, "");
            // Reviewers get Read only on the newest stage folder, so they see the current stage's
            // documents.
            permissions_addRoleAssignments(stageNFolderPermissions, readRole, remappedReviewers);
        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }
    }

    //******************************************************************************************
    // Main Service: Fix permissions (also called when the reviewers have changed)
    //******************************************************************************************
    public void updateFolderPermissions(Study study) {

        // Rebuilds the grants on the study, latest stage, review and team folders from the current
        // member and reviewer lists. It is also run by the reviewer getters when the reviewer set
        // hash changes.
        Collection<String> baseReviewers;

        try {
            openSession(this.baseSiteFullUrl);
            baseReviewers = getReviewers(study).reviewers;
        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }

        try {

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  updateFolderPermissions: ", "");
            openSession(getDocumentSiteUrl(study));

            List<User> remappedWriterMembers = getRemappedWriterMembers(study);
            List<User> remappedReaderMembers = getRemappedReaderMembers(study);
            List<User> remappedReviewers = getRemappedUsers(baseReviewers);

            int readRole = web_roleDefinitions_getByName_id("Read");
            int writeRole = web_roleDefinitions_getByName_id("Contribute");

            String studyFolder = getStudyFolderRoot(study);
            String studyFolderPermissions = getFolderPermissionsUrl(studyFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + studyFolderPermissions, "");
            // Reset and then break: the reset discards grants left by earlier runs, and the break
            // with no copied assignments gives an empty set that the calls below refill.
            permissions_resetRoleInheritance(studyFolderPermissions);
            permissions_breakRoleInheritance(studyFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Readers with: studyFolderPermissions: " + studyFolderPermissions + " readRole: " + readRole + " remappedReaderMembers: " + remappedReaderMembers, "");
            permissions_addRoleAssignments(studyFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: studyFolderPermissions: " + studyFolderPermissions + " readRole: " + readRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(studyFolderPermissions, readRole, remappedWriterMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: studyFolderPermissions: " + studyFolderPermissions + " readRole: " + readRole + " remappedReviewers: " + remappedReviewers, "");
            // Here reviewers also get Read on the study folder itself, which addStudy does not
            // grant.
            permissions_addRoleAssignments(studyFolderPermissions, readRole, remappedReviewers);

            String stageNFolder;
            StudyStatus latestStage = null;
            // Iteration leaves the last element in the collection's order. An empty collection
            // leaves latestStage null, and getStageFolder then throws.
            for(StudyStatus ss : study.getStudyStatusCollection()) {
                latestStage = ss;
            }
            stageNFolder = studyFolder + "/" + getStageFolder(latestStage);

            String stageNFolderPermissions = getFolderPermissionsUrl(stageNFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + stageNFolderPermissions, "");
            // This folder is only broken, not reset, so grants it already holds stay and these are
            // added alongside them.
            permissions_breakRoleInheritance(stageNFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Readers with: stageNFolderPermissions: " + stageNFolderPermissions + " readRole: " + readRole + " remappedReaderMembers: " + remappedReaderMembers, "");
            permissions_addRoleAssignments(stageNFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: stageNFolderPermissions: " + stageNFolderPermissions + " writeRole: " + writeRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(stageNFolderPermissions, writeRole, remappedWriterMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: stageNFolderPermissions: " + stageNFolderPermissions + " readRole: " + readRole + " remappedReviewers: " + remappedReviewers, "");
            permissions_addRoleAssignments(stageNFolderPermissions, readRole, remappedReviewers);

            String reviewFolder = studyFolder + "/" + this.reviewFolderName;
            String reviewFolderPermissions = getFolderPermissionsUrl(reviewFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + stageNFolderPermissions, "");
            // The review folder is cleared and then given Contribute for reviewers only, so study
            // members have no access to it.
            permissions_resetRoleInheritance(reviewFolderPermissions);
            permissions_breakRoleInheritance(reviewFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: reviewFolderPermissions: " + reviewFolderPermissions + " writeRole: " + writeRole + " remappedReviewers: " + remappedReviewers, "");
            permissions_addRoleAssignments(reviewFolderPermissions, writeRole, remappedReviewers);

            String teamFolder = studyFolder + "/" + this.studyTeamFolderName;
            String teamFolderPermissions = getFolderPermissionsUrl(teamFolder);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments Breaking Inheritance and clearing permissions on: " + teamFolderPermissions, "");
            // The team folder is reset and rebuilt: Read for readers and reviewers, Contribute for
            // writers.
            permissions_resetRoleInheritance(teamFolderPermissions);
            permissions_breakRoleInheritance(teamFolderPermissions);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: teamFolderPermissions: " + teamFolderPermissions + " readRole: " + readRole + " remappedReviewers: " + remappedReviewers, "");
            permissions_addRoleAssignments(teamFolderPermissions, readRole, remappedReaderMembers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Reviewers with: teamFolderPermissions: " + teamFolderPermissions + " readRole: " + readRole + " remappedReviewers: " + remappedReviewers, "");
            permissions_addRoleAssignments(teamFolderPermissions, readRole, remappedReviewers);

            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    Calling permissions_addRoleAssignments to add Writers with: teamFolderPermissions: " + teamFolderPermissions + " writeRole: " + writeRole + " remappedWriterMembers: " + remappedWriterMembers, "");
            permissions_addRoleAssignments(teamFolderPermissions, writeRole, remappedWriterMembers);

        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }
    }

    //******************************************************************************************
    // Main Service: Upload file
    //******************************************************************************************

    public URI uploadStudyTeamFile(Study study, File file, String asFileName) {

        // Stores a file under the study's team folder on the year site and returns its browser
        // URI. The upload overwrites any file of the same name.
        try {
            String siteUrl = getDocumentSiteUrl(study);

            openSession(siteUrl);

            String studyFolder = getStudyFolderRoot(study);
            String formsFolder = studyFolder + "/" + this.studyTeamFolderName;

            web_folders_files_add(formsFolder, file, asFileName);
            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  uploadStudyTeamFile: with " + siteUrl + "/" + (this.documentLibraryName + "/" + study.getAssignedID() + "/" + this.studyTeamFolderName + "/" + asFileName).replace(" ", "%20"), "");
            // The URI uses the library name, not the server-relative root URL, and encodes only
            // spaces. For example, library "Docs", id "S-7", folder "Team" and file "a b.pdf" give
            // "<site>/Docs/S-7/Team/a%20b.pdf".
            return new URI(siteUrl + "/" + (this.documentLibraryName + "/" + study.getAssignedID() + "/" + this.studyTeamFolderName + "/" + asFileName).replace(" ", "%20"));

        }
        catch (IOException | JSONException | URISyntaxException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }
    }

    //******************************************************************************************
    // Private Utility Methods
    //******************************************************************************************
    private static String getStageFolder(StudyStatus stage) {
        // The stage counter in decimal is the folder name, so stage 2 maps to folder "2".
        return String.valueOf(stage.getStageCounter());
    }

    private static String getPreviousStageFolder(StudyStatus stage) {
        // Counter minus one names the prior stage. A counter of 1 gives "0".
        return String.valueOf(stage.getStageCounter() - 1);
    }

    /**
     * Writers are the creator of the first status, always listed first, plus every active team
     * member with a user and write permission. Each one is resolved through EnsureUser, and a
     * creator who is also such a member appears twice.
     */
    private List<User> getRemappedWriterMembers(Study study) throws IOException, JSONException {
        List<User> members = new LinkedList<>();

        // Requires at least one status, since the creator comes from the first one in iteration
        // order.
        StudyStatus initialStage = study.getStudyStatusCollection().iterator().next();
        members.add(web_ensureUser(initialStage.getCreatedBy().getLoginName()));

        for(Study_Members sm : study.getStudyMembersCollection()) {
            if (sm.isActiveMember() && (sm.getUser() != null) && sm.isTeamMember() && sm.isWritePermissions()) {

                if (this.applicationDebugLog) { Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getRemappedWriterMembers: Adding " + sm.getUser().getLoginName() + " to members", "");
                    Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getRemappedWriterMembers: calling web_ensureUser", ""); }

                members.add(web_ensureUser(sm.getUser().getLoginName()));
            }
        }
        return members;
    }

    /**
     * Readers are active team members with a user but without write permission, so no member can
     * be both reader and writer. The initial creator is never added here.
     */
    private List<User> getRemappedReaderMembers(Study study) throws IOException, JSONException {

        List<User> members = new LinkedList<>();

        for(Study_Members sm : study.getStudyMembersCollection()) {
            if (sm.isActiveMember() && (sm.getUser() != null) && sm.isTeamMember() && !sm.isWritePermissions()) {

                if (this.applicationDebugLog) { Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getRemappedWriterMembers: Adding " + sm.getUser().getLoginName() + " to members", "");
                    Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getRemappedWriterMembers: calling web_ensureUser", ""); }

                members.add(web_ensureUser(sm.getUser().getLoginName()));
            }
        }
        return members;
    }

    //******************************************************************************************
    // SharePoint: Web/Lists/GetByTitle('<application list>')/Items?$filter=Study_ID eq '<assigned id>'&$select=Id
    //******************************************************************************************
    private Integer web_lists_getByTitle_application_item_id(Study study) throws IOException, JSONException {

        // Finds the application item whose Study_ID equals the assigned id and returns only its
        // Id. It returns null when none match and takes the first when several do. The id is
        // quoted unescaped.
        URLConnection conn = connect("Web/Lists/GetByTitle('" + this.applicationListName + "')/Items?$filter=Study_ID eq '" + study.getAssignedID() + "'&$select=Id");
        JSONArray results = getBody(conn).getJSONArray("results");
        if (results.length() == 0) {
            return null;
        }
        return results.getJSONObject(0).getInt("Id");
    }


    //******************************************************************************************
    // SharePoint: Web/SiteGroups(id)/Users
    //******************************************************************************************
    private JSONArray web_siteGroups_id_users(int spGroupId) throws IOException, JSONException {

        // Lists the users of a site group by numeric id, as the raw "results" array of user
        // objects.
        URLConnection conn = connect("Web/SiteGroups(" + spGroupId + ")/Users");
        return getBody(conn).getJSONArray("results");
    }

    //******************************************************************************************
    // SharePoint: Web/Lists/GetByTitle('<application list>')/Items(id)
    //******************************************************************************************
    private JSONObject web_lists_getByTitle_application_item(Integer spListItem) throws IOException, JSONException {

        // Fetches the full application item, so each configured reviewer and facility column can
        // be read by name.
        URLConnection conn = connect("Web/Lists/GetByTitle('" + this.applicationListName + "')/Items(" + spListItem + ")");
        return getBody(conn);
    }

    //******************************************************************************************
    // SharePoint: Web/Lists/GetByTitle('<facility list>')/Items(id)
    //******************************************************************************************
    private JSONObject web_lists_getByTitle_facility_item(int spListItem) throws IOException, JSONException {

        // Fetches a facility item by the id taken from the application's lookup column.
        URLConnection conn = connect("Web/Lists/GetByTitle('" + this.facilityListName + "')/Items(" + spListItem + ")");
        return getBody(conn);
    }

    //******************************************************************************************
    // SharePoint: Web/Lists/GetByTitle('<committee list>')/Items(id)
    //******************************************************************************************
    private JSONObject web_lists_getByTitle_committee_item(int spListItem) throws IOException, JSONException {

        // Fetches a committee item. Its group columns hold site group ids.
        URLConnection conn = connect("Web/Lists/GetByTitle('" + this.committeeListName + "')/Items(" + spListItem + ")");
        return getBody(conn);
    }

    /**
     * Returns the study's reviewer logins from the base site. If the set's hash differs from the
     * last one seen for this study, it first runs updateFolderPermissions, which opens its own
     * sessions.
     */
    public SortedSet<String> getReviewerLoginNames(Study study) throws IOException, JSONException {

        GetReviewersResults res;

        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewerLoginNames: will call getReviewers", "");

        try {
            openSession(this.baseSiteFullUrl);
            res = getReviewers(study);
        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }
        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "      res.hasChanged: " + res.hasChanged, "");
        if (res.hasChanged) {
            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "      Calling updateFolderPermissions with the study", "");
            updateFolderPermissions(study);
        }

        return res.reviewers;
    }

    /**
     * Same flow as getReviewerLoginNames, but returns the administrator login. That is null when
     * the administrator column is empty or no application item exists.
     */
    public String getAdministratorLoginName(Study study) throws IOException, JSONException {

        GetReviewersResults res;

        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getAdministratorLoginName: will call getReviewers", "");

        try {
            openSession(this.baseSiteFullUrl);
            res = getReviewers(study);
        }
        catch (IOException | JSONException ex) {
            Logger.getLogger(SharePoint.class.getName()).log(Level.SEVERE, null, ex);
            throw ServiceException.fatal(ex);
        }
        finally {
            closeSession();
        }
        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "      res.hasChanged: " + res.hasChanged, "");
        if (res.hasChanged) {
            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "      Calling updateFolderPermissions with the study", "");
            updateFolderPermissions(study);
        }

        return res.administrator;
    }

    /**
     * Last reviewer-set hash per study id. It lets getReviewers tell whether the set changed since
     * the previous fetch, and entries stay for the life of the singleton.
     */
    private final HashMap<Integer, Integer> studiesIDReviewerSetHashes = new HashMap<>();

    /**
     * Snapshot of one study's administrator and reviewers with the time it was taken, so repeat
     * lookups within the age limit skip every remote call.
     */
    private static class ReviewerCacheEntry {

        /**
         * 30000 ms means an entry is reused for up to 30 seconds after it was fetched.
         */
        private final static long MAX_AGE = 30000L;  /* milliseconds */

        String administrator;
        SortedSet<String> reviewers;
        long time;

        ReviewerCacheEntry(String administrator, SortedSet<String> reviewers, Date now) {
            this.administrator = administrator;
            // Callers get a read-only view, so the cached set cannot be changed through a returned
            // result.
            this.reviewers = Collections.unmodifiableSortedSet(reviewers);
            this.time = now.getTime();
        }

        boolean isExpired(Date now) {
            // Strictly greater than: an entry exactly 30000 ms old is still fresh, and one 30001
            // ms old is refetched.
            return (now.getTime() - this.time) > MAX_AGE;
        }
    }

    /**
     * Keys are weakly held, so an entry disappears once its Study object is no longer referenced
     * elsewhere. Lookups rely on Study's equals and hashCode.
     */
    private final WeakHashMap<Study, ReviewerCacheEntry> studyReviewerCache = new WeakHashMap<>();

    /**
     * Value carrier for getReviewers. hasChanged tells the public getters whether folder
     * permissions must be rebuilt.
     */
    private static class GetReviewersResults {
        String administrator;
        SortedSet<String> reviewers;
        boolean hasChanged;

        GetReviewersResults(String administrator, SortedSet<String> reviewers, boolean hasChanged) {
            this.administrator = administrator;
            this.reviewers = reviewers;
            this.hasChanged = hasChanged;
        }
    }

    /**
     * Works out a study's administrator and reviewers from the application item, its facility
     * liaison and the committee site groups. It caches the result and reports whether the reviewer
     * set's hash differs from the last one stored. It expects a session on the base site.
     */
    private GetReviewersResults getReviewers(Study study) throws IOException, JSONException {

        Date now = new Date();
        ReviewerCacheEntry cacheEntry = this.studyReviewerCache.get(study);

        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "getReviewers: ", "");
        // A fresh cache hit returns at once and always reports no change, so permissions are not
        // rebuilt within the cache window.
        if (cacheEntry != null && !cacheEntry.isExpired(now) ) {
            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getReviewers: calling GetReviewersResult with: cacheEntry.administrator: " + cacheEntry.administrator + " cacheEntry.reviewers: " + cacheEntry.reviewers, "");
            return new GetReviewersResults(cacheEntry.administrator, cacheEntry.reviewers,false);
        }

        // The application item id is resolved once and stored on the Study entity, along with a
        // sync timestamp, so later calls go straight to the item.
        if (study.getSPListItem() == null) {
            study.setSPListItem(web_lists_getByTitle_application_item_id(study));
            if (study.getSPListItem() == null) {
                // No application item gives an empty set with no change. Nothing is cached, so the
                // next call asks again.
                return new GetReviewersResults(null, new TreeSet<>(),false);
            }
            study.setSynchronizedTimestamp(now);
        }

        JSONObject application = web_lists_getByTitle_application_item(study.getSPListItem());

        String administrator = null;
        SortedSet<String> reviewers = new TreeSet<>();

        // Columns are read in configured order, with the administrator column last unless it was
        // listed earlier. A null column is skipped.
        for(String reviewerColumn : this.applicationListReviewerColumnNames) {

            if (application.isNull(reviewerColumn)) {
                continue;
            }

            if (this.applicationDebugLog) { Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getReviewers: Adding users already in the application", "");
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: looping through applicationListReviewerColumnNames, reviewerColumn: " + reviewerColumn, ""); }


            Object column = application.get(reviewerColumn);

            // A multi-user column arrives as an object with a "results" array of user ids, while a
            // single-user column is a bare number.
            if (column instanceof JSONObject) {
                JSONArray ids = ((JSONObject)column).getJSONArray("results");

                if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: looping through applicationListReviewerColumnNames, ids: " + ids.toString(), "");
                for(int i = 0; i < ids.length(); i++) {
                    // The debug log performs its own login lookup, so each id costs two requests
                    // when debug logging is on.
                    if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: looping through applicationListReviewerColumnNames, loginName: " + web_getUserById_loginName(ids.getInt(i)), "");

                    reviewers.add(web_getUserById_loginName(ids.getInt(i)));
                }
            } else {
                String login = web_getUserById_loginName(((Number)column).intValue());
                reviewers.add(login);
                // Only a single-valued column can set the administrator. If several single columns
                // match its name, the last one read wins.
                if (reviewerColumn.equals(this.applicationListAdministratorColumnName)) { administrator = login; }
                if (this.applicationDebugLog) { Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: looping through applicationListReviewerColumnNames, else condition", "");
                    Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "      getReviewers: looping through applicationListReviewerColumnNames, login: " + login, ""); }
            }
        }

        // Facility and committee reviewers are added only when the application names a facility.
        if (!application.isNull(this.applicationListFacilityLookupColumnName)) {

            JSONObject facility = web_lists_getByTitle_facility_item(application.getInt(this.applicationListFacilityLookupColumnName));

            if (!facility.isNull(this.facilityListLiaisonColumnName)) {
                if (this.applicationDebugLog) { Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getReviewers: Adding users from Facility List security groups", "");
                    Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: facility applicationListFacilityLookupColumnName: " + this.applicationListFacilityLookupColumnName + " facility: " + facility.toString(), ""); }

                // If the liaison cannot be resolved, the study reviewers list does not include one
                try {
                    // A liaison that cannot be resolved is logged and skipped, so one bad user id
                    // does not abort the whole reviewer lookup.
                    reviewers.add(web_getUserById_loginName(facility.getInt(this.facilityListLiaisonColumnName)));
                }
                catch (Exception e) {
                    Logger.getLogger(SharePoint.class.getName()).log(Level.WARNING, "  getReviewers: Unable to add Liaison from facility in order to set permissions on the folder for study " + study.getAssignedID() + " at " + facility.toString() + " facilityListLiaisonColumnName " + this.facilityListLiaisonColumnName, "");
                }
            }

            // The committee id is read without a null check. A facility without one ends the
            // lookup with a JSONException.
            JSONObject committee = web_lists_getByTitle_committee_item(facility.getInt(this.facilityListCommitteeLookupColumnName));

            if (this.applicationDebugLog) { Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getReviewers: Adding users from Committee List security groups", "");
                Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: facility facilityListCommitteeLookupColumnName: " + this.facilityListCommitteeLookupColumnName + " committee: " + committee.toString(), ""); }

            for(String groupColumn : this.committeeListGroupColumnNames) {

                // Each group column gives a group id whose users are all added. The TreeSet keeps
                // names sorted and without duplicates.
                JSONArray users = web_siteGroups_id_users(committee.getInt(groupColumn));

                if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: facility committeeListGroupColumnNames.groupColumn: " + groupColumn + " users: " + users.toString(), "");

                for(int i = 0; i < users.length(); i++) {

                    String name = users.getJSONObject(i).getString("LoginName");
                    if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: facility committeeListGroupColumnNames.groupColumn: " + groupColumn + " name: " + name, "");

                    // Committee logins get the same prefix stripping as single user lookups, so
                    // names from both sources match in the set.
                    if (name.startsWith(DOMAIN_USER_PREFIX)) {
                        name = name.substring(DOMAIN_USER_PREFIX.length());
                    }
                    reviewers.add(name);
                    if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getReviewers: reviewer added: " + name, "");
                }
            }
        }

        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getReviewers: Updating studyReviewerCache with ReviewerCacheEntry administrator: " + administrator + " reviewers " + reviewers + " now " + now.toString(), "");
        // Caches the new snapshot. cacheEntry is reassigned so that the returned reviewers are the
        // read-only view.
        this.studyReviewerCache.put(study, cacheEntry = new ReviewerCacheEntry(administrator, reviewers, now));

        // Compares set hashes instead of the sets themselves. For example, a previous {a,b} and a
        // new {a,b,c} give different hashes, so hasChanged is true, while equal hashes are taken
        // as no change.
        Integer newHash = cacheEntry.reviewers.hashCode();
        Integer oldHash = this.studiesIDReviewerSetHashes.put(study.getStudiesID(), newHash);

        if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getReviewers: Returning GetReviewersResult administrator: " + administrator + " cacheEntry.reviewers " + cacheEntry.reviewers + " Hashes are equal?: " + newHash.equals(oldHash) + " newHash [cacheEntry.reviewers.hashCode]: " + newHash + " oldHash [studiesIDReviewerSetHashes]: " + oldHash , "");

        // newHash is boxed from an int, so only oldHash can be null here. That happens on the
        // first fetch for a study id, which reports a change.
        if (newHash == null || oldHash == null) {
            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "  getReviewers: oldHash: " + oldHash + " or newHash: " + newHash + " is null ", "");
            return new GetReviewersResults(administrator, cacheEntry.reviewers,true);
        }
        return  new GetReviewersResults(administrator, cacheEntry.reviewers, !newHash.equals(oldHash));
    }

    /**
     * Resolves each login through EnsureUser on the current site, keeping the input order. It
     * gives the principal ids that role assignments need, and an empty input gives an empty list
     * without requests.
     */
    private List<User> getRemappedUsers(Collection<String> loginNames) throws IOException, JSONException {

        List<User> remapped = new ArrayList<>(loginNames.size());

        for(String user : loginNames) {
            remapped.add(web_ensureUser(user));
            if (this.applicationDebugLog) Logger.getLogger(SharePoint.class.getName()).log(Level.INFO, "    getRemappedUsers: LoginNames.user: " + user, "");
        }

        return remapped;
    }

}
