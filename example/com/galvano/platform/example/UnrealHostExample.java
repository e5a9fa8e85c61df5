/*
 * Drives the SDK's engine-facing plugin classes the way a game host does, inside a Robolectric
 * test. run starts the local PlatformServer and registers the game. start then builds the
 * GameActivity, gives the device an id and the package a signature, calls Init and waits for the
 * branch URL reply. Each remaining line of the calls file goes through split and then call. call
 * runs the reflected plugin method on the single game thread while the test thread idles the main
 * looper. It reports the return value, or for a void method the first effect seen: a started
 * activity, a view over the game, or a reply logged under GameActivity.TAG.
 */
package com.galvano.platform.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.Joyple;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.idp.JoypleAppleAuthInfo;
import com.galvano.platform.common.idp.JoypleEmailAuthInfo;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.server.PlatformServer;
import com.galvano.platform.ue4.JoypleConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of an Unreal game, and no more, under Robolectric: the server stand-in on loopback, the
 * engine's GameActivity joined to the SDK as the plugin's UPL additions do, the SDK's start, then each line of
 * the calls file made as the engine makes it through JNI, from a game thread. Run it with
 * {@code mvn -B -q -Pexample test -Dcalls=example/calls.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnrealHostExample {
    /**
     * Prefix joined to the first word of a calls line to name the plugin class; e.g. "Foo bar 1"
     * loads com.galvano.platform.ue4.plugin.Foo.
     */
    private static final String PLUGIN_PACKAGE = "com.galvano.platform.ue4.plugin.";
    /**
     * Longest wait in ms, used both for the branch reply in start and for a void call's effect in
     * call.
     */
    private static final long REPLY_WAIT_MS = 3000;

    /**
     * A single thread, so calls run one at a time in file order and always from the same thread,
     * named GameThread.
     */
    private final ExecutorService gameThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GameThread"));
    /**
     * Plugin instances keyed by class name, so instance methods of one class share one object and
     * its state across lines.
     */
    private final Map<String, Object> plugins = new HashMap<>();
    private GameActivity activity;

    @Test
    public void run() throws Exception {
        // Both can be set with -Dgame.code and -Dclient.secret; the server receives the same pair
        // through addGame before Init, so the SDK's requests name a registered game.
        int gameCode = Integer.getInteger("game.code", 1001);
        String secret = System.getProperty("client.secret", "example-client-secret");
        PlatformServer server = new PlatformServer().start();
        server.addGame(gameCode, secret);
        try {
            start(server, gameCode, secret);
            // Lines are trimmed; blank lines and lines starting with # are skipped, and every
            // other line is echoed with its outcome printed beneath it.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    System.out.println("  " + call(split(line.trim())));
                }
            }
        } finally {
            // Runs even when a line throws, so the game thread and the server are always stopped.
            gameThread.shutdownNow();
            server.stop();
        }
    }

    /** The engine's start: its activity, then Init on the UI thread, the branch URL, and the auth providers. */
    private void start(PlatformServer server, int gameCode, String secret) throws Exception {
        // An installed game is signed, and a device has an Android id; Robolectric's have none until given.
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3f9c2e7b1d4e60");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c0d")};
        // setup takes the activity through create, start and resume, so it has its content view
        // before the SDK is given it.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        JoypleConfig.UEGameActivity = activity;
        // The test thread is Robolectric's main thread, so Init here runs on the UI thread.
        Joyple.Common.Init(activity, secret, gameCode, Market.GOOGLE, LogLevel.DEBUG);

        // Set by the callback; null means no reply has come yet.
        AtomicReference<JoypleResult<JSONObject>> branch = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), branch::set);
        // Idles until the callback fires or 3000 ms pass; without idling, a reply posted to the
        // main looper would never run.
        for (long end = System.currentTimeMillis() + REPLY_WAIT_MS; branch.get() == null && System.currentTimeMillis() < end; ) {
            idle();
        }
        // Prints ok, the error code and message, or no answer; start carries on in every case.
        System.out.println("branch: " + (branch.get() == null ? "no answer"
                : branch.get().isSuccess() ? "ok" : branch.get().getErrorCode() + " " + branch.get().getErrorMessage()));
        // Each provider id falls back to its default when the system property is unset.
        Joyple.Common.SetAuthProviders(new JoypleGoogleAuthInfo(System.getProperty("google.client.id", "example-google-client-id")),
                new JoypleFacebookAuthInfo(System.getProperty("facebook.app.id", "example-facebook-app-id")),
                new JoypleAppleAuthInfo(), new JoypleEmailAuthInfo());
    }

    /** One call as JNI makes it: the method found by name and argument count, each argument converted. */
    private String call(List<String> words) throws Exception {
        // An unknown first word makes Class.forName throw ClassNotFoundException, which ends run.
        Class<?> plugin = Class.forName(PLUGIN_PACKAGE + words.get(0));
        // Words after the class and method names are the arguments, and their count picks the
        // method.
        List<String> args = words.subList(2, words.size());
        Method method = null;
        for (Method m : plugin.getMethods()) {
            // When several public methods share the name and the count, the last one getMethods
            // lists is kept.
            if (m.getName().equals(words.get(1)) && m.getParameterTypes().length == args.size()) {
                method = m;
            }
        }
        if (method == null) {
            return "no method " + words.get(1) + " with " + args.size() + " arguments";
        }
        // Each word is converted to its parameter's type; e.g. for (int, String) the words 3 cb
        // give 3 and "cb".
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(method.getParameterTypes()[i], args.get(i));
        }
        // Static methods are invoked with no target; instance methods reuse the one instance per
        // class.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : plugin(plugin);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child count taken before the call; a larger count afterwards means the call put a view
        // over the game.
        int views = content.getChildCount();
        // Effectively final copy, so the lambda can capture it.
        Method chosen = method;
        Future<Object> result = gameThread.submit(() -> chosen.invoke(target, values));
        // The main looper is idled while the game thread runs. This lets work that the call posts
        // to the UI thread run, so a call waiting on it can finish.
        while (!result.isDone()) {
            idle();
        }
        Object value;
        try {
            value = result.get();
        } catch (ExecutionException e) {
            // The ExecutionException wraps the InvocationTargetException from invoke, whose cause
            // is what the plugin method threw.
            return "threw " + e.getCause().getCause();
        }
        if (method.getReturnType() != void.class) {
            // A non-void method's result is the answer, and nothing further is awaited.
            return String.valueOf(value);
        }
        // By the calls file's convention the last argument is the callback id; with no arguments
        // it is null.
        String callbackId = args.isEmpty() ? null : args.get(args.size() - 1);
        for (long end = System.currentTimeMillis() + REPLY_WAIT_MS; System.currentTimeMillis() < end; ) {
            idle();
            // The checks run in this order on each pass, so a started activity is reported before
            // an added view or a logged reply.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return "started " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
            }
            if (content.getChildCount() > views) {
                // The newest child of the content frame is taken as the view the call added.
                return "shows " + content.getChildAt(content.getChildCount() - 1).getClass().getName() + " over the game";
            }
            String reply = reply(callbackId);
            if (reply != null) {
                return reply;
            }
        }
        // A call that has no reply shows its effect on the device: notifications shown and alarms set.
        return "no reply (notifications shown: "
                + shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size()
                + ", alarms set: " + shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size() + ")";
    }

    /**
     * Created on first use with the public no-argument constructor, on the test thread rather than
     * the game thread.
     */
    private Object plugin(Class<?> type) throws Exception {
        if (!plugins.containsKey(type.getName())) {
            plugins.put(type.getName(), type.getConstructor().newInstance());
        }
        return plugins.get(type.getName());
    }

    /**
     * Only int, long, float and boolean are parsed; any other parameter type gets the word as a
     * String. A malformed number throws NumberFormatException out of run, and parseBoolean gives
     * false for anything but "true" in any letter case.
     */
    private static Object convert(Class<?> type, String arg) {
        if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == long.class) {
            return Long.parseLong(arg);
        } else if (type == float.class) {
            return Float.parseFloat(arg);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(arg);
        }
        return arg;
    }

    /** The reply with that callback id that reached the game activity, or null. */
    private static String reply(String callbackId) throws Exception {
        // Each item's JSON is taken from its first {; the log is scanned from its start, and the
        // first item with a matching id is returned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
            String json = item.msg.substring(item.msg.indexOf('{'));
            // String.valueOf turns a null id into "null", and optString gives "" for an item with
            // no callbackID, so such items never match a real id.
            if (String.valueOf(callbackId).equals(new JSONObject(json).optString("callbackID"))) {
                return json;
            }
        }
        return null;
    }

    /** Words split on white space; a double-quoted word may hold spaces. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        // The quoted alternative is tried first: Foo bar "a b" 2 gives Foo, bar, a b and 2. Empty
        // quotes give an empty word, and a quoted word cannot itself hold a quote.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    private static void idle() throws InterruptedException {
        // Runs the main looper's queued tasks, then sleeps 5 ms so the game thread and the server
        // get time before the next check.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }
}
