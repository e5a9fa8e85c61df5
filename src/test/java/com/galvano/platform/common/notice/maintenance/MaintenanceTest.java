/*
 * Drives the SDK's maintenance check against the test server. Each test puts a maintenance entry
 * for the game on server.sys and starts the game through TestHost. It then asks for the
 * maintenance info, shows it in the SDK's dialog, or logs in through AuthPlugin and reads the
 * engine's reply by callback id. The entry's second argument is a platform code and the third a
 * flag; the fourth is a comma-separated bypass list of user keys, and the JSON holds the notice.
 * Tests that log in clear the entry in a finally block, so a failed assertion cannot leave the
 * game under maintenance.
 */
package com.galvano.platform.common.notice.maintenance;

import static com.galvano.platform.TestHost.GAME_CODE;
import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.ue4.plugin.AuthPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The game asks whether it is under maintenance, and shows the server's notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest extends ServerTest {
    /**
     * Turns the callback call into a blocking one: the listener stores its result in the
     * AtomicReference, and TestHost.await hands that result back, so the assertions after it see
     * the finished request.
     */
    private static JoypleResult<MaintenanceInfo> request(Activity activity) throws Exception {
        AtomicReference<JoypleResult<MaintenanceInfo>> result = new AtomicReference<>();
        Joyple.Common.RequestMaintenanceInfo(activity, result::set);
        return await(result);
    }

    @Test
    public void maintenanceIsAnsweredAndShownWithItsTitleAndContent() throws Exception {
        // Platform code 1 with flag 0 and an empty bypass list puts the game itself under
        // maintenance; the title and content are what both the returned info and the dialog show.
        server.sys.setMaintenance(GAME_CODE, 1, 0, "", new JSONObject().put("title", "Server work").put("content", "Back at noon"));
        Activity activity = TestHost.startGame(server);

        assertEquals("Server work", request(activity).getContent().getTitle());
        // GetMaintenanceInfo is read after the request, because the request is what fills it; with
        // no entry it stays null, as the no-maintenance test checks.
        MaintenanceInfo info = Joyple.Common.GetMaintenanceInfo();
        assertEquals("Back at noon", info.getContent());
        assertTrue(MaintenanceManager.getInstance().isGameMaintenance());
        // Code 1 is what marks Market.GOOGLE as under maintenance; with code 99 in the test below,
        // the same check is false.
        assertTrue(MaintenanceManager.getInstance().isMaintenancedMarket(Market.GOOGLE));

        AtomicReference<JoypleResult<Void>> shown = new AtomicReference<>();
        // The dialog is looked up right after the call, and the listener is awaited only after the
        // confirm click, which closes the dialog and answers success.
        Joyple.Common.ShowMaintenanceInfoByUi(activity, shown::set);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Server work", ((TextView) dialog.findViewById(JR.id("joyple_dialog_title_txt"))).getText().toString());
        assertEquals("Back at noon", ((TextView) dialog.findViewById(JR.id("joyple_dialog_main_content_txt"))).getText().toString());
        dialog.findViewById(JR.id("joyple_dialog_confirm_1_btn")).performClick();
        assertTrue(await(shown).isSuccess());
        assertFalse(dialog.isShowing());
    }

    /** A login under the platform's maintenance: the notice with its times and two buttons, then -517. */
    @Test
    public void loginUnderMaintenanceShowsTheNoticeThenFails() throws Exception {
        // Start and end are epoch seconds one hour apart, so the sub-content line shows a time
        // range joined by " ~ ".
        long now = System.currentTimeMillis() / 1000;
        // Code 0 with flag 1 is the platform's maintenance that the method comment names; this
        // notice also carries a url and its start and end times.
        server.sys.setMaintenance(GAME_CODE, 0, 1, "", new JSONObject().put("title", "Server work").put("content", "Back at noon")
                .put("url", "status.example/work").put("start_date", now).put("end_date", now + 3600));
        Activity activity = TestHost.startGame(server);
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        try {
            auth.Login(1, "login");
            // The lambda returns null until the latest dialog is the SDK's JoypleDialog, so
            // waitFor keeps polling and never picks up some other dialog.
            Dialog dialog = TestHost.waitFor("no notice",
                    () -> ShadowDialog.getLatestDialog() instanceof JoypleDialog ? ShadowDialog.getLatestDialog() : null);
            assertEquals("Server work", ((TextView) dialog.findViewById(JR.id("joyple_dialog_title_txt"))).getText().toString());
            assertTrue(((TextView) dialog.findViewById(JR.id("joyple_dialog_sub_content_txt"))).getText().toString().contains(" ~ "));
            assertEquals("Confirm", ((TextView) dialog.findViewById(JR.id("joyple_dialog_confirm_2_text"))).getText().toString());
            // The notice's link lacks a scheme: the details button opens it over http, and the notice stays.
            dialog.findViewById(JR.id("joyple_dialog_cancel_2_btn")).performClick();
            assertEquals("http://status.example/work", shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(dialog.isShowing());
            // Back dismisses the notice, and only after that is the login's -517 reply read; the
            // dialog is then no longer showing.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(-517, TestHost.reply("login").getInt("errorCode"));
            assertFalse(dialog.isShowing());
        } finally {
            // Cleared even on failure, so the next test does not start under this entry.
            server.sys.clearMaintenance(GAME_CODE);
        }
    }

    /** The bypass list names whole user keys: a listed key that holds the user's key inside it is another user's. */
    @Test
    public void loginUnderMaintenanceLetsThroughOnlyAListedUserKey() throws Exception {
        // addEmailAccount returns the new account's user key, and the bypass lists below are built
        // from it.
        String key = server.accounts.addEmailAccount("mia@example.com", "secret1");
        JSONObject notice = new JSONObject().put("title", "Server work").put("content", "Back at noon");
        // The list holds only "9" followed by the key. That is a different key with the user's key
        // inside it, so a substring match would let this user through where a whole-key match must
        // not.
        server.sys.setMaintenance(GAME_CODE, 1, 0, "9" + key, notice);
        TestHost.startGame(server);
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        try {
            auth.LoginWithEmail("mia@example.com", "secret1", "other-key");
            Dialog dialog = TestHost.waitFor("no notice",
                    () -> ShadowDialog.getLatestDialog() instanceof JoypleDialog ? ShadowDialog.getLatestDialog() : null);
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(-517, TestHost.reply("other-key").getInt("errorCode"));

            // The list now also names the exact key after ", ", so the same account is expected to
            // pass.
            server.sys.setMaintenance(GAME_CODE, 1, 0, "9" + key + ", " + key, notice);
            auth.LoginWithEmail("mia@example.com", "secret1", "listed");
            // No dialog is pressed here: a listed key skips the notice, and the reply carries code
            // 1 directly.
            assertEquals(1, TestHost.reply("listed").getInt("code"));
        } finally {
            server.sys.clearMaintenance(GAME_CODE);
        }
    }

    @Test
    public void noMaintenanceIsSuccessWithoutInfo() throws Exception {
        // Cleared first, so no entry left on the shared server by another test can answer the
        // request.
        server.sys.clearMaintenance(GAME_CODE);
        Activity activity = TestHost.startGame(server);

        // With no entry the request still succeeds, and the absence shows as null content rather
        // than as an error code.
        JoypleResult<MaintenanceInfo> result = request(activity);
        assertTrue(result.isSuccess());
        assertNull(result.getContent());
        assertNull(Joyple.Common.GetMaintenanceInfo());
    }

    @Test
    public void anUnknownPlatformCodeOrFlagLeavesTheGameOpen() throws Exception {
        // Platform code 99 does not map to Google, so even with a notice present the market check
        // below is false.
        server.sys.setMaintenance(GAME_CODE, 99, 0, "", new JSONObject().put("title", "Elsewhere").put("content", "Other store"));
        request(TestHost.startGame(server));

        assertFalse(MaintenanceManager.getInstance().isMaintenancedMarket(Market.GOOGLE));

        // The game started above is reused, and the login reads this new entry. Flag 2 with code 1
        // is not a kind the login acts on, so it answers code 1 without any notice.
        server.sys.setMaintenance(GAME_CODE, 1, 2, "", new JSONObject().put("title", "New kind").put("content", "Not known yet"));
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        try {
            auth.Login(1, "login");
            assertEquals(1, TestHost.reply("login").getInt("code"));
        } finally {
            server.sys.clearMaintenance(GAME_CODE);
        }
    }
}
