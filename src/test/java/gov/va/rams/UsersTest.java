package gov.va.rams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gov.va.rams.service.ServiceException;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * Job 2: users signed in, created and refreshed from SharePoint's directory.
 */
public class UsersTest {

    @Test
    public void signInCreatesTheUserFromTheDirectory() throws Exception {
        JSONObject me = Rams.post("reader", "user", null).object();
        assertEquals("reader", me.getString("loginName"));
        assertEquals("Rita Reader", me.getString("displayName"));
        assertTrue(Rams.get("author", "user").body.contains("\"loginName\":\"reader\""));
        Rams.Reply refreshed = Rams.post("author", "user/" + me.getInt("usersID"), null);
        assertEquals(200, refreshed.status);
        assertEquals(me.getInt("usersID"), refreshed.object().getInt("usersID"));
    }

    @Test
    public void anotherUserIsCreatedByLoginName() throws Exception {
        JSONObject chair = Rams.post("author", "user?loginName=Chair", null).object();
        assertEquals("chair", chair.getString("loginName"));
        assertEquals("Cora Chair", chair.getString("displayName"));
    }

    @Test
    public void aLoginMissingFromTheDirectoryIsRefusedAndNotStored() throws Exception {
        assertEquals(500, Rams.post("author", "user?loginName=nobody", null).status);
        assertFalse(Rams.get("author", "user").body.contains("\"loginName\":\"nobody\""));
    }

    @Test
    public void aFailedSharePointCallIsAServerErrorCarryingItsCause() {
        IOException cause = new IOException("unreachable");
        WebApplicationException fatal = ServiceException.fatal(cause);
        assertSame(cause, fatal.getCause());
        assertEquals(500, fatal.getResponse().getStatus());
    }
}
