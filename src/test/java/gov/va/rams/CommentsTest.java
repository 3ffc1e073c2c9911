/*
 * Checks who sees and who changes comments, over HTTP on the shared reviewed study. In the first
 * test three users post long comments to section 1, and each user's read is checked for which
 * texts appear. The second test edits and deletes a comment by its id, which commentId finds
 * through the administrator's unfiltered view.
 */
package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Job 11 with ServiceREST.filterComments: only the author edits or deletes a comment; a user sees
 * their own comments and the administrator's, the administrator all of them.
 */
public class CommentsTest {

    /**
     * Posts one published, unflagged comment to section 1 and returns only the status, so callers
     * may assert 204 or ignore it.
     */
    private static int comment(String user, String id, String text) throws Exception {
        return Rams.post(user, "study/" + id + "/comments/1", new JSONArray().put(new JSONObject()
                .put("hyperText", text).put("published", true).put("redFlagged", false))).status;
    }

    /**
     * Lists as admin because that view includes every comment; the first exact text match wins,
     * and an AssertionError carrying the text means nothing matched.
     */
    private static int commentId(String id, String text) throws Exception {
        JSONArray all = Rams.get("admin", "study/" + id + "/comments/1").array();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("hyperText").equals(text)) {
                return all.getJSONObject(i).getInt("commentsID");
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void eachUserSeesTheirOwnAndTheAdministratorsComments() throws Exception {
        String id = Rams.reviewedStudy();
        // Each text is padded past 255 characters, so long comment text is stored as well.
        String question = Rams.longText("Author's question"), answer = Rams.longText("Administrator's answer"), remark = Rams.longText("Liaison's remark");
        assertEquals(204, comment("author", id, question));
        assertEquals(204, comment("admin", id, answer));
        assertEquals(204, comment("liaison", id, remark));

        String author = Rams.get("author", "study/" + id + "/comments/1").body;
        assertTrue(author.contains(question) && author.contains(answer));
        assertFalse(author.contains(remark));
        // The liaison reads through the rollup path, which the assertions expect to filter in the
        // same way.
        String liaison = Rams.get("liaison", "study/" + id + "/comments/1/rollup").body;
        assertTrue(liaison.contains(remark) && liaison.contains(answer));
        assertFalse(liaison.contains(question));
        String admin = Rams.get("admin", "study/" + id + "/comments/1").body;
        assertTrue(admin.contains(question) && admin.contains(remark));
        assertEquals(404, Rams.get("outsider", "study/" + id + "/comments/1").status);
    }

    @Test
    public void onlyTheAuthorEditsOrDeletesAComment() throws Exception {
        String id = Rams.reviewedStudy();
        String text = Rams.longText("To be edited"), edited = Rams.longText("Edited");
        comment("author", id, text);
        int commentsId = commentId(id, text);
        String path = "study/" + id + "/comments/1/" + commentsId;
        JSONObject edit = new JSONObject().put("hyperText", edited).put("published", true).put("redFlagged", true);

        assertEquals(404, Rams.post("reviewer", path, edit).status);
        assertEquals(404, Rams.call("reviewer", "DELETE", path, null, null).status);
        assertEquals(204, Rams.post("author", path, edit).status);
        // The edited text keeps the same id, so the edit changes the comment in place.
        assertEquals(commentsId, commentId(id, edited));

        assertEquals(204, Rams.call("author", "DELETE", path, null, null).status);
        // The trailing comma prevents a partial match: without it, id 12 would also match inside
        // "commentsID":123.
        assertFalse(Rams.get("admin", "study/" + id + "/comments/1").body.contains("\"commentsID\":" + commentsId + ","));
    }
}
