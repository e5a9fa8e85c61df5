/*
 * Drives JoypleMainActivity as a user would, against the test server: login, sign-up, password
 * recovery, account settings, linking, guest linking and the slide menu. Each flow is opened by an
 * AuthPlugin call and checked through the reply the engine receives. openLogin and openOn build
 * the screen from the intent its starter recorded. type and tap act on views by id name and then
 * run pending main-thread work. end sends the finished screen's result to its starter and reads
 * the reply. The answer helper handles third-party screens: it builds the started activity, lets a
 * lambda act on it and returns its result. The host, started and screen fields hold the current
 * screen, so openOn must run before any helper that reads them.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.ui.fragment.JoypleChangePasswordFragment;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleProxyActivity;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.galvano.platform.ue4.plugin.AuthPlugin;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The account screens of JoypleMainActivity, each opened from the engine's call and driven as a user would: typing
 * into fields, tapping buttons, pressing back. A screen's result goes back to the activity that started it, as
 * Android does; the settings and guest-link screens are started on the game's activity, so their results reach the
 * SDK only through the host's forwarding (the GameActivity stand-in's onActivityResult).
 */
@RunWith(RobolectricTestRunner.class)
public class JoypleMainActivityTest extends ServerTest {
    private final AuthPlugin auth = new AuthPlugin();
    private GameActivity game;
    /**
     * The activity that started the current screen. end delivers the result to this activity, so
     * it must be the one the screen was opened from.
     */
    private Activity host;
    /**
     * The intent the screen was built from. It is passed back with the result so the starter can
     * match it to its request.
     */
    private Intent started;
    private JoypleMainActivity screen;
    /**
     * The callback id of the last ShowProfileByUI call made in openSettings. Tests that finish the
     * settings screen read the reply under this id.
     */
    private String profileCall;
    /**
     * Counts openSettings calls so that each call gets its own callback ids. For example, the
     * second call uses kakao-2 and profile-2.
     */
    private int opened;

    @Before
    public void startGame() throws Exception {
        game = TestHost.startGame(server);
        auth.SetIgnoreEULA(true);
        AccessToken.setCurrentAccessToken(null); // the device's Facebook app starts signed out
    }

    // ---- The user's hands ----

    private static void until(BooleanSupplier done) {
        TestHost.until("timed out", done);
    }

    private static String loc(String key) {
        return LanguageDataAdapter.getInstance().getLocalizeString(key);
    }

    private View view(String id) {
        // When the view is missing, the test fails with the id name as its message rather than
        // with a later NullPointerException.
        View view = screen.findViewById(JR.id(id));
        assertNotNull(id, view);
        return view;
    }

    private void type(String id, String text) {
        ((TextView) view(id)).setText(text);
        // Runs pending main-thread work, so the screen has reacted to the new text before the next
        // step.
        TestHost.idle();
    }

    private void tap(String id) {
        // performClick would also fire on a hidden view, so the tap first checks that a user could
        // see the view.
        assertTrue(id + " is not shown", view(id).isShown());
        view(id).performClick();
        TestHost.idle();
    }

