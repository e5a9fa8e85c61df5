/*
 * Checks that each profile edit made through Profile changes the account that the test server
 * holds, after an email join-and-login. The edit helper turns every request into one comparable
 * string: it hands the request a receiver and waits until either callback has stored its outcome.
 * The edits run in order on one session, so the last read of the server's user_info must show
 * every edit that succeeded at once. The refused address and the greeting sent to a downed
 * endpoint must leave no trace there. The endpoint is put back up in a finally block, so later
 * tests find it working.
 */
package com.galvano.platform.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.net.JoypleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The game's profile edits on Profile, for a joined email account.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTest {
    /** The event that the edit ends in: its name, or its name and failure code. */
    private static String edit(java.util.function.Consumer<JoypleEventReceiver> request) throws Exception {
        // Either callback stores its outcome here, and TestHost.await returns it to the caller.
        AtomicReference<String> event = new AtomicReference<>();
        request.accept(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject data) {
                event.set(joypleEvent.name());
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorMessage) {
                // A failure appends its code to the name. For example, a refused address gives
                // "EDIT_ACCOUNT_FAILED -115", so one assertion checks both the name and the code.
                event.set(joypleEvent.name() + " " + errorCode);
            }
        });
        return TestHost.await(event);
    }

    @Test
    public void profileEditsChangeTheServersProfile() throws Exception {
        Activity activity = TestHost.startGame(server);
        Joyple.getInstance().setIgnoreEURA(true);
        AtomicReference<Object> login = new AtomicReference<>();
        // On an exception the exception itself is stored instead of the state, so the OPEN
        // assertion below shows what went wrong.
        Joyple.getInstance().loginWithJoin(activity, "pat@example.com", "secret1",
                (session, state, exception) -> login.set(exception == null ? state : exception));
        assertEquals("OPEN", String.valueOf(TestHost.await(login)));
        // Read here so that the server's copy of this account can be looked up at the end.
        String userKey = Profile.getLoginUserKey();

        assertEquals("ADDITIONAL_CHANGE", edit(r -> Profile.requestAdditionalChange(activity, 2, 19990131, r)));
        assertEquals("EDIT_ACCOUNT", edit(r -> Profile.requestEditAccount(activity, "patricia@example.com", r)));
        assertEquals("EDIT_ACCOUNT_FAILED -115", edit(r -> Profile.requestEditAccount(activity, "not-an-email", r)));
        assertEquals("GREETING_CHANGE", edit(r -> Profile.requestGreetingChange(activity, "Hello there", r)));
        // With the greeting endpoint down, the request must fail with -500, and the greeting set
        // just before must still be in place at the final check.
        server.setDown("/account" + JoypleApp.GREETING_CHANGE_URI, true);
        try {
            assertEquals("GREETING_CHANGE_FAILED -500", edit(r -> Profile.requestGreetingChange(activity, "Hi", r)));
        } finally {
            server.setDown("/account" + JoypleApp.GREETING_CHANGE_URI, false);
        }
        assertEquals("NICK_NAME_CHANGE", edit(r -> Profile.requestNicknameChange(activity, "Pat", r)));
        assertEquals("SEND_AUTH_EMAIL", edit(r -> Profile.requestSendAuthEmail(activity, r)));

        // All five fields go into one string, so a single assertion shows which edit did not land:
        // gender 2, birthday 19990131, the changed email, the first greeting and the nickname.
        JSONObject user = server.accounts.account(userKey).getJSONObject("user_info");
        assertEquals("2 19990131 patricia@example.com Hello there Pat", user.getInt("gender") + " " + user.getInt("birthday")
                + " " + user.getString("email") + " " + user.getString("greeting") + " " + user.getString("nickname"));
        // The verification mail goes to the address set by the email edit, not to the address used
        // at join.
        assertTrue(server.accounts.mails("patricia@example.com").contains("verify your email"));
    }
}
