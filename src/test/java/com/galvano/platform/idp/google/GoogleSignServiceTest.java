/*
 * Runs Google sign-in through JoypleGoogleService. Each test starts the game on the Google market,
 * registers the client id, initialises the service and signs out. logIn starts the sign-in, lets
 * TestHost run SignInHubActivity with the given user action, and waits for the listener. autoLogin
 * only waits, since the silent sign-in is expected to finish without a screen. The id token and
 * user id are read back from the service after each step.
 */
package com.galvano.platform.idp.google;

import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.Joyple;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Google sign-in through JoypleGoogleService, GoogleImpl and GoogleSignService, as the account's Google login uses
 * it; the sign-in screen's result comes back through the game activity's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignServiceTest {
    private final JoypleGoogleService google = JoypleGoogleService.getInstance();
    private GameActivity activity;

    @Before
    public void startSignedOut() {
        activity = TestHost.initGame(Market.GOOGLE);
        Joyple.Common.SetAuthProviders(new JoypleGoogleAuthInfo(TestHost.GOOGLE_CLIENT_ID));
        google.init(activity, result -> { });
        // expires clears the sign-in, so every test begins with no earlier sign-in for the silent
        // path to reuse.
        google.expires();
    }

    private JoypleResult<Void> logIn(Consumer<SignInHubActivity> user) throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        // goolgeLogin starts the sign-in screen; answerScreen then runs that screen with the
        // user's action and returns its result to the game activity.
        google.goolgeLogin(activity, result::set);
        TestHost.answerScreen(activity, SignInHubActivity.class, user);
        return await(result);
    }

    private JoypleResult<Void> autoLogin() throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        google.googleAutoLogin(activity, result::set);
        return await(result);
    }

    private static JSONObject claims(String idToken) throws Exception {
        // The id token is a JWT: the second dot-separated part is the base64url payload, decoded
        // here to the JSON that holds the aud and sub claims.
        return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test
    public void signInScreenGivesIdTokenAndUserIdThenSilentSignInUntilLogout() throws Exception {
        assertEquals("silent sign-in needs an earlier sign-in", -500, autoLogin().getErrorCode());

        assertTrue(logIn(screen -> screen.findViewById(android.R.id.button1).performClick()).isSuccess());
        String userId = google.getUserId();
        // The user id is the device account id that the sign-in library stored, and the token's
        // sub must name the same user.
        assertEquals(Storage.getInstance(activity).getDeviceAccountId(), userId);
        JSONObject claims = claims(google.getIdToken());
        assertEquals(TestHost.GOOGLE_CLIENT_ID, claims.getString("aud"));
        assertEquals(userId, claims.getString("sub"));

        // A silent sign-in after a screen sign-in succeeds and gives a token for the same subject.
        assertTrue(autoLogin().isSuccess());
        assertEquals(userId, claims(google.getIdToken()).getString("sub"));

        google.expires();
        // After expires both getters return empty strings, not null, and the silent sign-in fails
        // again with -500.
        assertEquals("", google.getIdToken());
        assertEquals("", google.getUserId());
        assertEquals(-500, autoLogin().getErrorCode());
    }

    @Test
    public void cancelledSignInScreenFailsWithTheCancelCode() throws Exception {
        // Back on the sign-in screen cancels it: the login fails with -501 and leaves no user id.
        JoypleResult<Void> result = logIn(SignInHubActivity::onBackPressed);
        assertEquals(-501, result.getErrorCode());
        assertEquals("", google.getUserId());
    }
}
