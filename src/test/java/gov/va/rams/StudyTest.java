package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.TimeZone;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Jobs 4 to 9: studies, their document site, parent, members and stages.
 */
public class StudyTest {

    private static String standInLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/sharepoint-stand-in.log")), StandardCharsets.UTF_8);
    }

    @Test
    public void createdStudyHasTheCreatorAsAuthorAndItsSharePointFolders() throws Exception {
        String id = Rams.newStudyId();
        JSONObject study = Rams.createStudy("author", id);
        JSONObject stage = study.getJSONArray("studyStatusCollection").getJSONObject(0);
        assertEquals(1, stage.getInt("stageCounter"));
        assertEquals("draft", stage.getJSONObject("studyState").getString("name"));
        JSONObject membership = study.getJSONArray("studyMembersCollection").getJSONObject(0);
        assertEquals("Author", membership.getString("memberRole"));
        assertEquals("author", membership.getJSONObject("user").getString("loginName"));
        assertTrue(membership.getBoolean("writePermissions"));

        String log = standInLog();
        String folder = "/Study%20Documents/" + id;
        for (String added : new String[] {folder, folder + "/1", folder + "/Reviews", folder + "/Generated"}) {
            assertTrue(added, log.contains("Web/Folders/Add('/sites/rams/" + year() + added + "') -> 200"));
        }
        assertTrue(log.contains(folder + "/Generated')/ListItemAllFields/RoleAssignments/AddRoleAssignment(principalid=7,roledefid=1073741827) -> 200"));
    }

    private static int year() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR);
    }

    @Test
    public void studyIsReadListedAndRetitled() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        assertEquals(id, Rams.get("author", "study/" + id).object().getString("assignedID"));
        assertTrue(Rams.get("author", "study").body.contains(id));
        assertFalse(Rams.get("member", "study").body.contains(id));
        assertTrue(Rams.get("admin", "manage/study").body.contains(id));

        assertEquals(204, Rams.post("author", "study/" + id, new JSONObject().put("title", "Renamed")).status);
        assertEquals("Renamed", Rams.get("author", "study/" + id).object().getString("title"));
    }

    @Test
    public void documentSiteIsTheYearsSiteAndItsPermissionsAreReapplied() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        assertEquals("http://localhost:18091/sites/rams/" + year(), Rams.get("author", "study/" + id + "/SPDocumentSite").body);
        assertEquals(204, Rams.post("author", "study/" + id + "/SPDocumentSite", null).status);
        assertTrue(standInLog().contains(id + "')/ListItemAllFields/ResetRoleInheritance -> 200"));
    }

    @Test
    public void parentStudyIsSetAndRead() throws Exception {
        String parent = Rams.newStudyId();
        String child = Rams.newStudyId();
        Rams.createStudy("author", parent);
        Rams.createStudy("author", child);
        assertEquals(204, Rams.post("author", "study/" + child + "/parentstudy/" + parent, null).status);
        assertEquals(parent, Rams.get("author", "study/" + child + "/parentstudy").object().getString("assignedID"));
    }

    @Test
    public void membersAreAddedUpdatedAndRemoved() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        int member = Rams.post("member", "user", null).object().getInt("usersID");
        int outsider = Rams.post("outsider", "user", null).object().getInt("usersID");
        JSONObject reader = new JSONObject().put("activeMember", true).put("teamMember", true).put("writePermissions", false)
                .put("memberRole", "Reader").put("explaination", "reads").put("notifications", false).put("coiRequired", false);
        assertEquals(204, Rams.post("author", "study/" + id + "/members/" + member, reader).status);
        assertEquals(404, Rams.post("member", "study/" + id, new JSONObject().put("title", "Not yours")).status);

        JSONObject added = memberOf(id, "member");
        added.put("writePermissions", true).put("memberRole", "Writer");
        assertEquals(204, Rams.post("author", "study/" + id + "/members", added).status);
        assertEquals("Writer", memberOf(id, "member").getString("memberRole"));
        assertEquals(204, Rams.post("member", "study/" + id, new JSONObject().put("title", "Now mine too")).status);

        reader.put("user", new JSONObject().put("usersID", outsider));
        assertEquals(404, Rams.post("outsider", "study/" + id + "/aomembers", reader.put("writePermissions", true)).status);
        assertEquals(204, Rams.post("author", "study/" + id + "/aomembers", reader.put("writePermissions", false)).status);
        JSONObject ao = memberOf(id, "outsider");
        JSONObject removal = new JSONObject().put("study_MembersID", memberOf(id, "member").getInt("study_MembersID"));
        assertEquals(404, Rams.post("outsider", "study/" + id + "/removemembers", removal).status);
        String other = Rams.newStudyId();
        Rams.createStudy("author", other);
        assertEquals(404, Rams.post("author", "study/" + other + "/removemembers", removal).status);
        assertEquals("Writer", memberOf(id, "member").getString("memberRole"));
        assertEquals(204, Rams.post("author", "study/" + id + "/removemembers", new JSONObject().put("study_MembersID", ao.getInt("study_MembersID"))).status);
        assertFalse(Rams.get("author", "study/" + id + "/members").body.contains("\"loginName\":\"outsider\""));
        assertEquals(404, Rams.get("outsider", "study/" + id).status);
    }

    private static JSONObject memberOf(String id, String login) throws Exception {
        JSONArray members = Rams.get("author", "study/" + id + "/members").array();
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getJSONObject("user").getString("loginName").equals(login)) {
                return members.getJSONObject(i);
            }
        }
        throw new AssertionError(login + " is not a member of " + id);
    }

    @Test
    public void advancingAddsAStageAndItsFolder() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        JSONArray stages = Rams.post("author", "study/" + id + "/stage/submitted", null).object().getJSONArray("studyStatusCollection");
        assertEquals(2, stages.length());
        assertEquals(2, stages.getJSONObject(1).getInt("stageCounter"));
        assertEquals("submitted", stages.getJSONObject(1).getJSONObject("studyState").getString("name"));
        assertTrue(standInLog().contains("Web/Folders/Add('/sites/rams/" + year() + "/Study%20Documents/" + id + "/2') -> 200"));
    }
}
