/*
 * Drives PlayGamePlugin the way the engine would, under Robolectric. Setup starts the game for the
 * Google market, registers the Google client id as auth provider and defines two achievements that
 * later reports and screens refer to by id. Each test signs in through the Google sign-in screen
 * first. It then makes plugin calls and reads each JSON reply with TestHost.reply under the
 * callback name it passed. Screens the plugin opens are found and answered with
 * TestHost.answerScreen once TestHost.idle has run pending work. A reply's code is 1 on success,
 * and failures are checked through errorCode.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.Joyple;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.internal.GamesScreenActivity;
import com.google.android.gms.games.internal.GamesStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The engine's Play Games calls, through JoypleGooglePlayGame, JoypleGoogleService, GoogleImpl and
 * GooglePlayGameService to the Games stand-in; its screens answer through the game activity's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamePluginTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own plugin.
     */
    private final PlayGamePlugin plugin = new PlayGamePlugin();
    private GameActivity activity;

    @Before
    public void startGame() {
        // The returned activity hosts the screens that answerScreen later looks for.
        activity = TestHost.initGame(Market.GOOGLE);
        Joyple.Common.SetAuthProviders(new JoypleGoogleAuthInfo(TestHost.GOOGLE_CLIENT_ID));
        // The last argument is the step count: 42 percent of these 10 steps is reported below and
        // shows as 4/10.
        GamesStore.defineAchievement(activity, "ach-steps", Achievement.TYPE_INCREMENTAL, 10);
        // A standard achievement takes no steps, hence 0; the tests only unlock it with 100.
        GamesStore.defineAchievement(activity, "ach-once", Achievement.TYPE_STANDARD, 0);
    }

    /** Signs in through the sign-in screen; the screen, answered. */
    private SignInHubActivity signIn() throws Exception {
        plugin.SignIn("cb-in");
        TestHost.idle();
        // Clicking button1 ends the screen with its result, and the plugin replies to cb-in only
        // after that, so the reply is read after answering.
        SignInHubActivity screen = TestHost.answerScreen(activity, SignInHubActivity.class, s -> s.findViewById(android.R.id.button1).performClick());
        assertEquals(1, TestHost.reply("cb-in").getInt("code"));
        return screen;
    }

    /** Answers the Play Games screen that the last call started, closed with its button or left with back; its text. */
    private String answerGamesScreen(boolean close) {
        // Runs the posted work, so the screen the last call started exists before answerScreen
        // looks for it.
        TestHost.idle();
        GamesScreenActivity screen = TestHost.answerScreen(activity, GamesScreenActivity.class,
                s -> { if (close) s.findViewById(android.R.id.button1).performClick(); else s.onBackPressed(); });
        return ((TextView) screen.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void signInKeepsProgressAndScoresForThePlayerUntilSignOut() throws Exception {
        signIn();
        assertTrue(plugin.IsAuthenticated());

        // 42 percent of 10 steps is 4.2, and the screen shows whole steps, so 4/10 appears.
        plugin.ReportProgress("ach-steps", 42f, "cb-progress");
        assertEquals(1, TestHost.reply("cb-progress").getInt("code"));
        plugin.ReportProgress("ach-once", 100f, "cb-unlock");
        assertEquals(1, TestHost.reply("cb-unlock").getInt("code"));
        // A partial report on a standard achievement is refused with errorCode -500, while 100
        // unlocked it just above.
        plugin.ReportProgress("ach-once", 50f, "cb-partial");
        assertEquals(-500, TestHost.reply("cb-partial").getInt("errorCode"));
        // ReportScore takes no callback, so its effect is checked only through the leaderboard
        // screen below, which shows 1200.
        plugin.ReportScore("board-1", 1200L);

        plugin.ShowAchievementsByUI("cb-ach");
        String achievements = answerGamesScreen(true);
        assertTrue(achievements, achievements.contains("ach-steps: 4/10"));
        assertTrue(achievements, achievements.contains("ach-once: unlocked"));
        assertEquals(1, TestHost.reply("cb-ach").getInt("code"));

        plugin.ShowLeaderboardByUI("board-1", "cb-board");
        assertTrue(answerGamesScreen(true).contains("board-1: 1200"));
        assertEquals(1, TestHost.reply("cb-board").getInt("code"));

        plugin.SignOut("cb-out");
        assertEquals(1, TestHost.reply("cb-out").getInt("code"));
        assertFalse(plugin.IsAuthenticated());
        // Once signed out, the call fails with -500 at once instead of opening a screen, so no
        // screen is answered here.
        plugin.ShowAchievementsByUI("cb-ach-out");
        assertEquals(-500, TestHost.reply("cb-ach-out").getInt("errorCode"));
    }

    /** The Play Games sign-in asks for an ID token for the game's Google client id. */
    @Test
    public void signInGivesAnIdTokenForTheGoogleClientId() throws Exception {
        SignInHubActivity screen = signIn();
        // The result intent the sign-in screen finished with, read through GoogleSignIn, holds the
        // signed-in account and its ID token.
        String idToken = GoogleSignIn.getSignedInAccountFromIntent(shadowOf(screen).getResultIntent()).getResult(ApiException.class).getIdToken();
        assertTrue("no ID token", idToken != null);
        // An ID token is a JWT: header, payload and signature joined by dots. The second part,
        // URL-safe Base64, is the JSON claims, whose aud is the client the token was issued for.
        JSONObject claims = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(TestHost.GOOGLE_CLIENT_ID, claims.getString("aud"));
    }

    @Test
    public void videoRecordingOpensTheCaptureOverlayAndBackIsACancel() throws Exception {
        signIn();
        plugin.VideoRecording("cb-video");
        // Leaving with back gives code 0 with errorCode -501, which differs from the -500 of the
        // failures in the first test.
        assertEquals("Screen capture", answerGamesScreen(false));
        JSONObject reply = TestHost.reply("cb-video");
        assertEquals(0, reply.getInt("code"));
        assertEquals(-501, reply.getInt("errorCode"));
    }
}
