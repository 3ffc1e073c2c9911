/*
 * Follows one section lock between two users on a new study. The author takes it, and the reader
 * may neither take nor release it. The lock_a release then frees it for the reader, after which
 * the author is the one refused.
 */
package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Job 12 with StudyFormLock: one holder at a time; only the administrative release frees another's lock.
 */
public class LocksTest {

    @Test
    public void aHeldLockIsNeitherTakenNorReleasedByAnotherUser() throws Exception {
        String id = Rams.newStudyId();
        Rams.createStudy("author", id);
        int reader = Rams.post("reader", "user", null).object().getInt("usersID");
        // The reader joins through the members collection with a user object, so it can reach the
        // study but not the author's lock.
        assertEquals(204, Rams.post("author", "study/" + id + "/members", new JSONObject()
                .put("user", new JSONObject().put("usersID", reader)).put("activeMember", true).put("teamMember", true).put("memberRole", "Reader").put("explaination", "reads")).status);
        String lock = "study/" + id + "/lock/" + Rams.id("Informed Consent");

        assertEquals(204, Rams.call("author", "PUT", lock, null, null).status);
        // queryLock reports the holder by loginName.
        assertTrue(Rams.get("author", "queryLock").body.contains("loginName=author"));
        // A lock conflict answers 403, not the 404 used for access refusals.
        assertEquals(403, Rams.call("reader", "PUT", lock, null, null).status);
        assertEquals(403, Rams.call("reader", "DELETE", lock, null, null).status);
        assertEquals(204, Rams.call("author", "DELETE", lock, null, null).status);

        assertEquals(204, Rams.call("author", "PUT", lock, null, null).status);
        assertEquals(204, Rams.call("reader", "DELETE", "study/" + id + "/lock_a/" + Rams.id("Informed Consent"), null, null).status);
        assertEquals(204, Rams.call("reader", "PUT", lock, null, null).status);
        // After the switch the author no longer holds the lock and is refused the normal release.
        assertEquals(403, Rams.call("author", "DELETE", lock, null, null).status);
    }
}
