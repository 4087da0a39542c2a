package net.jaldalia.stampin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import net.jaldalia.stampin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class HttpJsonUtilTest {
    /** Callers hand the body straight to new JSONObject and catch only JSONException: never null. */
    @Test
    public void aRefusedConnectionGivesAnEmptyBody() throws Exception {
        TestSupport.setUp(1);
        // Stopping right after setUp leaves nothing listening, so both calls below meet a refused
        // connection rather than an answer.
        Backend.stop();
        assertEquals("", HttpJsonUtil.Get("http://m.stampsite.example/users/1.json?info=setting"));
        assertEquals("", HttpJsonUtil.Post("http://m.stampsite.example/review.json", "user_id", "1", "review", "hi"));
    }
}
