/*
 * Runs common SDK jobs against the test server that ServerTest provides. Each test starts the game
 * through TestHost, calls one public SDK entry point, then uses TestHost helpers to wait for the
 * result: a callback, a started activity, a stored preference or a log line. The server's sys side
 * both seeds state (a linked Google user, a community URL, a downed endpoint) and reads back what
 * the device sent. Shared preferences hold the hashed advertising id and user key, so the tests
 * that depend on an upload first reset the stored hash.
 */
package com.galvano.platform.common;

import static com.galvano.platform.TestHost.GAME_CODE;
import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.Galvano;
import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.ui.JoypleMainActivity;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.ue4.plugin.AuthPlugin;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Common jobs against the server: a Google-linked device, the community page from the menu, the advertising id, the
 * loading indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonJobsTest extends ServerTest {
    @Test
    public void googleUserExistsOnlyForADeviceTheServerKnows() throws Exception {
        Activity activity = TestHost.startGame(server);
        AtomicReference<JoypleResult<Boolean>> unknown = new AtomicReference<>();
        // This check runs before any link exists, so the call should succeed with false content.
        // Success and content are asserted separately so that a failed call cannot pass as an
        // unknown device.
        Joyple.Common.CheckExistGoogleUser(unknown::set);
        assertTrue(await(unknown).isSuccess());
        assertFalse(unknown.get().getContent());

        // The link is keyed by the same device id the SDK reports, so the second check, made
        // through the Galvano entry point, must find it.
        String deviceId = Joyple.Common.GetDeviceId(activity);
        server.sys.linkGoogleUser(GAME_CODE, deviceId);
        AtomicReference<JoypleResult<Boolean>> known = new AtomicReference<>();
        Galvano.getInstance().checkExistGoogleUser(known::set);
        assertTrue(await(known).getContent());
    }

    @Test
    public void menuOpensTheCommunityPageTheServerGives() throws Exception {
        // The URL is set on the server before the game starts, and the test expects it unchanged
        // in the webview extra.
        server.sys.setCommunityUrl(GAME_CODE, "https://community.example/77");
        TestHost.startGame(server);
        Activity main = Robolectric.buildActivity(JoypleMainActivity.class,
                new Intent().putExtra("joyple_main_ui_type", 1)).setup().get();

        main.findViewById(JR.id("joyple_menu_community_btn")).performClick();
        // The click may start the webview activity only after queued work runs, so waitFor polls
        // the shadow's next started activity until it is non-null.
        Intent page = TestHost.waitFor("no page", () -> shadowOf(main).getNextStartedActivity());
        assertEquals("https://community.example/77", page.getStringExtra("joyple_webview_url"));
    }

    @Test
    public void advertisingIdIsSentHashedAndEncryptedAfterTheProfileRequest() throws Exception {
        TestHost.startGame(server);
        Context sdk = GameInfoManager.GetInstance().GetMainContext();
        JoypleSharedPreferenceManager.setHashAdvertisingId(sdk, ""); // nothing sent from this device yet
        // SetIgnoreEULA(true) lets Login proceed without the EULA step. The reply filed under the
        // tag "login" then carries code 1 on success.
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        auth.Login(1, "login");
        assertEquals(1, TestHost.reply("login").getInt("code"));

        String adid = AdvertisingIdClient.getAdvertisingIdInfo(sdk).getId();
        // Polls until the stored hash equals sha256 of the device's id; the lambda returns null to
        // keep waiting. This is the sign that the upload finished.
        TestHost.waitFor("the advertising id was not sent",
                () -> CodecUtils.sha256hash(adid).equals(JoypleSharedPreferenceManager.getHashAdvertisingId(sdk)) ? adid : null);
        assertEquals(CodecUtils.sha256hash(Profile.getLoginUserKey()), JoypleSharedPreferenceManager.getHashUserkey(sdk));
        // The first upload the server recorded comes from this login. It carries the plain id,
        // user key and device id, while the preferences keep only hashes.
        JSONObject sent = server.sys.advertisingIds().get(0);
        assertEquals(adid, sent.getString("adid"));
        assertEquals(Profile.getLoginUserKey(), sent.getString("userkey"));
        assertEquals(Joyple.Common.GetDeviceId(sdk), sent.getString("udid"));
        assertEquals(1, sent.getInt("adid_state"));
    }

    /** An upload that gets no answer from the server is only logged, and the device sends it again later. */
    @Test
    public void advertisingIdUploadWithoutAnAnswerIsKeptForLater() throws Exception {
        TestHost.startGame(server);
        Context sdk = GameInfoManager.GetInstance().GetMainContext();
        JoypleSharedPreferenceManager.setHashAdvertisingId(sdk, "");
        // The collect endpoint is taken down before login so the upload gets no answer. The
        // finally block restores it so later tests see it working.
        server.setDown("/account" + JoypleAccountAPI.ADVERTISINGID_COLLECT_URI, true);
        try {
            AuthPlugin auth = new AuthPlugin();
            auth.SetIgnoreEULA(true);
            auth.Login(1, "login");
            assertEquals(1, TestHost.reply("login").getInt("code"));
            // -500 in the logged message is the error code the upload reported. The test waits for
            // that line rather than for a callback.
            TestHost.until("the upload did not fail", () -> ShadowLog.getLogs().stream()
                    .anyMatch(log -> log.msg.contains("collectAdvertisingId, errorCode:-500")));
            // The stored hash stays empty, so the device still treats the id as unsent and will
            // try again.
            assertEquals("", JoypleSharedPreferenceManager.getHashAdvertisingId(sdk));
        } finally {
            server.setDown("/account" + JoypleAccountAPI.ADVERTISINGID_COLLECT_URI, false);
        }
    }

    /** A failed advertising id lookup is answered on the main thread, as a found id is. */
    @Test
    public void advertisingIdLookupFailureIsAnsweredOnTheMainThread() throws Exception {
        AtomicReference<JoypleResult<JoyplePairResult<String, Boolean>>> result = new AtomicReference<>();
        AtomicBoolean onMainThread = new AtomicBoolean();
        // The task is run with a null argument and is expected to fail with -500. The callback
        // records whether it ran on the main looper's thread, which await lets run.
        new GoogleAdvertisingInfoAsyncTask().SetCallback(lookup -> {
            onMainThread.set(Looper.getMainLooper().isCurrentThread());
            result.set(lookup);
        }).execute((Object) null);
        assertEquals(-500, await(result).getErrorCode());
        assertTrue(onMainThread.get());
    }

    /** A loading indicator that a game thread shows and then hides is gone once the main thread has run both. */
    @Test
    public void loadingShownAndHiddenFromAGameThreadIsGone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both calls are made off the main thread. join ensures both have returned before
        // TestHost.idle runs the main looper's queued work, after which nothing may still be
        // loading.
        Thread game = new Thread(() -> {
            JoypleLoadingManager.getInstance().showProgress(activity);
            JoypleLoadingManager.getInstance().hideProgress(activity);
        });
        game.start();
        game.join();
        TestHost.idle();
        assertFalse(JoypleLoadingManager.getInstance().isLoading(activity));
    }
}
