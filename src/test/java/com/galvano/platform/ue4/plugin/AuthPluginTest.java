package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.TestHost;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.server.PlatformServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's account calls on AuthPlugin, each answered with what the server stand-in computed.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest {
    private static PlatformServer server;
    private final AuthPlugin auth = new AuthPlugin();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGame() throws Exception {
        TestHost.startGame(server);
        auth.SetIgnoreEULA(true);
    }

    @Test
    public void guestLoginOpensTheSessionWithTheServersTokensAndProfile() throws Exception {
        auth.Login(1, "guest");
        assertEquals(1, TestHost.reply("guest").getInt("code"));

        assertTrue(auth.IsLoggedIn() && auth.IsGuestUser() && auth.HasAccessToken());
        assertEquals(1, auth.GetCurrentAuthType());
        assertEquals(Profile.getLoginUserKey(), server.accounts.userKey(auth.GetAccessToken()));
    }
}
