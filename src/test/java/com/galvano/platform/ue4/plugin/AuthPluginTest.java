/*
 * Calls AuthPlugin as the engine does and reads each answer from TestHost.reply by the callback id
 * passed in; code turns a reply into 1 on success or its errorCode. startGame runs before each
 * test, starting the game on the test server and skipping the EULA step. Screens the SDK starts
 * for a result are awaited with awaitScreen and run by TestHost.answerScreen with the user's
 * action. Dialogs are pressed by view id through press, which remembers the last pressed dialog so
 * the next press waits for a new one. The server's accounts record is read directly to check
 * services, states, sessions, mails and uploads.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookServerStandIn;
import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.common.JR;
import com.galvano.platform.account.ui.JoypleCustomerServiceActivity;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * The engine's account calls on AuthPlugin, each answered with what the server stand-in computed. Screens that
 * the SDK starts (sign-in, web view, picker, customer service) are run and answered as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest extends ServerTest {
    /**
     * The profile endpoint's path on the test server, passed to setDown to make that request fail.
     */
    private static final String PROFILE = "/account" + JoypleAccountAPI.PROFILE_URI;
    private final AuthPlugin auth = new AuthPlugin();
    private GameActivity activity;
    /**
     * The dialog that press last clicked in; press skips it, so two presses in a row cannot land
     * on the same dialog.
     */
    private Dialog pressed;

    @Before
    public void startGame() throws Exception {
        activity = TestHost.startGame(server);
        // No agreement screen stands between a login call and its reply.
        auth.SetIgnoreEULA(true);
    }

    private int code(String callbackId) throws Exception {
        JSONObject reply = TestHost.reply(callbackId);
        // A reply has code 1 on success; otherwise its errorCode is returned, for example -101 for
        // a wrong password.
        return reply.getInt("code") == 1 ? 1 : reply.getInt("errorCode");
    }

    /** An account of the test's own: a Kakao login with the game's Kakao id; returns its user key. */
    private String kakaoLogin(String playerId) throws Exception {
        // The player id serves as both the Kakao id and the callback id, so each test's Kakao
        // account is its own, apart from every other test's.
        auth.LoginWithKakao("kakao-token", playerId, playerId);
        assertEquals(1, code(playerId));
        return Profile.getLoginUserKey();
    }

    private String services(String userKey) throws Exception {
        StringBuilder types = new StringBuilder();
        // Joins the service_type of every linked service in the server's order with single spaces,
        // for example "joyple kakao" after an email register.
        JSONArray services = server.accounts.account(userKey).getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            types.append(services.getJSONObject(i).getString("service_type")).append(' ');
        }
        return types.toString().trim();
    }

    /** Waits until the SDK has started a screen on the game's activity. */
    private Intent awaitScreen() throws Exception {
        // peek leaves the Intent in place, so answerScreen can still take it.
        return TestHost.waitFor("no screen was started", () -> shadowOf(activity).peekNextStartedActivityForResult()).intent;
    }

    /** The Google sign-in screen that the SDK started: the user picks the device's account. */
    private void answerGoogle() throws Exception {
        awaitScreen();
        // button1 on the sign-in screen picks the device's account.
        TestHost.answerScreen(activity, SignInHubActivity.class, screen -> screen.findViewById(android.R.id.button1).performClick());
    }

    /** The Facebook login screen that the SDK started: it logs in the device's user at once. */
    private void answerFacebook() throws Exception {
        awaitScreen();
        TestHost.answerScreen(activity, FacebookActivity.class, screen -> { });
    }

    /** The Apple page, as the user fills it in: the Apple ID sent; returns the address the page sends the view to. */
    private static String applePage(String pageUrl, String appleId) {
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(pageUrl).openConnection();
            // Redirects are not followed, so the 302 and its Location header, which the view is
            // sent to next, can be read.
            page.setInstanceFollowRedirects(false);
            page.setDoOutput(true);
            // The form body is written before getResponseCode, which is what sends the request.
            page.getOutputStream().write(("apple_id=" + URLEncoder.encode(appleId, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            assertEquals(302, page.getResponseCode());
            return page.getHeaderField("Location");
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so callers need not declare it.
            throw new AssertionError(e);
        }
    }

    /** The Apple web view that the SDK started: its page signs in with the Apple ID, and the view catches the end. */
    private void answerApple(String appleId) throws Exception {
        awaitScreen();
        TestHost.answerScreen(activity, JoypleWebViewActivity.class, screen -> {
            WebView view = screen.findViewById(JR.id("joyple_webview_wv"));
            String next = applePage(shadowOf(view).getLastLoadedUrl(), appleId);
            // true from the view's client means it took the page's redirect as the end of the
            // Apple sign-in instead of loading it.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next));
        });
    }

    /** Presses a button of the SDK's next dialog. */
    private void press(String button) throws Exception {
        View view = TestHost.waitFor("no dialog with " + button, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No dialog, the dialog already pressed, or a button not shown gives null, so waitFor
            // keeps polling for the SDK's next dialog.
            View shown = dialog == null || dialog == pressed ? null : dialog.findViewById(JR.id(button));
            return shown != null && shown.isShown() ? shown : null;
        });
        // Recorded before the click, since the click may close this dialog and open the next.
        pressed = ShadowDialog.getLatestDialog();
        view.performClick();
    }

    private String facebookToken(String appId) throws Exception {
        // Asks FacebookServerStandIn for a login token for the given app id with the email
        // permission; each test uses its own app id.
        return FacebookServerStandIn.getInstance(activity).login(appId, Collections.singletonList("email")).getString("token");
    }

    @Test
    public void guestLoginOpensTheSessionWithTheServersTokensAndProfile() throws Exception {
        auth.Login(1, "guest");
        assertEquals(1, code("guest"));

        assertTrue(auth.IsLoggedIn() && auth.HasAccessToken() && auth.IsGuestUser() && auth.IsAlreadyLogin());
        assertEquals(1, auth.GetCurrentAuthType());
        // The access token maps back on the server to the logged-in user key, so the session
        // belongs to this user.
        assertEquals(Profile.getLoginUserKey(), server.accounts.userKey(auth.GetAccessToken()));
        assertFalse(auth.GetRefreshToken().isEmpty());
    }

    @Test
    public void googleFacebookAndAppleLoginsAnswerTheirSignInScreens() throws Exception {
        // Type 5 leads to the Google sign-in screen, 4 to the Facebook screen and 31 to the Apple
        // web view; each answer helper must run before the reply can come.
        auth.Login(5, "google");
        answerGoogle();
        assertEquals(1, code("google"));
        assertTrue(services(Profile.getLoginUserKey()).contains("google"));

        auth.Login(4, "facebook");
        answerFacebook();
        assertEquals(1, code("facebook"));
        assertEquals(4, auth.GetCurrentAuthType());

        auth.Login(31, "apple");
        answerApple("ann@example.com");
        assertEquals(1, code("apple"));
        // The Apple account is looked up through the new access token and holds only
        // sign_in_with_apple.
        assertEquals("sign_in_with_apple", services(server.accounts.userKey(auth.GetAccessToken())));
    }

    /** The Apple token's payload is base64url: a '-' or '_' in it (here from the '~' in the Apple ID) is read as such. */
    @Test
    public void appleLoginReadsATokenPayloadWithUrlSafeCharacters() throws Exception {
        auth.Login(31, "apple");
        answerApple("jo~a@example.com");
        assertEquals(1, code("apple"));
    }

    @Test
    public void emailJoinAndKakaoLoginsGetTheServersAccounts() throws Exception {
        // An empty password is refused with -124 and makes no account, so the next join with a
        // password succeeds.
        auth.LoginWithJoin("joan@example.com", "", "join-empty");
        assertEquals(-124, code("join-empty"));
        auth.LoginWithJoin("joan@example.com", "secret1", "join");
        assertEquals(1, code("join"));
        String joined = Profile.getLoginUserKey();
        // Joining the same email again gives -113.
        auth.LoginWithJoin("joan@example.com", "secret1", "again");
        assertEquals(-113, code("again"));

        auth.LoginWithEmail("joan@example.com", "wrong-password", "wrong");
        assertEquals(-101, code("wrong"));
        auth.LoginWithEmail("joan@example.com", "secret1", "email");
        assertEquals(1, code("email"));
        // The email login reaches the account the join made.
        assertEquals(joined, Profile.getLoginUserKey());

        String kakao = kakaoLogin("kakao-login");
        // The Kakao login makes a separate account that holds only kakao.
        assertNotEquals(joined, kakao);
        assertEquals("kakao", services(kakao));
    }

    @Test
    public void autoLoginOnTheNextStartReissuesTheStoredTokens() throws Exception {
        auth.Login(1, "guest");
        assertEquals(1, code("guest"));
        String before = auth.GetAccessToken();

        // startGame runs again as on a new launch, so login type 0 has only what the last session
        // stored.
        startGame();
        auth.Login(0, "auto");
        assertEquals(1, code("auto"));
        // The old access token no longer maps to any user: the auto login replaced it with a new
        // one for the same user.
        assertNull(server.accounts.userKey(before));
        assertEquals(Profile.getLoginUserKey(), server.accounts.userKey(auth.GetAccessToken()));
    }

    /** Google and Apple ran a link with the game's token, and never answered. */
    @Test
    public void snsAccessTokenLoginsLogInForEachSnsType() throws Exception {
        auth.LoginWithSnsAccessToken(4, facebookToken("token-login-app"), "facebook");
        assertEquals(1, code("facebook"));
        assertEquals("facebook", services(Profile.getLoginUserKey()));

        // A Google id token is taken straight from the sign-in library's Storage for the game's
        // client id, with no screen.
        String google = Storage.getInstance(activity).signIn(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(TestHost.GOOGLE_CLIENT_ID).build()).getIdToken();
        auth.LoginWithSnsAccessToken(5, google, "google");
        assertEquals(1, code("google"));
        assertTrue(services(Profile.getLoginUserKey()).contains("google"));

        // The Apple page's redirect carries the token in its query; the part before the first ':'
        // is what the token login gets.
        String appleToken = Uri.parse(applePage(JoypleApp.getUrl(JoypleAccountAPI.APPLE_LOGIN_URI), "tom@example.com"))
                .getQueryParameter("token").split(":")[0];
        auth.LoginWithSnsAccessToken(31, appleToken, "apple");
        assertEquals(1, code("apple"));
        assertEquals("sign_in_with_apple", services(Profile.getLoginUserKey()));

        // Without a Facebook token, the token login answers -522.
        auth.LoginWithSnsAccessToken(4, "", "no-token");
        assertEquals(-522, code("no-token"));
    }

    @Test
    public void dormantAccountsDialogLeadsToTheDormantPaths() throws Exception {
        String sns = kakaoLogin("kakao-dormant");
        // The Kakao account is made dormant on the server, so the next login meets the dormant
        // dialog, and cancel answers -512.
        server.accounts.setDormant(sns);
        auth.LoginWithKakao("kakao-token", "kakao-dormant", "cancel");
        press("joyple_dialog_cancel_2_btn");
        assertEquals(-512, code("cancel"));
        auth.LoginWithKakao("kakao-token", "kakao-dormant", "agree");
        // Confirm wakes the account: the login answers 1, and the server's state is active again.
        press("joyple_dialog_confirm_2_btn");
        assertEquals(1, code("agree"));
        assertEquals("active", server.accounts.account(sns).getString("state"));

        // A dormant email account takes two presses and ends in -513, with a temporary password
        // mailed to it.
        server.accounts.setDormant(server.accounts.addEmailAccount("dora@example.com", "secret1"));
        auth.LoginWithEmail("dora@example.com", "secret1", "email");
        press("joyple_dialog_confirm_2_btn");
        press("joyple_dialog_confirm_1_btn");
        assertEquals(-513, code("email"));
        assertTrue(server.accounts.mails("dora@example.com").get(0).startsWith("temporary password"));
    }

    @Test
    public void maintenanceStopsTheLogin() throws Exception {
        // The Kakao user's key serves as the bypass key later.
        String bypass = kakaoLogin("kakao-maintenance");
        try {
            // Maintenance on with no bypass: the notice is confirmed and the guest login answers
            // -517.
            server.accounts.setMaintenance(true, 0, "");
            auth.Login(1, "platform");
            press("joyple_dialog_confirm_1_btn");
            assertEquals(-517, code("platform"));

            // With the first argument false and the Kakao key as bypass, the guest login still
            // meets the notice while the listed Kakao user logs in.
            server.accounts.setMaintenance(false, 0, bypass);
            auth.Login(1, "game");
            press("joyple_dialog_confirm_1_btn");
            assertEquals(-517, code("game"));
            auth.LoginWithKakao("kakao-token", "kakao-maintenance", "bypass");
            assertEquals(1, code("bypass"));

            // With the maintenance check unreachable, the login fails with -518 and no dialog is
            // pressed.
            server.accounts.setMaintenanceUnavailable(true);
            auth.Login(1, "down");
            assertEquals(-518, code("down"));
        } finally {
            server.accounts.setMaintenanceUnavailable(false);
            server.accounts.clearMaintenance();
        }
    }

    @Test
    public void logoutClosesTheSessionOnTheServer() throws Exception {
        String userKey = kakaoLogin("kakao-logout");
        // Logout also ends the session on the server, not only on the device.
        auth.Logout("logout");
        assertEquals(1, code("logout"));
        assertFalse(auth.IsLoggedIn());
        assertFalse(server.accounts.hasSession(userKey));
    }

    /** Withdraw answered twice, and cleared the user before the push unregister could read the user key. */
    @Test
    public void withdrawAnswersOnceAndUnregistersThePushToken() throws Exception {
        String userKey = kakaoLogin("kakao-withdraw");
        auth.Withdraw("withdraw");
        assertEquals(1, code("withdraw"));
        assertEquals("withdrawn", server.accounts.account(userKey).getString("state"));
        assertFalse(auth.IsLoggedIn());

        // Lets any later reply and the push request reach the log before they are counted.
        TestHost.idle();
        int replies = 0;
        // Counts the engine replies logged under GameActivity.TAG that name the withdraw callback
        // id; exactly one must be there.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
            replies += item.msg.contains("\"withdraw\"") ? 1 : 0;
        }
        assertEquals(1, replies);
        boolean unregistered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The push unregister shows as a logged POST line that ends with the push status path.
            unregistered |= item.msg.contains("POST ") && item.msg.endsWith("/push/status/update");
        }
        assertTrue(unregistered);
    }

    @Test
    public void linksAddEachServiceToTheAccount() throws Exception {
        String userKey = kakaoLogin("kakao-link");
        // Links are made while logged in with Kakao: Apple through its web view, Facebook by
        // token, and email by address and password.
        auth.Link(31, "apple");
        answerApple("linda@example.com");
        assertEquals(1, code("apple"));
        auth.LinkWithSnsAccessToken(4, facebookToken("link-app"), "facebook");
        assertEquals(1, code("facebook"));
        auth.LinkWithEmail("linda@example.com", "secret1", "email");
        assertEquals(1, code("email"));
        // services lists the server's order, not the order of linking: the email link, made last,
        // shows first as joyple.
        assertEquals("joyple kakao sign_in_with_apple facebook", services(userKey));

        // A token the Facebook side does not know fails the link with -104.
        auth.LinkWithSnsAccessToken(4, "not-a-facebook-token", "bad");
        assertEquals(-104, code("bad"));
    }

    /** A failure before the link (here the maintenance check) went to an empty callback. */
    @Test
    public void linkWithSnsAccessTokenAnswersAFailureBeforeTheLink() throws Exception {
        kakaoLogin("kakao-link-down");
        String token = facebookToken("link-down-app");
        // The maintenance check runs before the link, so making it unreachable makes the link
        // answer -518.
        server.accounts.setMaintenanceUnavailable(true);
        try {
            auth.LinkWithSnsAccessToken(4, token, "link");
            assertEquals(-518, code("link"));
        } finally {
            server.accounts.setMaintenanceUnavailable(false);
        }
    }

    /** A link that the server answers with no error body gets the BAD_REQUEST error. */
    @Test
    public void linkWithSnsAccessTokenAnswersAFailureWithoutAServerError() throws Exception {
        kakaoLogin("kakao-link-503");
        String token = facebookToken("link-503-app");
        // setDown makes the link endpoint fail with no error body, and the link answers -400.
        server.setDown("/account" + JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI, true);
        try {
            auth.LinkWithSnsAccessToken(4, token, "link");
            assertEquals(-400, code("link"));
        } finally {
            server.setDown("/account" + JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI, false);
        }
    }

    @Test
    public void verifyAndMergeJoinTheAccountThatHoldsTheSns() throws Exception {
        auth.Login(5, "google");
        answerGoogle();
        assertEquals(1, code("google"));
        String holder = Profile.getLoginUserKey();
        String userKey = kakaoLogin("kakao-merge");

        // The Google account already belongs to the first user, so linking it to the Kakao user
        // fails with -121.
        auth.Link(5, "link");
        answerGoogle();
        assertEquals(-121, code("link"));
        // Verify returns the key of the account that holds the Google login. Merging into the
        // Kakao user then moves google there and withdraws the holder.
        auth.RequestVerifyAccount(5, "verify");
        JSONObject verified = TestHost.reply("verify");
        assertEquals(holder, verified.getJSONObject("responseData").getString("userkey"));
        auth.RequestMergeAccount(userKey, "merge");
        assertEquals(1, code("merge"));

        assertEquals("kakao google", services(userKey));
        assertEquals("withdrawn", server.accounts.account(holder).getString("state"));
    }

    @Test
    public void emailAccountManagementAnswersEachOperation() throws Exception {
        String userKey = kakaoLogin("kakao-email");
        // Each row holds the operation, email, password and expected code. The rows run in order,
        // so the duplicate check fails after the register, and the old password fails after the
        // change.
        String[][] steps = {
                {"EMAIL_DUPLICATE", "emma@example.com", "", "1"},
                {"EMAIL_REGISTER", "emma@example.com", "secret1", "1"},
                {"EMAIL_DUPLICATE", "emma@example.com", "", "-113"},
                {"EMAIL_CHECK_PASSWORD", "", "secret1", "1"},
                {"EMAIL_CHANGE_PASSWORD", "", "secret2", "1"},
                {"EMAIL_CHECK_PASSWORD", "", "secret1", "-101"},
                {"EMAIL_FIND_PASSWD", "emma@example.com", "", "1"},
        };
        for (String[] step : steps) {
            JSONObject data = new JSONObject().put("operationType", step[0]).put("email", step[1]).put("password", step[2]);
            // The callback id is the operation plus its expected code, which keeps the replies of
            // repeated operations apart.
            auth.ManagementEmailAccount(data.toString(), step[0] + step[3]);
            assertEquals(step[0], Integer.parseInt(step[3]), code(step[0] + step[3]));
        }
        // The registered email shows as the joyple service next to kakao.
        assertEquals("joyple kakao", services(userKey));
        assertTrue(server.accounts.mails("emma@example.com").get(0).startsWith("temporary password"));
    }

    @Test
    public void updateProfileImageUploadsThePickedImage() throws Exception {
        String userKey = kakaoLogin("kakao-image");
        // The picked content is read from storage, so the read permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 13, 10};
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        // The content resolver serves these bytes for the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));

        auth.UpdateProfileImage("image");
        Intent picker = awaitScreen();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result carries the URI as its data, the way a gallery answers.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        JSONObject reply = TestHost.reply("image");
        // Both the size in the reply and the bytes the server stored must match the image.
        assertEquals(image.length, reply.getJSONObject("responseData").getInt("size"));
        assertTrue(Arrays.equals(image, server.accounts.profileImage(userKey)));
    }

    @Test
    public void guestChecksAndResetFollowTheServersGuestAccount() throws Exception {
        auth.Login(1, "guest");
        assertEquals(1, code("guest"));
        auth.CheckExistGuest("exists");
        // game_exists is 1 while the guest account exists.
        assertEquals(1, TestHost.reply("exists").getJSONObject("responseData").getInt("game_exists"));

        auth.ResetGuest("reset");
        assertEquals(1, code("reset"));
        // Reset logs the guest out and removes the guest account, so the check afterwards gives 0.
        assertFalse(auth.IsGuestUser() || auth.IsLoggedIn());
        auth.CheckExistGuest("gone");
        assertEquals(0, TestHost.reply("gone").getJSONObject("responseData").getInt("game_exists"));
    }

    @Test
    public void chineseRealNameIsCheckedAndAdded() throws Exception {
        kakaoLogin("kakao-real-name-1");
        // The China build flag is on for the real-name calls and is turned off again in finally.
        Joyple.Common.SetChinaBuild(true);
        try {
            auth.CheckExistChineseRealName("none");
            assertEquals(0, TestHost.reply("none").getJSONObject("responseData").getInt("exists"));
            auth.AddChineseRealName("Li Lei", "110101199003070011", "add");
            // The add reply carries a value, and the later exists check must return that same
            // value.
            String hash = TestHost.reply("add").getJSONObject("responseData").getString("value");
            auth.CheckExistChineseRealName("exists");
            JSONObject exists = TestHost.reply("exists").getJSONObject("responseData");
            assertEquals(1, exists.getInt("exists"));
            assertEquals(hash, exists.getString("value"));

            // A second Kakao user checks the same id number, and it is found as already present.
            kakaoLogin("kakao-real-name-2");
            auth.CheckDuplicateExistChineseIDNumber("110101199003070011", "duplicate");
            assertEquals(1, TestHost.reply("duplicate").getJSONObject("responseData").getInt("exists"));
            // No log line may contain the id number or the name.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, item.msg.contains("110101199003070011") || item.msg.contains("Li Lei"));
            }
        } finally {
            Joyple.Common.SetChinaBuild(false);
        }
    }

    @Test
    public void customerServiceOpensWithTheUsersDetailsAndItsPageIsServed() throws Exception {
        String userKey = kakaoLogin("kakao-help");
        auth.ShowCustomerServiceByUI("Hero", "Server 1", "{\"character\":7}", "help");
        Intent intent = awaitScreen();
        // The customer service screen gets the nickname and the client secret as extras.
        assertEquals("Hero", intent.getStringExtra("nickname"));
        assertEquals(TestHost.SECRET, intent.getStringExtra("client_secret"));

        // The page, posted what the screen posts: the server reads the user from the encrypted uid.
        HttpURLConnection page = (HttpURLConnection) new URL(JoypleApp.getUrl(JoypleAccountAPI.JOYPLE_CUSTOMER_WEB_URL)).openConnection();
        page.setDoOutput(true);
        page.getOutputStream().write(("client_secret=" + TestHost.SECRET + "&uid=" + intent.getStringExtra("uid")
                + "&nickname=Hero").getBytes(StandardCharsets.UTF_8));
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("user: " + userKey) && html.contains("nickname: Hero"));

        // The screen: its title, the page loading behind the indicator, the page's own alert (a form sent empty)
        // in the SDK's alert, then close.
        TestHost.answerScreen(activity, JoypleCustomerServiceActivity.class, screen -> {
            assertEquals("Customer Support", ((TextView) screen.findViewById(JR.id("joyple_customer_service_top_title_tv"))).getText().toString());
            WebView view = screen.findViewById(JR.id("joyple_customer_service_wv"));
            // The web view client's callbacks are called by hand: page start shows the loading
            // dialog, and page finish hides it.
            shadowOf(view).getWebViewClient().onPageStarted(view, page.getURL().toString(), null);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            shadowOf(view).getWebViewClient().onPageFinished(view, page.getURL().toString());
            assertFalse(loading.isShowing());
            // A JS alert from the page is shown in the SDK's alert dialog with the same message.
            shadowOf(view).getWebChromeClient().onJsAlert(view, page.getURL().toString(), "Please enter your question.", null);
            TestHost.idle();
            assertEquals("Please enter your question.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            screen.findViewById(JR.id("joyple_customer_service_close_btn")).performClick();
        });
        // Closing the screen answers the help callback with success.
        assertEquals(1, code("help"));
    }

    /** The profile request's failure went to an empty callback. */
    @Test
    public void guestLinkByUiAnswersAFailedProfileRequest() throws Exception {
        auth.Login(1, "guest");
        assertEquals(1, code("guest"));
        // With the profile endpoint down, the guest link by UI is expected to answer -500.
        server.setDown(PROFILE, true);
        try {
            auth.LinkWithGuestByUI("link");
            assertEquals(-500, code("link"));
        } finally {
            server.setDown(PROFILE, false);
        }
    }
}
