/*
 * Checks UserPlugin's profile calls against the test server from ServerTest. Before each test the
 * game starts against that server, and AuthPlugin logs in as a guest with the EULA skipped. The
 * user key the server gave that login is kept so it can be compared with the profile.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;

import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.JoypleAccountAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's profile calls on UserPlugin, after a guest login.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPluginTest extends ServerTest {
    /**
     * The path the server serves profiles under; it is used to take just that endpoint down.
     */
    private static final String PROFILE = "/account" + JoypleAccountAPI.PROFILE_URI;
    private final UserPlugin user = new UserPlugin();
    private String userKey;

    @Before
    public void logIn() throws Exception {
        TestHost.startGame(server);
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        auth.Login(1, "guest");
        assertEquals(1, TestHost.reply("guest").getInt("code"));
        // The key comes from the server's own records, looked up by the access token, not from the
        // login reply.
        userKey = server.accounts.userKey(auth.GetAccessToken());
    }

    @Test
    public void requestProfileAndLocalUserGiveTheServersProfile() throws Exception {
        user.RequestProfile("profile");
        JSONObject profile = TestHost.reply("profile").getJSONObject("responseData");
        assertEquals(userKey, profile.getJSONObject("user_info").getString("userkey"));
        assertEquals(server.accounts.account(userKey).getJSONArray("services").toString(), profile.getJSONArray("services").toString());
        // GetJoypleLocalUser returns the same JSON the reply carried, so RequestProfile must have
        // kept the profile it got.
        assertEquals(profile.toString(), new JSONObject(user.GetJoypleLocalUser()).toString());
    }

    /** A failure without the server's error (here HTTP 503) was read as one, and threw. */
    @Test
    public void requestProfileAnswersAFailureWithoutAServerError() throws Exception {
        server.setDown(PROFILE, true);
        try {
            user.RequestProfile("profile");
            JSONObject reply = TestHost.reply("profile");
            assertEquals(0, reply.getInt("code"));
            assertEquals(-500, reply.getInt("errorCode"));
        } finally {
            // Brought back up in finally, so the endpoint is up again even when an assertion
            // fails.
            server.setDown(PROFILE, false);
        }
    }
}
