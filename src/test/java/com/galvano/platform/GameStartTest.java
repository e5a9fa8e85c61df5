package com.galvano.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.server.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The game's start: Init on its activity, then the branch request against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private static final int GAME_CODE = 77;
    private static final String SECRET = "start-test-secret";

    private PlatformServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer().start();
        server.addGame(GAME_CODE, SECRET);
        // An installed app is signed; Robolectric's package has no signature until one is given.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c0d")};
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", ref.get());
        return ref.get();
    }

    @Test
    public void startInitialisesTheSdkAndLearnsTheServerUrls() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Joyple.Common.Init(activity, SECRET, GAME_CODE, Market.GOOGLE, LogLevel.DEBUG);

        assertEquals(SECRET, com.galvano.platform.account.core.Joyple.getInstance().getClientSecret());
        assertEquals(GAME_CODE, GameInfoManager.GetInstance().GetGameCode());
        assertFalse(LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error").isEmpty());

        AtomicReference<JoypleResult<JSONObject>> branch = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), branch::set);
        assertTrue(await(branch).isSuccess());
        assertEquals(server.baseUrl() + "/sys", JoypleServer.getInstance().getCommonServerUrl());
        assertEquals(server.baseUrl() + "/bill", JoypleServer.getInstance().getBillServerUrl());

        // The key info request that follows the branch reply is answered with the server's key.
        AtomicReference<JoypleResult<CryptoInfo>> key = new AtomicReference<>();
        GameInfoManager.GetInstance().RequestCrytInfo(key::set);
        assertTrue(await(key).isSuccess());
        assertEquals(server.keyInfo(SECRET).getString("k"), key.get().getContent().GetgKey());
    }

    @Test
    public void unknownGameGetsTheServersErrorAndNoUrls() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Joyple.Common.Init(activity, SECRET, GAME_CODE + 1, Market.GOOGLE, LogLevel.DEBUG);

        AtomicReference<JoypleResult<JSONObject>> branch = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), branch::set);
        assertFalse(await(branch).isSuccess());
        assertEquals(-100, branch.get().getErrorCode());
    }
}
