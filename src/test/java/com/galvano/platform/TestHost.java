/*
 * Plays the host app's role in tests. startServer prepares a server that knows one game, and
 * initGame and startGame bring up the game activity and run the SDK start in the order a game
 * does. waitFor, until, await and reply poll while idling Robolectric's main looper, because
 * callbacks posted there run only when the test idles it. findReply reads engine replies back from
 * the log lines tagged with GameActivity.TAG, and answerScreen completes an activity that was
 * started for a result.
 */
package com.galvano.platform;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.idp.JoypleAppleAuthInfo;
import com.galvano.platform.common.idp.JoypleEmailAuthInfo;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.server.PlatformServer;
import com.galvano.platform.ue4.JoypleConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part in tests, as the engine and the plugin's UPL additions do it in a game: the server stand-in,
 * the game's activity joined to the SDK, the SDK's start, and waiting on the main looper for answers.
 */
public final class TestHost {
    /**
     * The game code and secret registered on every test server. A test that needs an unknown game
     * derives a different code from these.
     */
    public static final int GAME_CODE = 77;
    public static final String SECRET = "test-secret";
    public static final String GOOGLE_CLIENT_ID = "google-client-id";
    public static final String FACEBOOK_APP_ID = "facebook-app-id";

    private TestHost() {
    }

    /** A server stand-in that knows the game; one per test class. */
    public static PlatformServer startServer() throws Exception {
        PlatformServer server = new PlatformServer().start();
        server.addGame(GAME_CODE, SECRET);
        return server;
    }

    /**
     * Starts the game's activity on the market given and runs the engine's start against the server: Init,
     * the branch request, the key info, and the auth providers.
     */
    public static GameActivity startGame(PlatformServer server, Market market) throws Exception {
        GameActivity activity = initGame(market);
        AtomicReference<JoypleResult<JSONObject>> branch = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), branch::set);
        // Each request is awaited before the next one starts, so the key info request runs only
        // after the branch reply has arrived.
        assertTrue("branch request failed", await(branch).isSuccess());
        AtomicReference<JoypleResult<CryptoInfo>> key = new AtomicReference<>();
        GameInfoManager.GetInstance().RequestCrytInfo(key::set);
        assertTrue("key info request failed", await(key).isSuccess());
        Joyple.Common.SetAuthProviders(new JoypleGoogleAuthInfo(GOOGLE_CLIENT_ID),
                new JoypleFacebookAuthInfo(FACEBOOK_APP_ID), new JoypleAppleAuthInfo(), new JoypleEmailAuthInfo());
        return activity;
    }

    /** Starts the game's activity and runs Init on the market given, as the engine does before any other call. */
    public static GameActivity initGame(Market market) {
        // Robolectric keeps the SDK's statics from test to test but drops the main looper's messages: pool work of an
        // earlier test that waits for a main-thread answer would hold its thread for good. A game starts with none.
        JoypleThreadManager.getInstance().shutdown();
        // Signing comes before the activity is built and Init runs, so the SDK finds a signature
        // and an Android id from the start.
        signPackage();
        // Clearing the log drops earlier tests' replies, so findReply sees only replies from this
        // start.
        ShadowLog.clear();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Set before Init, so any reply produced during Init already has an activity to reach.
        JoypleConfig.UEGameActivity = activity;
        Joyple.Common.Init(activity, SECRET, GAME_CODE, market, LogLevel.DEBUG);
        return activity;
    }

    /**
     * An installed app is signed, and a device has an Android id; Robolectric's package has no signature, and its
     * device no id, until one is given.
     */
    public static void signPackage() {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed Android id, so every run sees the same device.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3f9c2e7b1d4e60");
        // Overwrites the signatures of the shadow's package info in place, so calling this again
        // is harmless.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c0d")};
    }

    public static GameActivity startGame(PlatformServer server) throws Exception {
        return startGame(server, Market.GOOGLE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the probe answers something other than null, or twenty seconds pass (a loaded
     * machine is slow; an answer ends the wait at once).
     */
    public static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        // The probe runs before the first idle, so an answer that is already present returns
        // without any idling.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            idle();
            // The pause gives pool threads time to post their answers to the main looper before
            // the next idle.
            Thread.sleep(10);
        }
        throw new AssertionError(what);
    }

    /** Idles the main looper until the condition holds, or twenty seconds pass. */
    public static void until(String what, BooleanSupplier done) {
        // Tests the condition before the deadline, so a condition that already holds passes
        // without any idling.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** Idles the main looper until the callback has set the reference. */
    public static <T> T await(AtomicReference<T> ref) throws Exception {
        // A callback that sets null counts as no answer and ends in a timeout.
        return waitFor("no callback", ref::get);
    }

    /** The reply with that callback id that reached the engine, or null. */
    public static JSONObject findReply(String callbackId) throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
            // Each log line under the tag is parsed from its first brace to the end as one JSON
            // object, so any prefix before the brace is skipped.
            JSONObject reply = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
            // Returns the first match in log order, so a repeated callback id yields its earliest
            // reply.
            if (callbackId.equals(reply.optString("callbackID"))) {
                return reply;
            }
        }
        return null;
    }

    /** Idles the main looper until the reply with that callback id reaches the engine. */
    public static JSONObject reply(String callbackId) throws Exception {
        return waitFor("no reply for " + callbackId, () -> findReply(callbackId));
    }

    /**
     * Android's part for the screen that the activity started last for a result: the screen is created from its
     * intent, the user acts on it, and once it has finished its result goes to the activity's onActivityResult.
     */
    public static <T extends Activity> T answerScreen(Activity activity, Class<T> screenClass, Consumer<T> user) {
        // Takes the most recent start-for-result off the shadow's queue, so each call answers
        // exactly one screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no screen was started", started);
        T screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        user.accept(screen);
        // The user action must finish the screen, and its result code and intent are read only
        // after that.
        assertTrue("the screen is still open", screen.isFinishing());
        // Delivers the result to the activity's onActivityResult with the request code of the
        // original start.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }
}
