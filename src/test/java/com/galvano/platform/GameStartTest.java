/*
 * Runs the SDK's start in Robolectric against the test server that ServerTest starts. A full start
 * checks the stored secret, game code, localized strings, learned server URLs and key info. A
 * failing database copy checks that no file is left behind, and an unknown game code checks the
 * branch error. Callbacks are captured in AtomicReferences and awaited by idling the main looper.
 */
package com.galvano.platform;

import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.epicgames.ue4.GameActivity;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.database.SQLiteHelper;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CryptoInfo;

import org.json.JSONObject;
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
public class GameStartTest extends ServerTest {
    @Test
    public void startInitialisesTheSdkAndLearnsTheServerUrls() throws Exception {
        TestHost.startGame(server);

        assertEquals(TestHost.SECRET, com.galvano.platform.account.core.Joyple.getInstance().getClientSecret());
        assertEquals(TestHost.GAME_CODE, GameInfoManager.GetInstance().GetGameCode());
        // A non-empty string for a known key shows that the start loaded the language data.
        assertFalse(LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error").isEmpty());
        // The branch reply maps services to paths under the test server's base URL: base plus
        // "/sys" for common and base plus "/bill" for billing.
        assertEquals(server.baseUrl() + "/sys", JoypleServer.getInstance().getCommonServerUrl());
        assertEquals(server.baseUrl() + "/bill", JoypleServer.getInstance().getBillServerUrl());
        // The key info request that follows the branch reply is answered with the server's key.
        AtomicReference<JoypleResult<CryptoInfo>> key = new AtomicReference<>();
        GameInfoManager.GetInstance().RequestCrytInfo(key::set);
        assertEquals(server.keyInfo(TestHost.SECRET).getString("k"), await(key).getContent().GetgKey());
    }

    /** A database that cannot be copied from the assets fails the start and leaves no empty file to be opened later. */
    @Test
    public void databaseThatCannotBeCopiedLeavesNoFile() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // No asset exists under this name, so initialize must throw SQLiteException.
            new SQLiteHelper(context, "absent.db").initialize();
            fail("the copy did not fail");
        } catch (SQLiteException expected) {
            assertFalse(context.getDatabasePath("absent.db").exists());
        } finally {
            // Building a helper under the real name restores the shared name for the tests that
            // follow, whether or not the copy failed.
            new SQLiteHelper(context, "joyple_sdk.db"); // the helpers share the name of the last one made
        }
    }

    @Test
    public void unknownGameGetsTheServersErrorAndNoUrls() throws Exception {
        TestHost.signPackage();
        // Unlike TestHost.initGame, this neither shuts down the thread pool nor sets
        // UEGameActivity.
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // GAME_CODE + 1 gives 78, a code the server was never given, so the branch request must
        // fail.
        Joyple.Common.Init(activity, TestHost.SECRET, TestHost.GAME_CODE + 1, Market.GOOGLE, LogLevel.DEBUG);

        AtomicReference<JoypleResult<JSONObject>> branch = new AtomicReference<>();
        Joyple.Common.RequestJoypleServiceURL(server.branchUrl(), branch::set);
        assertFalse(await(branch).isSuccess());
        assertEquals(-100, branch.get().getErrorCode());
    }
}
