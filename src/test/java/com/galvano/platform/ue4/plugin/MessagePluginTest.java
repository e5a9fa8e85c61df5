/*
 * Drives MessagePlugin and AuthPlugin through one single-thread executor that plays the engine's
 * game thread, then checks three things: the replies TestHost collected, what the inherited push
 * server recorded, and Android's notifications and alarms through Robolectric shadows. Before each
 * test, newProcess resets the shared JoyplePushService singleton so no token or readiness carries
 * over. Many helpers poll with TestHost.waitFor and run any services started meanwhile, because
 * token registration and incoming messages reach the SDK only once Android runs those services.
 * The tests cover FCM and ADM tokens, the push server's status, switch and send jobs, received
 * pushes shown as notifications, and local pushes with their alarms.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.epicgames.ue4.GameActivity;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.Market;
import com.galvano.platform.push.JoypleFirebaseMessagingService;
import com.galvano.platform.push.JoyplePushService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's push calls, made from its game thread as JNI makes them: registration with FCM and ADM, the push
 * server's jobs, local pushes and their alarms; and pushes received from FCM and ADM as Android hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePluginTest extends ServerTest {
    /**
     * Passed to SetFCMSenderID, and used as the "from" of the FCM message in the notification
     * test.
     */
    private static final String SENDER_ID = "123456789012";
    /**
     * One executor shared by every test in the class: its single thread runs all plugin calls in
     * submission order, the way the engine's game thread would.
     */
    private static final ExecutorService gameThread = Executors.newSingleThreadExecutor();

    /**
     * JUnit builds a new test instance per method, so these plugins are new each test; the push
     * state they share lives in the JoyplePushService singleton that newProcess resets.
     */
    private final MessagePlugin plugin = new MessagePlugin();
    private final AuthPlugin auth = new AuthPlugin();
    private GameActivity activity;

    @AfterClass
    public static void stopGameThread() {
        // shutdownNow also interrupts a call still running when the class finishes.
        gameThread.shutdownNow();
    }

    /** Each test is a new start of the game's process: the push service as the process first makes it. */
    @Before
    public void newProcess() throws Exception {
        // A freshly made service supplies the start-of-process value of every field.
        JoyplePushService fresh = new JoyplePushService();
        for (Field field : JoyplePushService.class.getDeclaredFields()) {
            // Static fields are left alone, so getInstance keeps returning the same object; only
            // its instance fields, such as a token stored by an earlier test, are overwritten with
            // the fresh defaults.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(JoyplePushService.getInstance(), field.get(fresh));
            }
        }
    }

    private <T> T onGameThread(Callable<T> call) throws Exception {
        // get() blocks until the call ends and rethrows its failure wrapped in an
        // ExecutionException, so an exception on the game thread fails the test.
        return gameThread.submit(call).get();
    }

    private void onGameThread(Runnable call) throws Exception {
        gameThread.submit(call).get();
    }

    /** Android runs the services that the SDK or the stand-ins started, as it does on a device. */
    private static void runStartedServices() throws Exception {
        // Drains Robolectric's queue of started services; a service run here may start more, and
        // the loop ends only when getNextStartedService returns null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // ADM handlers are IntentServices and need buildIntentService; every other started
            // service is built as a plain Service. startCommand(0, 1) passes flags 0 and start id
            // 1.
            if (ADMMessageHandlerBase.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(ADMMessageHandlerBase.class), intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /** The engine's GetPushToken once a token has come, read as JSON. */
    private JSONObject awaitPushToken() throws Exception {
        // An empty token means none has come yet: returning null keeps waitFor polling, and each
        // poll first runs started services so a pending registration can deliver its token.
        return new JSONObject(TestHost.waitFor("no push token", () -> {
            runStartedServices();
            String token = onGameThread(plugin::GetPushToken);
            return token.isEmpty() ? null : token;
        }));
    }

    /** A guest login as the engine makes it; the user key of the account. */
    private String login(String callbackId) throws Exception {
        auth.SetIgnoreEULA(true);
        onGameThread(() -> auth.Login(1, callbackId));
        // A reply code of 1 is the success these tests expect throughout; the user key is read
        // only after the login has replied.
        assertEquals(1, TestHost.reply(callbackId).getInt("code"));
        return Profile.getLoginUserKey();
    }

    /** The user's registration on the push server, once it holds that token. */
    private static JSONObject awaitRegistration(String userKey, String token) throws Exception {
        return TestHost.waitFor("the server holds no token " + token + " for " + userKey, () -> {
            // Polls until the registration exists and holds exactly this token, so a registration
            // still holding an earlier token keeps the wait going.
            JSONObject registration = server.push.registration(userKey, TestHost.GAME_CODE);
            return registration != null && registration.getString("token").equals(token) ? registration : null;
        });
    }

    /** The engine's call with a reply, made on its game thread; the reply that reached the engine. */
    private JSONObject replyTo(String callbackId, Runnable call) throws Exception {
        // The reply is read only after the call has returned on the game thread.
        onGameThread(call);
        return TestHost.reply(callbackId);
    }

    /**
     * Substring match across every log entry captured so far.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fcmSenderIdSetOnTheGameThreadGetsATokenThatTheLoginsProfileRegisters() throws Exception {
        activity = TestHost.startGame(server);
        onGameThread(() -> plugin.SetFCMSenderID(SENDER_ID));
        JSONObject token = awaitPushToken();
        assertEquals("FCM", token.getString("type"));

        JSONObject registration = awaitRegistration(login("cb-login"), token.getString("push_token"));
        // startGame without a market starts a Google build, so the registration carries Google's
        // market code.
        assertEquals(String.valueOf(Market.GOOGLE.GetMarketCode(false)), registration.getString("market"));

        // The game's next start: Firebase already holds the token, so no new token reaches the SDK's service.
        newProcess();
        activity = TestHost.startGame(server);
        onGameThread(() -> plugin.SetFCMSenderID(SENDER_ID));
        assertEquals(token.toString(), awaitPushToken().toString());
        assertTrue(logged("Joyple Push initialize Success"));
    }

    @Test
    public void admRegistrationOnAFireDeviceReachesTheSdkAndTheServer() throws Exception {
        // The manufacturer is set before startGame so the SDK sees an Amazon device from startup;
        // no sender id is set, yet a token still comes.
        ShadowBuild.setManufacturer("Amazon");
        activity = TestHost.startGame(server, Market.AMAZON);

        JSONObject token = awaitPushToken();
        assertEquals("ADM", token.getString("type"));
        assertTrue(token.getString("push_token").startsWith("amzn1.adm-registration."));
        assertTrue(logged("Joyple Push initialize Success"));

        JSONObject registration = awaitRegistration(login("cb-login"), token.getString("push_token"));
        assertEquals(String.valueOf(Market.AMAZON.GetMarketCode(false)), registration.getString("market"));
    }

    /**
     * The engine logs in before the token has come, then registers the token itself: push is ready from then on,
     * and each call replies with what the server computed.
     */
    @Test
    public void pushServerCallsAfterTheEnginesTokenRegistrationReplyWithWhatTheServerComputed() throws Exception {
        activity = TestHost.startGame(server);
        String userKey = login("cb-login");
        // Logged in but no token yet: the status request fails with code 0 and errorCode -500.
        JSONObject notReady = replyTo("cb-early", () -> plugin.RequestPushStatus("cb-early"));
        assertEquals(0, notReady.getInt("code"));
        assertEquals(-500, notReady.getInt("errorCode"));

        onGameThread(() -> plugin.SetFCMSenderID(SENDER_ID));
        // The whole JSON text of GetPushToken is registered, and the server stores exactly that
        // string as the token.
        String pushToken = awaitPushToken().toString();
        assertEquals(1, replyTo("cb-register", () -> plugin.RequestRegisterPushToken(userKey, pushToken, "cb-register")).getInt("code"));
        assertEquals(pushToken, server.push.registration(userKey, TestHost.GAME_CODE).getString("token"));
        // Status 0 after registration; switching push off makes the server store status 2, which
        // RequestPushStatus then reads back.
        assertEquals(0, replyTo("cb-status", () -> plugin.RequestPushStatus("cb-status")).getJSONObject("responseData").getInt("status"));

        assertEquals(1, replyTo("cb-off", () -> plugin.SetPushEnabled(false, "cb-off")).getInt("code"));
        assertEquals(2, server.push.registration(userKey, TestHost.GAME_CODE).getInt("status"));
        assertEquals(2, replyTo("cb-status-off", () -> plugin.RequestPushStatus("cb-status-off")).getJSONObject("responseData").getInt("status"));
        // While push is off, SendToUser still replies 1, but the server records nothing sent.
        assertEquals(1, replyTo("cb-send-off", () -> plugin.SendToUser(userKey, "Hi", "Kept back", "cb-send-off")).getInt("code"));
        assertTrue(server.push.sent(userKey).isEmpty());

        assertEquals(1, replyTo("cb-on", () -> plugin.SetPushEnabled(true, "cb-on")).getInt("code"));
        assertEquals(1, replyTo("cb-send", () -> plugin.SendToUser(userKey, "Hi", "Sent", "cb-send")).getInt("code"));
        assertEquals("Sent", server.push.sent(userKey).get(0).getString("body"));
        // Exactly one message after switching back on: the one held back while off is never
        // delivered later.
        assertEquals(1, server.push.sent(userKey).size());
    }

    @Test
    public void admUnavailableReportsTheFailure() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        // A game built without ADM's permission.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
        // would throw.
        List<String> permissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        permissions.remove("com.amazon.device.messaging.permission.RECEIVE");
        info.requestedPermissions = permissions.toArray(new String[0]);

        activity = TestHost.startGame(server, Market.AMAZON);
        // Lets startup finish on the main looper before the failure log is checked.
        TestHost.idle();

        assertTrue(logged("Joyple Push initialize Fail.. Message : ADM service unavailable."));
        // With ADM unavailable, no token is ever stored and GetPushToken stays empty.
        assertEquals("", onGameThread(plugin::GetPushToken));
    }

    /** The notification with that title, once it is shown. */
    private Notification awaitNotification(String title) throws Exception {
        // Each poll runs services started since the last, so a message still being handled can
        // post its notification before the notifications are read.
        return TestHost.waitFor("no notification " + title, () -> {
            runStartedServices();
            for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return n;
                }
            }
            return null;
        });
    }

    @Test
    public void fcmAndAdmMessagesShowNotificationsWithTheIconsTheGameSet() throws Exception {
        activity = TestHost.startGame(server);
        onGameThread(() -> plugin.SetNotificationIconStyle("joyple_btn_google", "joyple_btn_apple"));
        // The small icon must resolve to the drawable id of the first name the game passed.
        int smallIcon = activity.getResources().getIdentifier("joyple_btn_google", "drawable", activity.getPackageName());

        // The FCM message reaches the SDK by starting its messaging service directly with a
        // RECEIVE intent whose extras hold the data.
        Robolectric.buildService(JoypleFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", SENDER_ID).putExtra("title", "Gift").putExtra("body", "A gift waits")).create().startCommand(0, 1);
        // The ADM message arrives as a broadcast targeted at the game's package, with that package
        // as its category.
        activity.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(activity.getPackageName())
                .setPackage(activity.getPackageName()).putExtra("title", "Event").putExtra("body", "The event starts"));

        for (String[] push : new String[][] {{"Gift", "A gift waits"}, {"Event", "The event starts"}}) {
            Notification shown = awaitNotification(push[0]);
            assertEquals(push[1], shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(smallIcon, shown.getSmallIcon().getResId());
            // The large icon is only checked for presence.
            assertNotNull(shown.getLargeIcon());
        }
    }

    @Test
    public void localPushShowsAtOnceWithoutDelayAndWhenItsAlarmFiresWithOne() throws Exception {
        activity = TestHost.startGame(server);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

        // Delay 0: notification 1 is posted during the call itself, and no alarm is scheduled.
        onGameThread(() -> plugin.SendLocalPush(1, false, 0, "Hello", "Shown at once"));
        Notification now = shadowOf(notifications).getNotification(1);
        assertEquals("Hello", now.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shown at once", now.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long before = System.currentTimeMillis();
        onGameThread(() -> plugin.SendLocalPush(2, false, 600, "Later", "In ten minutes"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Delay 600 sets an alarm at least 600,000 ms after the call, so the delay is read as
        // seconds, and notification 2 is not shown yet.
        assertTrue(alarm.getTriggerAtMs() >= before + 600_000);
        assertNull(shadowOf(notifications).getNotification(2));

        // Fires the alarm's PendingIntent by hand; idling the main looper lets its receiver post
        // notification 2.
        alarm.operation.send();
        TestHost.idle();
        Notification later = shadowOf(notifications).getNotification(2);
        assertEquals("Later", later.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("In ten minutes", later.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancelLocalPushAndCancelAllRemoveTheAlarms() throws Exception {
        activity = TestHost.startGame(server);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        onGameThread(() -> {
            // Three alarms with event ids 3, 4 and 5, all scheduled in one game-thread task.
            plugin.SendLocalPush(3, false, 60, "A", "a");
            plugin.SendLocalPush(4, false, 120, "B", "b");
            plugin.SendLocalPush(5, false, 180, "C", "c");
        });
        assertEquals(3, alarms.getScheduledAlarms().size());

        onGameThread(() -> plugin.CancelLocalPush(4));
        List<Integer> left = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's saved intent carries its event id under "local_push_event_id", with 0
            // if absent.
            left.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("local_push_event_id", 0));
        }
        assertEquals(Arrays.asList(3, 5), left);

        // Cancelling all removes the two alarms left by the cancel of 4.
        onGameThread(plugin::CancelAllLocalPush);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
