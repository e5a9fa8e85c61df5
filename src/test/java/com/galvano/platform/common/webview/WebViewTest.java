/*
 * Opens pages through both public web view calls. Each started JoypleWebViewActivity must load the
 * given URL, and pressing close must reach the game's listener as a CLOSE_VIEW event. Robolectric
 * does not run the started activity, so closePage builds it from the recorded Intent and returns
 * its result to the game with receiveResult, which is what fires the listener.
 */
package com.galvano.platform.common.webview;

import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.galvano.platform.Galvano;
import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The game opens a page in the SDK's web view; closing it answers the game.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends ServerTest {
    /** Opens the page the call started, checks it, closes it and hands the result back to the game. */
    private static void closePage(Activity game, String url, boolean loadingBar) {
        // Takes the game's latest for-result start, so every page call must be followed by exactly
        // one closePage.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing by chance.
        assertEquals(loadingBar, started.getBooleanExtra("joyple_webview_enable_loading_bar", !loadingBar));
        JoypleWebViewActivity page = Robolectric.buildActivity(JoypleWebViewActivity.class, started).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(JR.id("joyple_webview_wv"))).getLastLoadedUrl());
        page.findViewById(JR.id("joyple_webview_close_btn")).performClick();
        assertTrue(page.isFinishing());
        // The finished page's result code and data are passed to the game by hand.
        shadowOf(game).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void pageOpensOnTheUrlAndItsCloseReachesTheGame() throws Exception {
        Activity game = TestHost.startGame(server);

        AtomicReference<JoypleResult<JoypleWebViewInfo>> closed = new AtomicReference<>();
        // ShowWebview is expected to start the page without the loading bar; Galvano.showWebview
        // with true below turns it on.
        Joyple.Common.ShowWebview(game, "https://news.example/1", closed::set);
        closePage(game, "https://news.example/1", false);
        assertEquals(JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW, await(closed).getContent().getEvent());

        AtomicReference<JoypleResult<JoypleWebViewInfo>> closedFull = new AtomicReference<>();
        Galvano.showWebview(game, true, "https://news.example/2", closedFull::set);
        closePage(game, "https://news.example/2", true);
        assertEquals(JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW, await(closedFull).getContent().getEvent());
    }
}
