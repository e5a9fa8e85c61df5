/*
 * Checks which notices the server returns for the game's request. The class seeds the server once
 * with notices in all four lists and adds some that must not match: one for another game code, one
 * for market 5, one needing a minimum level and vip, and one in Japanese. Each test starts the
 * game, sets a language and asks for notices, with or without level and vip, then compares the
 * titles in the common list. The titles that come back show which filters were applied for game
 * code, language, market, player data and user key.
 */
package com.galvano.platform.common.notice;

import static com.galvano.platform.TestHost.GAME_CODE;
import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galvano.platform.Galvano;
import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.notice.model.CommonNoticeInfo;
import com.galvano.platform.ue4.plugin.AuthPlugin;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The game asks for its notices; the server answers those meant for the game, language, market and player.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends ServerTest {
    @BeforeClass
    public static void setUpServer() throws Exception {
        // The first JSON object holds the filters a request must match, the second the notice's
        // own fields.
        server.sys.addNotice(GAME_CODE, "noticeList", new JSONObject().put("lan", "en"), new JSONObject().put("title", "Patch notes"));
        // This notice is limited to market 1 and still comes back in the first test, so market 1
        // matches the game as started here.
        server.sys.addNotice(GAME_CODE, "imageNoticeList", new JSONObject().put("lan", "en").put("market", 1),
                new JSONObject().put("title", "Sale").put("image_path", "https://cdn.example/sale.png"));
        server.sys.addNotice(GAME_CODE, "bannerNoticeList", new JSONObject().put("lan", "en"), new JSONObject().put("banner_path", "https://cdn.example/b.png"));
        server.sys.addNotice(GAME_CODE, "webviewNoticeList", new JSONObject().put("lan", "en"), new JSONObject().put("url", "https://news.example/1"));
        server.sys.addNotice(GAME_CODE + 1, "noticeList", new JSONObject().put("lan", "en"), new JSONObject().put("title", "Other game"));
        // Limited to market 5, so it must never appear in these tests.
        server.sys.addNotice(GAME_CODE, "noticeList", new JSONObject().put("lan", "en").put("market", 5), new JSONObject().put("title", "ONE store"));
        // Needs level 10 and vip 2. Level 12 with vip 2 gets it; level 12 with vip 1 does not.
        server.sys.addNotice(GAME_CODE, "noticeList", new JSONObject().put("lan", "en").put("min_lv", 10).put("min_vip", 2),
                new JSONObject().put("title", "Veterans"));
        server.sys.addNotice(GAME_CODE, "noticeList", new JSONObject().put("lan", "ja"), new JSONObject().put("title", "Patch notes ja"));
    }

    private static JoypleNoticeInfos notices(Activity activity, int level, int vip) throws Exception {
        AtomicReference<JoypleResult<JoypleNoticeInfos>> result = new AtomicReference<>();
        Joyple.Common.RequestNoticeInfosWithUserData(activity, level, vip, result::set);
        return await(result).getContent();
    }

    private static List<String> titles(JoypleNoticeInfos infos) {
        List<String> titles = new ArrayList<>();
        // Only the common list's titles are compared, so the other three lists are checked
        // separately.
        for (CommonNoticeInfo info : infos.getCommonNoticeInfos()) {
            titles.add(info.getTitle());
        }
        return titles;
    }

    @Test
    public void noticesComeInFourListsForTheGameMarketAndPlayer() throws Exception {
        Activity activity = TestHost.startGame(server);
        Joyple.Common.SetJoypleLanguage("en");

        AtomicReference<JoypleResult<JoypleNoticeInfos>> result = new AtomicReference<>();
        Joyple.Common.RequestNoticeInfos(activity, result::set);
        JoypleNoticeInfos infos = await(result).getContent();
        // A plain request carries no player data, so Veterans is left out, as are the other
        // game's, the market 5 and the Japanese notices.
        assertEquals(List.of("Patch notes"), titles(infos));
        assertEquals("https://cdn.example/sale.png", infos.getImageNoticeInfos().get(0).getImagePath());
        assertEquals("https://cdn.example/b.png", infos.getBannerNoticeInfos().get(0).getBannerPath());
        assertEquals("https://news.example/1", infos.getWebviewNoticeInfos().get(0).getUrl());

        assertEquals(List.of("Patch notes", "Veterans"), titles(notices(activity, 12, 2)));
        assertEquals(List.of("Patch notes"), titles(notices(activity, 12, 1)));
    }

    @Test
    public void theLanguageSetByTheGameChoosesTheNotices() throws Exception {
        Activity activity = TestHost.startGame(server);
        Galvano.getInstance().setJoypleLanguage("ja");

        assertEquals("ja", Galvano.getInstance().getJoypleLanguage());
        // -100 is below every minimum, so only the Japanese notice without player limits is
        // returned.
        assertEquals(List.of("Patch notes ja"), titles(notices(activity, -100, -100)));
    }

    @Test
    public void aNoticeForOneUserReachesOnlyThatUser() throws Exception {
        Activity activity = TestHost.startGame(server);
        Joyple.Common.SetJoypleLanguage("en");
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        auth.Login(1, "login");
        assertEquals(1, TestHost.reply("login").getInt("code"));
        // These are added after login so the logged-in user's key can be used. The server applies
        // them to the next request.
        server.sys.addNotice(GAME_CODE, "noticeList", new JSONObject().put("userkey", Profile.getLoginUserKey()), new JSONObject().put("title", "For you"));
        server.sys.addNotice(GAME_CODE, "noticeList", new JSONObject().put("userkey", "99999999"), new JSONObject().put("title", "For another"));

        // The seeded notice comes first and the later user notice second; the other user's notice
        // is filtered out.
        assertEquals(List.of("Patch notes", "For you"), titles(notices(activity, -100, -100)));
    }
}
