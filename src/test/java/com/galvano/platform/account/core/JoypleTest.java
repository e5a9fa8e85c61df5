/*
 * Tests the two calls the game makes on Joyple directly: reissuing the session's access token, and
 * sending a client error report to the server. Before each test the game starts against the test
 * server with setIgnoreEURA(true). The login helper then drives loginWithType and waits for the
 * state it reports. The reissue tests first open a guest session and then issue RETRY_API logins
 * on top of it. They check the result through the server's token-to-user map.
 */
package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.AuthType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The game's Java calls on Joyple that have no plugin call: the token reissue and the client error report.
 */
@RunWith(RobolectricTestRunner.class)
public class JoypleTest extends ServerTest {
    private Activity activity;

    /**
     * Runs before every test, so each one starts a fresh game against the server.
     */
    @Before
    public void startGame() throws Exception {
        activity = TestHost.startGame(server);
        Joyple.getInstance().setIgnoreEURA(true);
    }

    private JoypleSession.State login(AuthType type) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // An exception is stored in place of the state, so the cast below fails on it instead of
        // returning a state.
        Joyple.getInstance().loginWithType(activity, type, (session, state, exception) -> result.set(exception == null ? state : exception));
        return (JoypleSession.State) TestHost.await(result);
    }

    @Test
    public void tokenReissueReplacesTheSessionsTokens() throws Exception {
        assertEquals(JoypleSession.State.OPEN, login(AuthType.GUEST));
        // The server maps each token to its user key. This lets the test check that the new token
        // still names the same user.
        String userKey = server.accounts.userKey(Joyple.getInstance().getAccessToken());
        String before = Joyple.getInstance().getAccessToken();

        assertEquals(JoypleSession.State.TOKEN_REISSUED, login(AuthType.RETRY_API));
        // The old token must no longer resolve to any user on the server.
        assertNull(server.accounts.userKey(before));
        assertEquals(userKey, server.accounts.userKey(Joyple.getInstance().getAccessToken()));
    }

    /** Two reissues started together each answer their own caller. */
    @Test
    public void overlappingTokenReissuesEachAnswerTheirOwnCaller() throws Exception {
        assertEquals(JoypleSession.State.OPEN, login(AuthType.GUEST));
        AtomicReference<Object> first = new AtomicReference<>();
        AtomicReference<Object> second = new AtomicReference<>();
        // Both reissues are started before either one answers. Awaiting both checks that each
        // callback receives a state and neither is lost to the other.
        Joyple.getInstance().loginWithType(activity, AuthType.RETRY_API, (session, state, exception) -> first.set(state));
        Joyple.getInstance().loginWithType(activity, AuthType.RETRY_API, (session, state, exception) -> second.set(state));
        TestHost.await(second);
        TestHost.await(first);
    }

    @Test
    public void clientErrorReportReachesTheServer() throws Exception {
        Joyple.getInstance().sendClientErrorToServer("{\"store\":\"google\",\"code\":-3}");
        // The call returns before the report arrives, so the test polls the server's list until
        // its first entry appears.
        JSONObject sent = TestHost.waitFor("no client error", () -> server.accounts.clientErrors().isEmpty() ? null : server.accounts.clientErrors().get(0));
        // Both sides are normalised through JSONObject.toString, so differences in spacing do not
        // matter.
        assertEquals(new JSONObject("{\"store\":\"google\",\"code\":-3}").toString(), sent.toString());
    }
}
