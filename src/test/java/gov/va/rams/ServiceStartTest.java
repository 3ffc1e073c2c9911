package gov.va.rams;

import static org.junit.Assert.assertEquals;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The service deploys in TomEE embedded and answers a signed-in user; others get 401.
 */
public class ServiceStartTest {

    @Test
    public void facilityRoundTripsForASignedInUser() throws Exception {
        assertEquals(204, Rams.post("admin", "manage/facility", new JSONObject().put("facilitiesID", 77).put("name", "Round Trip")).status);
        JSONArray facilities = Rams.get("author", "facility").array();
        boolean found = false;
        for (int i = 0; i < facilities.length(); i++) {
            found |= facilities.getJSONObject(i).getString("name").equals("Round Trip");
        }
        assertEquals(true, found);
    }

    @Test
    public void withoutCredentialsTheServiceAnswers401() throws Exception {
        assertEquals(401, Rams.get(null, "facility").status);
    }
}