    private String text(String id) {
        // Idles first, so text set by pending work is what gets read.
        TestHost.idle();
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits until the error text is shown and returns it. */
    private String error(String id) throws Exception {
        // Some errors appear only after a server answer, so this waits instead of reading at once.
        until(() -> view(id).isShown());
        return text(id);
    }

    /** The SDK dialog that opened last: returns its text after the user has pressed its button. */
    private String answerDialog(String button) throws Exception {
        // Requiring the button id keeps a dialog of another layout from matching while the
        // expected one has not opened yet.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(JR.id(button)) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(JR.id("joyple_dialog_main_content_txt"))).getText().toString();
        dialog.findViewById(JR.id(button)).performClick();
        TestHost.idle();
        return text;
    }

    /**
     * The intent of the screen of that class that the activity started last; it is taken off both of Robolectric's
     * lists of started activities, which keep every start, for a result or not.
     */
    private static Intent startedOn(Activity activity, Class<?> screenClass) throws Exception {
        until(() -> {
            // Peeks without removing, so the polling does not use up the entry.
            ShadowActivity.IntentForResult last = shadowOf(activity).peekNextStartedActivityForResult();
            return last != null && last.intent.getComponent() != null
                    && screenClass.getName().equals(last.intent.getComponent().getClassName());
        });
        shadowOf(activity).getNextStartedActivity();
        // The for-result entry supplies the intent that the result must later be sent back with.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Android's part for a screen that the activity started for a result: the user acts on it, its result comes back. */
    private static <T extends Activity> void answer(Activity activity, Class<T> screenClass, Consumer<T> user) throws Exception {
        Intent intent = startedOn(activity, screenClass);
        // Robolectric's setup runs create, start and resume, so the screen is laid out before the
        // user acts on it.
        T other = Robolectric.buildActivity(screenClass, intent).setup().get();
        user.accept(other);
        // The user's actions must have finished the screen, or there would be no result to return.
        assertTrue(other.isFinishing());
        // receiveResult matches the request by this intent and calls the starter's
        // onActivityResult with the screen's code and data.
        shadowOf(activity).receiveResult(intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        TestHost.idle();
    }

    private static void chooseGoogleAccount(Activity activity) throws Exception {
        // Presses android.R.id.button1 on the sign-in screen.
        answer(activity, SignInHubActivity.class, signIn -> signIn.findViewById(android.R.id.button1).performClick());
    }

    private static void answerFacebook(Activity activity) throws Exception {
        // The user does nothing here: answer still requires the Facebook screen to be finishing
        // once it has been set up.
        answer(activity, FacebookActivity.class, facebook -> { });
    }

    /** The Apple page in the SDK's web view: the user signs in with the Apple ID, and the view catches the end. */
    private static void answerApple(Activity activity, String appleId) throws Exception {
        answer(activity, JoypleWebViewActivity.class, page -> {
            WebView view = page.findViewById(JR.id("joyple_webview_wv"));
            try {
                // Posts the sign-in form straight to the page's URL instead of rendering the page.
                HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
                // Redirects are not followed, so the Location header keeps the URL the page ends
                // on, which is then handed to the view's client.
                form.setInstanceFollowRedirects(false);
                form.setDoOutput(true);
                form.getOutputStream().write(("apple_id=" + URLEncoder.encode(appleId, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                // The client must take over loading of that URL, and doing so must leave the page
                // finishing.
                assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, form.getHeaderField("Location")));
            } catch (Exception e) {
                // The exception is wrapped because a Consumer cannot throw checked exceptions.
                throw new AssertionError(e);
            }
        });
    }

    /** The main screen that the activity started for a result, created from its intent. */
    private void openOn(Activity activity) throws Exception {
        host = activity;
        started = startedOn(activity, JoypleMainActivity.class);
        screen = Robolectric.buildActivity(JoypleMainActivity.class, started).setup().get();
        TestHost.idle();
    }

    /** The login screen, which the SDK starts through its proxy activity. */
    private void openLogin(int uiType, String callbackId) throws Exception {
        auth.LoginByUI(uiType, callbackId);
        // LoginByUI starts the proxy activity on the game. Once built, the proxy starts the main
        // screen for a result, and openOn opens that screen.
        openOn(Robolectric.buildActivity(JoypleProxyActivity.class, startedOn(game, JoypleProxyActivity.class)).setup().get());
    }

    /** Once the screen has finished, its result goes to the activity that started it; returns the engine's reply. */
    private JSONObject end(String callbackId) throws Exception {
        until(screen::isFinishing);
        // The test delivers the result to the starter itself, and the starter then answers the
        // engine under the callback id.
        shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return TestHost.reply(callbackId);
    }

    private static int code(JSONObject reply) throws Exception {
        // A successful reply carries code 1, and any other reply carries its failure in errorCode,
        // so one int covers both. For example, a cancelled login gives -501.
        return reply.getInt("code") == 1 ? 1 : reply.getInt("errorCode");
    }

    private static String state(JSONObject reply) throws Exception {
        // The settings screen reports how it ended in profile_ui_state, for example CLOSED or
        // WITHDRAW.
        return reply.getJSONObject("responseData").getString("profile_ui_state");
    }

    /** A logged-in player of the test's own, and the account settings opened from the engine's call. */
    private String openSettings(String player) throws Exception {
        int call = ++opened;
        // Each player id names its own Kakao account, so the settings open on a user that only
        // this test uses.
        auth.LoginWithKakao("kakao-token", player, "kakao-" + call);
        assertEquals(1, code(TestHost.reply("kakao-" + call)));
        profileCall = "profile-" + call;
        auth.ShowProfileByUI(profileCall);
        openOn(game);
        assertEquals(loc("ui_account_settings_title"), text("joyple_main_title_text"));
        // Returned so the caller can look this user up on the server.
        return Profile.getLoginUserKey();
    }

    // ---- Login screen ----

    @Test
    public void emailLoginShowsTheEmptyPasswordErrorThenLogsIn() throws Exception {
        // The account exists before the screen opens, so only the empty password stops the first
        // attempt.
        server.accounts.addEmailAccount("lena@example.com", "secret1");
        openLogin(1, "login");
        assertEquals(loc("ui_login_title"), text("joyple_main_title_text"));
        tap("joyple_login_email_btn");
        type("joyple_email_account_edit", "lena@example.com");
        tap("joyple_email_login_try_btn");
        assertEquals(loc("errorui_common_emptypw_label_title"), error("joyple_email_password_error_text"));

        type("joyple_email_password_edit", "secret1");
        tap("joyple_email_login_try_btn");
        assertEquals(1, code(end("login")));
        // The server's record for the logged-in user confirms that the email account was the one
        // used.
        assertEquals("lena@example.com", server.accounts.account(Profile.getLoginUserKey()).getJSONObject("user_info").getString("email"));
    }

    @Test
    public void googleFacebookAndAppleButtonsLogInThroughTheirScreens() throws Exception {
        openLogin(1, "google");
        tap("joyple_login_google_btn");
        // The provider screens are started on the main screen, so their results go back to it and
        // not to the game.
        chooseGoogleAccount(screen);
        assertEquals(1, code(end("google")));
        // The three logins are expected to report auth types 5, 4 and 31 in turn.
        assertEquals(5, auth.GetCurrentAuthType());

        openLogin(1, "facebook");
        tap("joyple_login_facebook_btn");
        answerFacebook(screen);
        assertEquals(1, code(end("facebook")));
        assertEquals(4, auth.GetCurrentAuthType());

        openLogin(1, "apple");
        tap("joyple_login_apple_btn");
        answerApple(screen, "abe@example.com");
        assertEquals(1, code(end("apple")));
        assertEquals(31, auth.GetCurrentAuthType());
    }

    @Test
    public void registerTakesThePolicyChoiceThenSignsUp() throws Exception {
        // Overrides the setup value, so the agreement view appears before the sign-up form.
        auth.SetIgnoreEULA(false);
        openLogin(1, "join");
        tap("joyple_login_email_btn");
        tap("joyple_email_register_btn");
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The agreement view is the last child added to the content, so its agree button is looked
        // up there.
        content.getChildAt(content.getChildCount() - 1).findViewById(JR.id("galvano_agreement_agree_btn")).performClick();
        assertEquals(loc("ui_register_title"), text("joyple_main_title_text"));

        type("joyple_register_email_edit", "rita@example.com");
        type("joyple_register_password_edit", "secret1");
        type("joyple_register_confirm_password_edit", "secret2");
        tap("joyple_register_try_btn");
        // A confirmation that differs from the password must be caught before the sign-up goes
        // ahead.
        assertEquals(loc("errorui_login_differpw_label_title"), error("joyple_register_confirm_password_error_text"));

        type("joyple_register_confirm_password_edit", "secret1");
        tap("joyple_register_try_btn");
        assertEquals(1, code(end("join")));
        assertEquals("rita@example.com", server.accounts.account(Profile.getLoginUserKey()).getJSONObject("user_info").getString("email"));
    }

    @Test
    public void findPasswordSendsTheAddressThenShowsTheSentPage() throws Exception {
        server.accounts.addEmailAccount("finn@example.com", "secret1");
        openLogin(1, "login");
        tap("joyple_login_email_btn");
        tap("joyple_email_forgot_password_btn");
        assertEquals(loc("ui_finding_password"), text("joyple_main_title_text"));
        type("joyple_find_password_email_edit", "nobody@example.com");
        tap("joyple_find_password_next_btn");
        // An address with no account gets the not-exist error.
        assertEquals(loc("errorui_findpw_notexist_label_title"), error("joyple_find_password_email_error_text"));

        type("joyple_find_password_email_edit", "finn@example.com");
        tap("joyple_find_password_next_btn");
        until(() -> view("joyple_find_send_finish").isShown());
        assertEquals(loc("ui_forgot_passsword_temporary_password_sent"), text("joyple_find_send_finish_text"));
        // The server sends a temporary password to the account's address.
        assertTrue(server.accounts.mails("finn@example.com").get(0).startsWith("temporary password"));

        // Tapping the same button again leads back to the login screen with its email button.
        tap("joyple_find_password_next_btn");
        assertEquals(loc("ui_login_title"), text("joyple_main_title_text"));
        assertTrue(view("joyple_login_email_btn").isShown());
    }

    @Test
    public void closeAndBackCancelTheLogin() throws Exception {
        openLogin(1, "close");
        tap("joyple_main_close_btn");
        // Closing the screen ends the login with -501.
        assertEquals(-501, code(end("close")));

        // uiType 2 opens the same screen under the switch-account title. The first back press pops
        // the register page, and only the second cancels with -501.
        openLogin(2, "back");
        assertEquals(loc("ui_switch_account_title"), text("joyple_main_title_text"));
        tap("joyple_login_email_btn");
        tap("joyple_email_register_btn");
        assertEquals(loc("ui_register_title"), text("joyple_main_title_text"));
        screen.onBackPressed();
        assertEquals(loc("ui_switch_account_title"), text("joyple_main_title_text"));
        screen.onBackPressed();
        assertEquals(-501, code(end("back")));
    }

    // ---- Account settings ----

    /** Other tests may have joined the device's Google and Facebook accounts to theirs: those accounts are deleted. */
    private void freeDeviceSnsAccounts() throws Exception {
        auth.Login(5, "google-holder");
        chooseGoogleAccount(game);
        assertEquals(1, code(TestHost.reply("google-holder")));
        // Withdraw acts on the session that has just logged in, so each device account's current
        // holder is removed.
        auth.Withdraw("google-free");
        assertEquals(1, code(TestHost.reply("google-free")));
        auth.Login(4, "facebook-holder");
        answerFacebook(game);
        assertEquals(1, code(TestHost.reply("facebook-holder")));
        auth.Withdraw("facebook-free");
        assertEquals(1, code(TestHost.reply("facebook-free")));
    }

    @Test
    public void settingsCopyTheKeyAndLinkGoogleFacebookAndApple() throws Exception {
        // Runs first, so the device's Google and Facebook accounts link to this player instead of
        // turning out to be duplicates.
        freeDeviceSnsAccounts();
        String userKey = openSettings("kakao-settings");
        assertEquals(userKey, text("joyple_account_setting_userkey"));
        tap("joyple_account_setting_userkey_copy_btn");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(userKey, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("COPYED", ShadowToast.getTextOfLatestToast());

        tap("joyple_account_add_google_btn");
        chooseGoogleAccount(screen);
        // After each link, the test waits until the server has answered and the connected layout
        // has replaced the add layout.
        until(() -> view("joyple_account_connect_google_layout").isShown());
        tap("joyple_account_add_facebook_btn");
        answerFacebook(screen);
        until(() -> view("joyple_account_connect_facebook_layout").isShown());
        tap("joyple_account_add_apple_btn");
        answerApple(screen, "sue@example.com");
        until(() -> view("joyple_account_connect_apple_layout").isShown());
        assertFalse(view("joyple_account_add_google_layout").isShown());
        // The Apple link appears on the server as a sign_in_with_apple service.
        assertTrue(server.accounts.account(userKey).getJSONArray("services").toString().contains("sign_in_with_apple"));

    }

    @Test
    public void duplicateLinkOffersTheAccountChoiceOrEndsInTheError() throws Exception {
        // The device's Google account is joined to a separate user first, so linking it from a
        // second player is a duplicate.
        auth.Login(5, "holder");
        chooseGoogleAccount(game);
        assertEquals(1, code(TestHost.reply("holder")));
        String holder = Profile.getLoginUserKey();

        openSettings("kakao-duplicate");
        tap("joyple_account_add_google_btn");
        chooseGoogleAccount(screen);
        // The dialog's first line is the duplication guide. Confirming it finishes the screen with
        // the DUPLICATE_ACCOUNT state.
        assertEquals(loc("alert_duplication_account_guide_label_text"), answerDialog("joyple_dialog_confirm_2_btn").split("\n")[0]);
        JSONObject reply = end(profileCall);
        assertEquals("DUPLICATE_ACCOUNT", state(reply));
        // profile_ui_data is a JSON string that names the user holding the Google account, here
        // the first user.
        assertEquals(holder, new JSONObject(reply.getJSONObject("responseData").getString("profile_ui_data")).getString("userkey"));

        // With sdk_ui_account_link_flag set to 0 in the key info, the same duplicate link is
        // expected to end in -121 without the account choice.
        server.keyInfo(TestHost.SECRET).put("sdk_ui_account_link_flag", 0);
        try {
            // Starts the game again after the key info has changed, then opens the settings under
            // the "error" callback.
            startGame();
            auth.ShowProfileByUI("error");
            openOn(game);
            tap("joyple_account_add_google_btn");
            chooseGoogleAccount(screen);
            assertEquals(-121, code(end("error")));
        } finally {
            // Restored in finally because other tests use the same server key info.
            server.keyInfo(TestHost.SECRET).put("sdk_ui_account_link_flag", 1);
        }
    }

    @Test
    public void addEmailChecksTheAddressThenLinksIt() throws Exception {
        String userKey = openSettings("kakao-enroll");
        tap("joyple_account_add_email_btn");
        assertEquals(loc("ui_register_title"), text("joyple_main_title_text"));
        type("joyple_register_email_edit", "ella@");
        type("joyple_register_password_edit", "secret1");
        type("joyple_register_confirm_password_edit", "secret1");
        tap("joyple_register_try_btn");
        // "ella@" has no domain, so the register page refuses it with the invalid-email error.
        assertEquals(loc("errorui_common_invalidemail_label_title"), error("joyple_register_email_error_text"));

        type("joyple_register_email_edit", "ella@example.com");
        tap("joyple_register_try_btn");
        // On success the screen returns to settings. The email layout may not exist yet, so the
        // test checks that it is present before reading it.
        until(() -> screen.findViewById(JR.id("joyple_account_connect_email_layout")) != null && view("joyple_account_connect_email_layout").isShown());
        assertEquals("ella@example.com", text("joyple_account_connect_email_account"));
        assertEquals(loc("ui_account_settings_title"), text("joyple_main_title_text"));
        assertEquals("ella@example.com", server.accounts.account(userKey).getJSONObject("user_info").getString("email"));
    }

    @Test
    public void changePasswordChecksTheOldOneThenSetsTheNewOne() throws Exception {
        server.accounts.addEmailAccount("paul@example.com", "secret1");
        auth.LoginWithEmail("paul@example.com", "secret1", "login");
        assertEquals(1, code(TestHost.reply("login")));
        auth.ShowProfileByUI("profile");
        openOn(game);
        // An account logged in with email shows a change-password link in settings.
        tap("joyple_account_connect_email_change_pwd");
        assertEquals(loc("ui_email_change_password"), text("joyple_main_title_text"));
        assertEquals("paul@example.com", text("joyple_change_email_n_pwd_edit"));
        type("joyple_change_password_edit", "secret1");
        // The first step checks the current password. The same fields are then used again for the
        // new password and its confirmation.
        tap("joyple_change_password_next_try_btn");

        until(() -> text("joyple_change_email_n_pwd_text").equals(loc("ui_email_new_password")));
        type("joyple_change_email_n_pwd_edit", "secret2");
        type("joyple_change_password_edit", "secret3");
        tap("joyple_change_password_next_try_btn");
        // The new password and its confirmation differ, so the mismatch error is shown.
        assertEquals(loc("errorui_login_differpw_label_title"), error("joyple_change_password_error_text"));
        type("joyple_change_password_edit", "secret2");
        tap("joyple_change_password_next_try_btn");

        // The test waits for the user key view to know that the settings page is back.
        until(() -> screen.findViewById(JR.id("joyple_account_setting_userkey")) != null);
        assertEquals(loc("ui_account_settings_title"), text("joyple_main_title_text"));
        // A login with the new password shows that the server accepted the change.
        auth.LoginWithEmail("paul@example.com", "secret2", "again");
        assertEquals(1, code(TestHost.reply("again")));
        // Opened without arguments, the screen asks for the current password of the profile's email account.
        screen.fragmentSwitch(new JoypleChangePasswordFragment());
        assertEquals("paul@example.com", text("joyple_change_email_n_pwd_edit"));
    }

    // ---- Guest link ----

    @Test
    public void guestLinkShowsTheGuestLayoutAndItsLinkEndsInLogin() throws Exception {
        auth.Login(5, "holder");
        chooseGoogleAccount(game);
        assertEquals(1, code(TestHost.reply("holder")));
        auth.Login(1, "guest");
        assertEquals(1, code(TestHost.reply("guest")));
        String guest = Profile.getLoginUserKey();
        // The guest link screen opens on the game activity, with the link title, add buttons but
        // no connected layout, and no delete item in the menu.
        auth.LinkWithGuestByUI("link");
        openOn(game);
        assertEquals(loc("ui_link_account_title"), text("joyple_main_title_text"));
        assertFalse(view("joyple_account_setting_connect_layout").isShown());
        assertTrue(view("joyple_account_add_email_layout").isShown());
        tap("joyple_menu_btn");
        assertFalse(view("joyple_menu_delete_btn").isShown());

        tap("joyple_account_add_google_btn");
        chooseGoogleAccount(screen);
        // The device Google account belongs to the holder, so this link is refused with a
        // one-button dialog and the screen stays open.
        assertEquals(loc("errorui_account_connected_label_title"), answerDialog("joyple_dialog_confirm_1_btn"));

        tap("joyple_account_add_facebook_btn");
        answerFacebook(screen);
        // A successful Facebook link ends the screen with code 1. The guest's account then lists
        // Facebook, and the user is no longer a guest.
        assertEquals(1, code(end("link")));
        assertTrue(server.accounts.account(guest).getJSONArray("services").toString().contains("facebook"));
        assertFalse(auth.IsGuestUser());
    }

    // ---- Slide menu ----

    @Test
    public void deleteAccountFromTheMenuWithdrawsTheAccount() throws Exception {
        String userKey = openSettings("kakao-delete");
        tap("joyple_menu_btn");
        assertEquals(loc("ui_see_more_delete_platform_account"), text("joyple_menu_delete_text"));
        tap("joyple_menu_delete_btn");
        // The delete item switches the page to the delete screen, which shows the user's key.
        assertEquals(loc("ui_see_more_delete_platform_account"), text("joyple_main_title_text"));
        assertEquals(userKey, text("joyple_delete_account_userkey_text"));

        String withdraw = "/account" + JoypleAccountAPI.WITHDRAW_URI;
        server.setDown(withdraw, true);
        try {
            tap("joyple_delete_account_delete_btn");
            // With the withdraw endpoint down, tapping delete shows the server-status dialog.
            assertEquals(loc("joyple_alert_server_status"), answerDialog("joyple_dialog_confirm_1_btn"));
        } finally {
            server.setDown(withdraw, false);
        }
        // A failed request ends the session (AuthClient.handleException): the player closes, logs in and tries again.
        tap("joyple_main_close_btn");
        // Closed after the failure, the settings screen reports CLOSED under this call's id.
        assertEquals("CLOSED", state(end(profileCall)));

        // The same player id logs the same Kakao account back in, so the key read earlier still
        // names this user.
        openSettings("kakao-delete");
        tap("joyple_menu_btn");
        tap("joyple_menu_delete_btn");
        tap("joyple_delete_account_delete_btn");
        assertEquals("WITHDRAW", state(end(profileCall)));
        // The server keeps the record and sets its state to withdrawn.
        assertEquals("withdrawn", server.accounts.account(userKey).getString("state"));
    }

    @Test
    public void menuOpensGamesCommunityHelpAndTerms() throws Exception {
        // The server returns these addresses for this game, so the menu's pages can be checked by
        // URL.
        server.sys.setCommunityUrl(TestHost.GAME_CODE, "https://community.example/77");
        server.sys.setPolicyPage(TestHost.GAME_CODE, "en", new JSONObject().put("url2", "https://terms.example/77"));
        openSettings("kakao-menu");
        ViewGroup base = (ViewGroup) view("joyple_main_base");
        View menu = base.getChildAt(base.getChildCount() - 1); // the frame that setMenu adds, left of x = 0
        // A positive width with a right edge of 0 means the menu frame has its size but sits
        // wholly off screen.
        assertTrue(menu.getWidth() > 0);
        assertEquals(0, menu.getRight());
        tap("joyple_menu_btn");
        tap("joyple_menu_game_btn");
        // The game, community and help pages are only checked through the intents that started
        // them, not opened.
        assertEquals("http://games.example/?platform=Y&lang=en", startedOn(screen, JoypleWebViewActivity.class).getStringExtra("joyple_webview_url"));
        tap("joyple_menu_community_btn");
        assertEquals("https://community.example/77", startedOn(screen, JoypleWebViewActivity.class).getStringExtra("joyple_webview_url"));
        tap("joyple_menu_help_btn");
        assertEquals(TestHost.SECRET, startedOn(screen, JoypleCustomerServiceActivity.class).getStringExtra("client_secret"));
        tap("joyple_menu_clauses_btn");
        // The terms page is opened and then closed, and closing it must not finish the settings
        // screen.
        answer(screen, JoypleWebViewActivity.class, page -> {
            assertEquals("https://terms.example/77", shadowOf((WebView) page.findViewById(JR.id("joyple_webview_wv"))).getLastLoadedUrl());
            page.findViewById(JR.id("joyple_webview_close_btn")).performClick();
        });
        assertFalse(screen.isFinishing());
    }
}
