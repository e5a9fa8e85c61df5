/*
 * Exercises the game's policy flows against the test server. setUpServer registers three policies
 * and an en terms page once for the class, and each test reaches them through Joyple.Common,
 * Galvano or AuthPlugin. Robolectric records the screens the SDK starts but does not run them. The
 * tests take each started Intent, build the activity from it, act on its views, and hand its
 * result back to the starter with receiveResult. The policy screen is reached through
 * JoypleProxyActivity, so openPolicyScreen keeps the proxy and the screen's Intent in fields for
 * that hand-back.
 */
package com.galvano.platform.common.policy;

import static com.galvano.platform.TestHost.GAME_CODE;
import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.platform.Galvano;
import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.ui.view.GalvanoAgreementView;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleProxyActivity;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.galvano.platform.ue4.plugin.AuthPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The game's policies: the list and the terms page from the server, the policy screen, the click-wrap overlay, and
 * the logged-in user's agreements.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest extends ServerTest {
    /**
     * The page URL the server gives for language en; the click-wrap's service link must open
     * exactly this address.
     */
    private static final String TERMS = "https://terms.example/en";
    /**
     * Set by openPolicyScreen and used to deliver the policy screen's result to the proxy; null in
     * tests that do not open the screen.
     */
    private Activity proxy;
    private Intent screenIntent;

    @BeforeClass
    public static void setUpServer() throws Exception {
        // The policies are added as PRIVACY, SERVICE, NIGHT_PUSH with orderings 2, 1, 3.
        // RequestPolicyInfo returns them in this order, while the policy screen lists them by
        // ordering, SERVICE first.
        server.sys.addPolicy(GAME_CODE, new JSONObject().put("ordering", 2).put("type", "PRIVACY").put("required", "Y")
                .put("url", "https://privacy.example").put("comment", "(Required) Privacy").put("company", "Galvano"));
        server.sys.addPolicy(GAME_CODE, new JSONObject().put("ordering", 1).put("type", "SERVICE").put("required", "Y")
                .put("url", "https://service.example").put("comment", "(Required) Terms").put("company", "Galvano"));
        // The only optional policy, and it has an empty url.
        server.sys.addPolicy(GAME_CODE, new JSONObject().put("ordering", 3).put("type", "NIGHT_PUSH").put("required", "N")
                .put("url", "").put("comment", "Night push").put("company", "Galvano"));
        // Only en gets a page, so a request for fr fails with -100.
        server.sys.setPolicyPage(GAME_CODE, "en", new JSONObject().put("url2", TERMS));
    }

    /** A game whose player has not agreed to the terms yet. */
    private static Activity startGame() throws Exception {
        Activity activity = TestHost.startGame(server);
        // This is the account core's Joyple class, not the public API. Setting its EULA flag to
        // false makes the flows treat the player as not yet agreed.
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        return activity;
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        // Polls the shadow until an Intent appears; getNextStartedActivity removes the Intent it
        // returns, so each call takes the next start in order.
        return TestHost.waitFor("no screen was started", () -> shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void policyListAndTermsPageComeFromTheServer() throws Exception {
        Activity activity = TestHost.startGame(server);

        AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> info = new AtomicReference<>();
        Joyple.Common.RequestPolicyInfo(activity, info::set);
        // Server order: index 0 is PRIVACY, 1 is SERVICE with its url, 2 is the optional
        // NIGHT_PUSH.
        List<JoyplePolicyInfo> policies = await(info).getContent();
        assertEquals(PolicyType.PRIVACY, policies.get(0).getType());
        assertEquals("https://service.example", policies.get(1).getUrl());
        assertFalse(policies.get(2).isRequired());

        AtomicReference<JoypleResult<JSONObject>> page = new AtomicReference<>();
        Joyple.Common.RequestPolicyUrl(activity, "en", page::set);
        assertEquals(TERMS, await(page).getContent().getString("url2"));
        AtomicReference<JoypleResult<JSONObject>> none = new AtomicReference<>();
        // Galvano.getPolicyURL asks for the same page; fr was never set, so the result carries
        // error code -100 instead of throwing.
        Galvano.getPolicyURL(activity, "fr", none::set);
        assertEquals(-100, await(none).getErrorCode());
    }

    /** The policy screen that ShowPolicyUI starts through the result proxy; choices gets the list it returns. */
    private JoyplePolicyActivity openPolicyScreen(AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> choices) throws Exception {
        Activity activity = startGame();
        // ShowPolicyUI starts JoypleProxyActivity, and the proxy in turn starts
        // JoyplePolicyActivity, so two started Intents are taken one after the other.
        Joyple.Common.ShowPolicyUI(activity, choices::set);
        proxy = Robolectric.buildActivity(JoypleProxyActivity.class, nextStarted(activity)).setup().get();
        screenIntent = nextStarted(proxy);
        return Robolectric.buildActivity(JoyplePolicyActivity.class, screenIntent).setup().get();
    }

    /** The result proxy starts the caller's screen once, also when it is made again from saved state, and never itself. */
    @Test
    public void resultProxyStartsTheCallersScreenOnce() throws Exception {
        Activity activity = startGame();
        Joyple.Common.ShowPolicyUI(activity, result -> { });
        ActivityController<JoypleProxyActivity> controller =
                Robolectric.buildActivity(JoypleProxyActivity.class, nextStarted(activity)).setup();
        // The first setup of the proxy starts the policy screen by its class name.
        assertEquals(JoyplePolicyActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        // recreate rebuilds the proxy as from saved state; a second start of the screen would make
        // the null check fail.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // With null as the second argument the proxy has nothing to start, and it must not start
        // another proxy either.
        JoypleProxyActivity.RunJoypleActivity(activity, null, new ResultReceiver(null));
        Activity empty = Robolectric.buildActivity(JoypleProxyActivity.class, nextStarted(activity)).setup().get();
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    /** A tap as the user's finger makes it: a view that is not clickable ignores it. */
    private static void tap(View view) {
        // Down and then up at (0, 0) go through the view's own touch handling, so a view that is
        // not clickable or enabled ignores them. performClick, by contrast, calls the listener
        // regardless.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Lets work posted by the click run before the caller checks the result.
        TestHost.idle();
    }

    @Test
    public void policyScreenReturnsTheChoices() throws Exception {
        AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> choices = new AtomicReference<>();
        JoyplePolicyActivity screen = openPolicyScreen(choices);
        assertEquals("Terms and Policies", ((TextView) screen.findViewById(JR.id("joyple_policy_title"))).getText().toString());
        LinearLayout items = screen.findViewById(JR.id("joyple_policy_content"));
        assertEquals("(Required) Terms", ((TextView) items.getChildAt(0).findViewById(JR.id("joyple_policy_text"))).getText().toString());
        // Back, and "Agree" before every required policy is checked, leave the screen open.
        screen.onBackPressed();
        tap(screen.findViewById(JR.id("joyple_policy_agree_btn")));
        assertFalse(screen.isFinishing());
        // Checking the optional night-push box shows a toast confirming the choice. It is
        // unchecked again below, so the returned list has it not agreed.
        items.getChildAt(2).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        TestHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("You agreed to receive night notifications."));
        items.getChildAt(2).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        // Items 0 and 1 are the two required policies in screen order, SERVICE then PRIVACY; with
        // both checked, the agree tap finishes the screen.
        items.getChildAt(0).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        items.getChildAt(1).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        tap(screen.findViewById(JR.id("joyple_policy_agree_btn")));
        assertTrue(screen.isFinishing());
        // The screen's result code and data are handed to the proxy by hand, and this is what
        // delivers the list to choices.
        shadowOf(proxy).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // Returned in screen order: SERVICE and PRIVACY agreed, NIGHT_PUSH not.
        List<JoyplePolicyInfo> agreed = await(choices).getContent();
        assertEquals(PolicyType.SERVICE, agreed.get(0).getType());
        assertTrue(agreed.get(0).isAgreePolicy() && agreed.get(1).isAgreePolicy());
        assertFalse(agreed.get(2).isAgreePolicy());
    }

    /** The policy screen started a policy's page for a result but kept no hand on its result: its listener stayed. */
    @Test
    public void aPolicysPageClosesBackToThePolicyScreen() throws Exception {
        JoyplePolicyActivity screen = openPolicyScreen(new AtomicReference<>());
        LinearLayout items = screen.findViewById(JR.id("joyple_policy_content"));
        // The detail button of item 0, SERVICE, starts its page for a result, so the service url
        // is expected in the web view.
        tap(items.getChildAt(0).findViewById(JR.id("joyple_policy_btn_detail")));
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        JoypleWebViewActivity page = Robolectric.buildActivity(JoypleWebViewActivity.class, started).setup().get();
        assertEquals("https://service.example", shadowOf((WebView) page.findViewById(JR.id("joyple_webview_wv"))).getLastLoadedUrl());
        tap(page.findViewById(JR.id("joyple_webview_close_btn")));
        // Returning the page's close result to the policy screen is what should release the
        // listener it registered for that start.
        shadowOf(screen).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // false from handleOnActivityResult means no listener took the call, so none was left
        // waiting.
        assertFalse("a listener waits still", ActivityResultHelper.handleOnActivityResult(15013, Activity.RESULT_CANCELED, new Intent()));
    }

    @Test
    public void clickWrapOverlayStaysUntilTheUserAgrees() throws Exception {
        Activity activity = startGame();
        // The click-wrap is added as a view over the activity's content, not as a new activity, so
        // it is the last child of android.R.id.content.
        new AuthPlugin().ShowClickWrapByUI("cb-wrap");
        TestHost.idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertTrue(overlay instanceof GalvanoAgreementView);

        overlay.findViewById(JR.id("galvano_agreement_service_link")).performClick();
        // The service link opens a screen whose url extra is TERMS, the en page from setUpServer.
        assertEquals(TERMS, nextStarted(activity).getStringExtra("joyple_webview_url"));
        // Before the agree tap the callback must not have replied, so findReply gives null here
        // where reply would wait.
        assertNull("no answer before agreeing", TestHost.findReply("cb-wrap"));

        overlay.findViewById(JR.id("galvano_agreement_agree_btn")).performClick();
        // The agree reply lists PRIVACY and then SERVICE_AD, the latter agreed, and the overlay is
        // removed from its parent.
        JSONArray info = TestHost.reply("cb-wrap").getJSONObject("responseData").getJSONArray("info");
        assertEquals("PRIVACY", info.getJSONObject(0).getString("type"));
        assertEquals("SERVICE_AD", info.getJSONObject(1).getString("type"));
        assertTrue(info.getJSONObject(1).getBoolean("agreed"));
        assertNull(overlay.getParent());
    }

    @Test
    public void agreementsAreCheckedAndUpdatedForTheLoggedInUser() throws Exception {
        Activity activity = startGame();
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        // Login comes first: the agreement calls act on the user key that Profile holds for the
        // logged-in user.
        auth.Login(1, "login");
        assertEquals(1, TestHost.reply("login").getInt("code"));

        AtomicReference<JoypleResult<JoypleCheckUserPolicyResult>> before = new AtomicReference<>();
        Joyple.Common.CheckUserPolicy(activity, before::set);
        // All three policies are listed for the user with none agreed, so the required-policy
        // check is false.
        assertEquals(3, await(before).getContent().getJoypleUserPolicyInfoList().size());
        assertFalse(before.get().getContent().isAgreedRequirePolicy());

        AtomicReference<JoypleResult<Void>> list = new AtomicReference<>();
        // The list update and the single-policy update write to the same user. The server map
        // shows both: SERVICE and PRIVACY true, NIGHT_PUSH false.
        Joyple.Common.UpdateUserPolicy(activity, List.of(new JoyplePolicyInfo(PolicyType.SERVICE, true),
                new JoyplePolicyInfo(PolicyType.PRIVACY, true)), list::set);
        assertTrue(await(list).isSuccess());
        AtomicReference<JoypleResult<Void>> one = new AtomicReference<>();
        Galvano.getInstance().updateUserPolicy(activity, new JoyplePolicyInfo(PolicyType.NIGHT_PUSH, false), one::set);
        assertTrue(await(one).isSuccess());
        assertEquals(Map.of("SERVICE", true, "PRIVACY", true, "NIGHT_PUSH", false), server.sys.agreements(Profile.getLoginUserKey()));

        AtomicReference<JoypleResult<JoypleCheckUserPolicyResult>> after = new AtomicReference<>();
        Galvano.getInstance().checkUserPolicy(activity, after::set);
        // With both required policies agreed the check is true, and the account core's EULA flag,
        // which startGame cleared, is now set.
        assertTrue(await(after).getContent().isAgreedRequirePolicy());
        assertTrue(com.galvano.platform.account.core.Joyple.getInstance().isAllowedEULA());
    }
}
