package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.epicgames.ue4.GameActivity;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.Market;
import com.galvano.platform.push.JoypleFirebaseMessagingService;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.server.PlatformServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's push calls, made from its game thread as JNI makes them: registration with FCM and ADM, local
 * pushes and their alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePluginTest {
    private static final String SENDER_ID = "123456789012";
    private static PlatformServer server;
    private static final ExecutorService gameThread = Executors.newSingleThreadExecutor();

    private final MessagePlugin plugin = new MessagePlugin();
    private GameActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        gameThread.shutdownNow();
    }

    /** Each test is a new start of the game's process: the push service as the process first makes it. */
    @Before
    public void newProcess() throws Exception {
        JoyplePushService fresh = new JoyplePushService();
        for (Field field : JoyplePushService.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(JoyplePushService.getInstance(), field.get(fresh));
            }
        }
    }

    private <T> T onGameThread(Callable<T> call) throws Exception {
        return gameThread.submit(call).get();
    }

    private void onGameThread(Runnable call) throws Exception {
        gameThread.submit(call).get();
    }

    /** Android runs the services that the SDK or the stand-ins started, as it does on a device. */
    private static void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (ADMMessageHandlerBase.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(ADMMessageHandlerBase.class), intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /** The engine's GetPushToken once a token has come, read as JSON. */
    private JSONObject awaitPushToken() throws Exception {
        for (int i = 0; i < 500; i++) {
            runStartedServices();
            TestHost.idle();
            String token = onGameThread(plugin::GetPushToken);
            if (!token.isEmpty()) {
                return new JSONObject(token);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no push token");
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fcmSenderIdSetOnTheGameThreadGetsATokenAndReportsSuccess() throws Exception {
        activity = TestHost.startGame(server);
        onGameThread(() -> plugin.SetFCMSenderID(SENDER_ID));
        JSONObject token = awaitPushToken();
        assertEquals("FCM", token.getString("type"));
        assertFalse(token.getString("push_token").isEmpty());

        // The game's next start: Firebase already holds the token, so no new token reaches the SDK's service.
        newProcess();
        activity = TestHost.startGame(server);
        onGameThread(() -> plugin.SetFCMSenderID(SENDER_ID));
        assertEquals(token.toString(), awaitPushToken().toString());
        assertTrue(logged("Joyple Push initialize Success"));
    }

    @Test
    public void admRegistrationOnAFireDeviceHandsTheRegistrationIdToTheSdk() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        activity = TestHost.startGame(server, Market.AMAZON);

        JSONObject token = awaitPushToken();
        assertEquals("ADM", token.getString("type"));
        assertTrue(token.getString("push_token").startsWith("amzn1.adm-registration."));
        assertTrue(logged("Joyple Push initialize Success"));
    }

    @Test
    public void admUnavailableReportsTheFailure() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        // A game built without ADM's permission.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        List<String> permissions = new java.util.ArrayList<>(Arrays.asList(info.requestedPermissions));
        permissions.remove("com.amazon.device.messaging.permission.RECEIVE");
        info.requestedPermissions = permissions.toArray(new String[0]);

        activity = TestHost.startGame(server, Market.AMAZON);
        TestHost.idle();

        assertTrue(logged("Joyple Push initialize Fail.. Message : ADM service unavailable."));
        assertEquals("", onGameThread(plugin::GetPushToken));
    }

    /** The notification with that title, once it is shown. */
    private Notification awaitNotification(String title) throws Exception {
        for (int i = 0; i < 500; i++) {
            runStartedServices();
            TestHost.idle();
            for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return n;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void fcmAndAdmMessagesShowNotificationsWithTheIconsTheGameSet() throws Exception {
        activity = TestHost.startGame(server);
        onGameThread(() -> plugin.SetNotificationIconStyle("joyple_btn_google", "joyple_btn_apple"));
        int smallIcon = activity.getResources().getIdentifier("joyple_btn_google", "drawable", activity.getPackageName());

        Robolectric.buildService(JoypleFirebaseMessagingService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", SENDER_ID).putExtra("title", "Gift").putExtra("body", "A gift waits")).create().startCommand(0, 1);
        activity.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(activity.getPackageName())
                .setPackage(activity.getPackageName()).putExtra("title", "Event").putExtra("body", "The event starts"));

        for (String[] push : new String[][] {{"Gift", "A gift waits"}, {"Event", "The event starts"}}) {
            Notification shown = awaitNotification(push[0]);
            assertEquals(push[1], shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(smallIcon, shown.getSmallIcon().getResId());
            assertNotNull(shown.getLargeIcon());
        }
    }

    @Test
    public void localPushShowsAtOnceWithoutDelayAndWhenItsAlarmFiresWithOne() throws Exception {
        activity = TestHost.startGame(server);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

        onGameThread(() -> plugin.SendLocalPush(1, false, 0, "Hello", "Shown at once"));
        Notification now = shadowOf(notifications).getNotification(1);
        assertEquals("Hello", now.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shown at once", now.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long before = System.currentTimeMillis();
        onGameThread(() -> plugin.SendLocalPush(2, false, 600, "Later", "In ten minutes"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 600_000);
        assertEquals(null, shadowOf(notifications).getNotification(2));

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
            plugin.SendLocalPush(3, false, 60, "A", "a");
            plugin.SendLocalPush(4, false, 120, "B", "b");
            plugin.SendLocalPush(5, false, 180, "C", "c");
        });
        assertEquals(3, alarms.getScheduledAlarms().size());

        onGameThread(() -> plugin.CancelLocalPush(4));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(60, (alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis() + 999) / 1000);

        onGameThread(plugin::CancelAllLocalPush);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
