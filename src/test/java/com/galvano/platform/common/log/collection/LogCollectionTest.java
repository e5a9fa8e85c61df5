/*
 * Before any test runs, the class sets the server's log level to 3. Tests send logs through
 * JoypleLogManager, and received polls the server's records until one with the given log code
 * appears. The second test makes the server refuse logs so that one send fails. It then triggers
 * the default uncaught exception handler, which by then is the SDK's, and checks that the crash
 * reached the LogLocalDataSource preferences file before the game's own handler ran. A second
 * start must then send both kept records.
 */
package com.galvano.platform.common.log.collection;

import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.GameInfoManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's logs reach the log server; those that could not be sent, and crash records, are kept and sent later.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCollectionTest extends ServerTest {
    @BeforeClass
    public static void setUpServer() throws Exception {
        server.setLogLevel(3);
    }

    /** Idles until the log server has the record with that log code. */
    private static JSONObject received(int logCode) throws Exception {
        // waitFor reruns the lambda until it returns a non-null record and fails with the message
        // if none arrives. Log codes are compared as strings.
        return TestHost.waitFor("no record " + logCode, () -> {
            for (JSONObject r : server.sys.logRecords()) {
                if (r.getString("log_code").equals(String.valueOf(logCode))) {
                    return r;
                }
            }
            return null;
        });
    }

    @Test
    public void errorAndInfoLogsReachTheLogServer() throws Exception {
        TestHost.startGame(server);
        JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 1001, -5, "pay failed", new ExtraLogInfo("order", "A-1"));
        JoypleLogManager.getInstance().sendInfoLog(LogInfo.LogSubType.SYSTEM, 1002, "restored");

        JSONObject error = received(1001);
        assertEquals("error", error.getString("log_type"));
        // The record's data field is itself JSON text and has to be parsed a second time.
        JSONObject data = new JSONObject(error.getString("data"));
        assertEquals("pay failed", data.getString("error_message"));
        assertEquals("A-1", data.getJSONObject("error_extra").getString("order"));
        assertEquals(String.valueOf(TestHost.GAME_CODE), error.getString("joyple_game_code"));
        // For an info log, data is the message text itself, not a JSON object.
        assertEquals("restored", received(1002).getString("data"));
    }

    /** A device's apply(): the write to disk is queued for later (Robolectric's waits for it). */
    @Implements(className = "android.app.SharedPreferencesImpl$EditorImpl", isInAndroidSdk = false)
    public static class DeviceApply {
        @RealObject
        private Object editor;

        @Implementation
        protected void apply() {
            // directlyOn calls the framework's own apply, bypassing the Robolectric shadow that
            // would otherwise replace it.
            Shadow.directlyOn(editor, "android.app.SharedPreferencesImpl$EditorImpl", "apply");
        }
    }

    @Test
    @Config(shadows = DeviceApply.class)
    public void unsentAndCrashRecordsAreKeptOnDiskAndSentOnTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<String> onDisk = new AtomicReference<>();
        // The game's own handler, which ends the process (a proxy: the SDK takes a handler of its own package for its own).
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Thread.UncaughtExceptionHandler.class},
                (proxy, method, args) -> {
                    // The records' file, in the preferences of the context that the SDK keeps.
                    File store = GameInfoManager.GetInstance().GetMainContext().getSharedPreferencesPath("LogLocalDataSource");
                    // The file is read at the moment the game's handler is reached. A missing file
                    // gives "", so a failed assertion prints what was on disk.
                    onDisk.set(store.exists() ? new String(Files.readAllBytes(store.toPath())) : "");
                    return null;
                }));
        try {
            TestHost.startGame(server);
            // Logs are refused only after the start, so error 1003 cannot be sent and has to be
            // kept.
            server.sys.refuseLogs(true);
            JoypleLogManager.getInstance().sendErrorLog(LogInfo.LogSubType.JOYPLE, 1003, -5, "offline");
            // The sleep gives the background send time to fail before idle runs its callbacks.
            Thread.sleep(300);
            TestHost.idle();
            // Calls whichever handler is installed at this point, which the test expects to be the
            // SDK's, passing the crash on to the game's proxy.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertTrue(onDisk.get(), onDisk.get().contains("boom"));
        } finally {
            // Restores the JVM-wide handler and the server, so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.sys.refuseLogs(false);
        }

        // A fresh start sends the kept records: the offline error and the crash, which carries log
        // code 99999.
        TestHost.startGame(server);
        assertEquals("offline", new JSONObject(received(1003).getString("data")).getString("error_message"));
        JSONObject crash = received(99999);
        assertEquals("crash", crash.getString("log_type"));
        assertTrue(new JSONObject(crash.getString("data")).getString("reason").contains("boom"));
    }
}
