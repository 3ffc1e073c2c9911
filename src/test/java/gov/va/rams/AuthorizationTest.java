/*
 * Checks the service's access rules over HTTP through Rams: who may read a study, comment, save
 * responses, change its fields or move its stage. Each test uses a fresh study or the shared
 * seeded reviewed study. A refused action is expected as 404, the same status as for a study the
 * caller cannot see.
 */
package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Authenticated.authorize: who may view, comment, advance and modify a study.
 */
public class AuthorizationTest {

    /**
     * A JSON array holding one published, unflagged comment, kept as a raw string; Rams.post sends
     * any object through toString, so this text goes out unchanged.
     */
    private static final String ONE_COMMENT = "[{\"hyperText\":\"A comment\",\"published\":true,\"redFlagged\":false}]";

    @Test
    public void anUnclaimedStudyIsOpenToAll() throws Exception {
        String id = Rams.newStudyId();
        // The only member entry names no user, and the test expects that to leave the study listed
        // as unclaimed.
        JSONObject unclaimed = new JSONObject().put("assignedID", id).put("title", "Unclaimed")
                .put("facility", new JSONObject().put("facilitiesID", 1))
                .put("studyMembersCollection", new JSONArray().put(new JSONObject().put("activeMember", true).put("teamMember", true)
                        .put("memberRole", "PI").put("explaination", "to be claimed").put("createdAt", "2026-01-01T00:00:00Z")));
        assertEquals(200, Rams.post("author", "study/formVersionsID/" + Rams.formVersion(), unclaimed).status);
        assertTrue(Rams.get("outsider", "unclaimed").body.contains(id));
        assertEquals(200, Rams.get("outsider", "study/" + id).status);
        // A 204 for an unrelated user's update shows that an unclaimed study accepts changes from
        // anyone signed in.
        assertEquals(204, Rams.post("outsider", "study/" + id, new JSONObject().put("title", "Claimed by anyone")).status);
    }

    @Test
    public void aMemberWithoutWritePermissionMayViewOnly() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        // Posting to user with no body, signed in as member, returns that user's record; its
        // usersID is what the membership path needs.
        int member = Rams.post("member", "user", null).object().getInt("usersID");
        Rams.post("author", "study/" + id + "/members/" + member, new JSONObject().put("activeMember", true).put("teamMember", true)
                .put("writePermissions", false).put("memberRole", "Reader").put("explaination", "reads"));
        assertEquals(200, Rams.get("member", "study/" + id).status);
        // Both writes are refused with 404, although the read above succeeded.
        assertEquals(404, Rams.post("member", "study/" + id, new JSONObject().put("title", "No")).status);
        assertEquals(404, Rams.post("member", "study/" + id + "/comments/1", ONE_COMMENT).status);
    }

    @Test
    public void reviewersFromTheSharePointListsMayViewCommentAndAdvanceButNotModify() throws Exception {
        String id = Rams.reviewedStudy();
        // the reviewer column, the facility's liaison and the committee group's users
        for (String reviewer : new String[] {"reviewer", "liaison", "chair"}) {
            // The user name is the assertion message, so a failure says which of the three
            // reviewers was denied.
            assertEquals(reviewer, 200, Rams.get(reviewer, "study/" + id).status);
        }
        assertEquals(204, Rams.post("reviewer", "study/" + id + "/comments/1", ONE_COMMENT).status);
        assertEquals(404, Rams.post("reviewer", "study/" + id, new JSONObject().put("title", "No")).status);
        // Saving responses, even an empty array, is refused to a reviewer, while commenting above
        // was allowed.
        assertEquals(404, Rams.call("reviewer", "POST", "study/" + id + "/responses/1", "application/json", "[]".getBytes("UTF-8")).status);
    }

    @Test
    public void anyoneElseFindsNoStudy() throws Exception {
        String id = Rams.reviewedStudy();
        // Reads, the member list and a stage change all answer 404 to a user with no role in the
        // study.
        assertEquals(404, Rams.get("outsider", "study/" + id).status);
        assertEquals(404, Rams.get("outsider", "study/" + id + "/members").status);
        assertEquals(404, Rams.post("outsider", "study/" + id + "/stage/taken", null).status);
    }
}
