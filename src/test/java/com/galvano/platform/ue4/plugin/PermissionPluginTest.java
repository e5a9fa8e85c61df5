/*
 * Checks PermissionPlugin's storage permission request end to end: the request reaches the
 * activity, the test answers it through onRequestPermissionsResult, and the JSON reply under the
 * callback id is checked. A grant replies code 1 with USER_ALLOWED; a denial replies code 0,
 * errorCode -604 and USER_DENIED.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.TestHost;
import com.galvano.platform.ue4.JoypleConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine asks for a permission; Android's answer comes back to the host, which hands it to the SDK, and the
 * reply reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    private GameActivity activity;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume; setting
        // JoypleConfig.UEGameActivity makes the plugin request through this activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        JoypleConfig.UEGameActivity = activity;
        ShadowLog.clear();
    }

    private JSONObject answer(int grant) throws Exception {
        // The request is posted to the main thread, so the looper must idle before the activity
        // records it.
        PermissionPlugin.RequestPermission(STORAGE, true, "cb-7");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("Android was not asked", request);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // Answers as Android would, with one result for the one permission asked.
        activity.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {grant});
        return TestHost.reply("cb-7");
    }

    @Test
    public void grantedPermissionRepliesAllowed() throws Exception {
        JSONObject reply = answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, reply.getInt("code"));
        // The reply's key is spelled "permisison_status", so the lookup must use that spelling.
        assertEquals("USER_ALLOWED", reply.getJSONObject("responseData").getString("permisison_status"));
    }

    @Test
    public void deniedPermissionRepliesFailureWithTheDeniedCode() throws Exception {
        JSONObject reply = answer(PackageManager.PERMISSION_DENIED);
        assertEquals(0, reply.getInt("code"));
        assertEquals(-604, reply.getInt("errorCode"));
        assertEquals("USER_DENIED", reply.getJSONObject("responseData").getString("permisison_status"));
    }
}
