/*
 * Drives the real-name flow that AuthPlugin.ShowChineseRealNameAuthByUI starts on a China build,
 * as the engine would call it. After a login through AuthPlugin, each call first shows the SDK's
 * two-button dialog, which register taps through. It then shows the real-name screen, which
 * TestHost.answerScreen builds on the game activity and hands to the user's actions. Three calls
 * follow in order against one account: one closed without input, one refused and then accepted,
 * and a last one that answers at once because the name is on file. The China flag is global, so
 * the finally block clears it.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.ue4.plugin.AuthPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The real-name screen of a China build, from the engine's call: the SDK's dialog, then the screen on the game's
 * activity, whose result reaches the engine through the game's forwarding of activity results.
 */
@RunWith(RobolectricTestRunner.class)
public class ChineseRealNameActivityTest extends ServerTest {
    private final AuthPlugin auth = new AuthPlugin();

    /**
     * All of the waits in this test go through TestHost.until with one fixed message.
     */
    private static void until(BooleanSupplier done) {
        TestHost.until("timed out", done);
    }

    /**
     * Reads the text of the dialog view that has this id name.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(JR.id(id))).getText().toString();
    }

    /** The SDK's two-button dialog that the call shows once the server has no real name: the user taps "Register". */
    private static void register() {
        // The dialog appears only after the server has answered, so the test waits for a
        // JoypleDialog that is showing, not for just any dialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof JoypleDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Real-name registration", text(dialog, "joyple_dialog_title_txt"));
        assertTrue(text(dialog, "joyple_dialog_main_content_txt").endsWith("register your name and ID number now."));
        assertEquals("Cancel", text(dialog, "joyple_dialog_cancel_2_text"));
        // The confirm button of the two-button layout must be the visible one. Tapping it has to
        // close the dialog before the screen is started.
        assertEquals(View.VISIBLE, dialog.findViewById(JR.id("joyple_dialog_confirm_2_layout")).getVisibility());
        dialog.findViewById(JR.id("joyple_dialog_confirm_2_btn")).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNameAndIdNumberAreCheckedAndAddedAndCloseCancels() throws Exception {
        GameActivity game = TestHost.startGame(server);
        auth.SetIgnoreEULA(true);
        auth.Login(1, "login");
        assertEquals(1, TestHost.reply("login").getInt("code"));
        // Set only after the login has succeeded, and cleared in finally because the flag outlives
        // this test.
        Joyple.Common.SetChinaBuild(true);
        try {
            auth.ShowChineseRealNameAuthByUI("closed");
            register();
            // Closing without input must finish the screen with result code 15016. The engine then
            // receives errorCode -510 under the "closed" callback.
            JoypleChineseRealNameActivity closed = TestHost.answerScreen(game, JoypleChineseRealNameActivity.class,
                    screen -> screen.findViewById(JR.id("joyple_chinese_realname_close_btn")).performClick());
            assertEquals(15016, shadowOf(closed).getResultCode());
            assertEquals(-510, TestHost.reply("closed").getInt("errorCode"));

            auth.ShowChineseRealNameAuthByUI("added");
            register();
            TestHost.answerScreen(game, JoypleChineseRealNameActivity.class, screen -> {
                EditText name = screen.findViewById(JR.id("joyple_chinese_realname_name_edit"));
                EditText idNumber = screen.findViewById(JR.id("joyple_chinese_realname_idnumber_edit"));
                View error = screen.findViewById(JR.id("joyple_chinese_realname_err_text"));
                // A name in Latin letters is dropped as it is typed; "Done" sends the empty name, which is refused.
                name.setText("Li Lei");
                // A valid-looking ID number is filled in, so the name is the only field at fault.
                idNumber.setText("110101199003070011");
                assertEquals("", name.getText().toString());
                // While the name is empty, the disabled button stays shown.
                assertEquals(View.VISIBLE, screen.findViewById(JR.id("joyple_chinese_realname_disable_btn")).getVisibility());
                idNumber.onEditorAction(EditorInfo.IME_ACTION_DONE);
                // The error appears only after the submission has been handled, so the test waits
                // for it.
                until(error::isShown);
                assertEquals("Registration failed. Check your name and ID number.", ((TextView) error).getText().toString());

                // A name in Chinese characters is kept. This hides the disabled button, so confirm
                // can be tapped.
                name.setText("李雷");
                assertEquals(View.GONE, screen.findViewById(JR.id("joyple_chinese_realname_disable_btn")).getVisibility());
                screen.findViewById(JR.id("joyple_chinese_realname_confirm_btn")).performClick();
                // The loading indicator must be up while the request runs and gone once the screen
                // finishes with 15015.
                assertTrue(JoypleLoadingManager.getInstance().isLoading(screen));
                until(screen::isFinishing);
                assertFalse(JoypleLoadingManager.getInstance().isLoading(screen));
                assertEquals(15015, shadowOf(screen).getResultCode());
            });
            // The engine receives code 1 once answerScreen has forwarded the screen's result.
            // TestHost.idle then runs pending main-thread work so the success toast has been
            // shown.
            assertEquals(1, TestHost.reply("added").getInt("code"));
            TestHost.idle();
            assertEquals("Real-name registration complete.", ShadowToast.getTextOfLatestToast());

            // The account is now registered, so this call shows no dialog and replies with exists
            // set to 1.
            auth.ShowChineseRealNameAuthByUI("exists");
            JSONObject exists = TestHost.reply("exists").getJSONObject("responseData");
            assertEquals(1, exists.getInt("exists"));
        } finally {
            Joyple.Common.SetChinaBuild(false);
        }
    }
}
