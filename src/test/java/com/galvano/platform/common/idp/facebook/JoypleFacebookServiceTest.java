/*
 * Tests the Facebook service as the game uses it. Before each test a game is started, Facebook is
 * configured and initialised, and any session is expired, so every test begins signed out. For
 * login, the test builds FacebookActivity from the intent the service started for a result and
 * reads the token that screen issued. It then passes the screen's result back through
 * onActivityResult, which completes the login callback. The app-event test counts only the events
 * the logger recorded after it began.
 */
package com.galvano.platform.common.idp.facebook;

import static com.galvano.platform.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.epicgames.ue4.GameActivity;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookServerStandIn;
import com.facebook.login.LoginManager;
import com.galvano.platform.Joyple;
import com.galvano.platform.TestHost;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Facebook through JoypleFacebookService and FacebookImpl: login with the login screen, whose result the caller
 * hands to onActivityResult, the user from the Graph stand-in's /me, and the app events.
 */
@RunWith(RobolectricTestRunner.class)
public class JoypleFacebookServiceTest {
    /**
     * A singleton shared by every test in the class, which is why setup expires its session each
     * time.
     */
    private final JoypleFacebookService facebook = JoypleFacebookService.getInstance();
    private GameActivity activity;

    @Before
    public void startSignedOut() throws Exception {
        activity = TestHost.initGame(Market.GOOGLE);
        // The Facebook app id is registered before init is called.
        Joyple.Common.SetAuthProviders(new JoypleFacebookAuthInfo(TestHost.FACEBOOK_APP_ID));
        AtomicReference<JoypleResult<Void>> init = new AtomicReference<>();
        facebook.init(activity, init::set);
        assertTrue(await(init).isSuccess());
        // Drops any token left by an earlier test, so each test starts signed out.
        facebook.expires();
    }

    /**
     * Turns the callback-based autoLogin into a blocking call through await.
     */
    private JoypleResult<Void> autoLogin() throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        facebook.autoLogin(activity, result::set);
        return await(result);
    }

    @Test
    public void loginScreenGivesTokenUserAndEmailThenAutoLoginUntilExpires() throws Exception {
        AtomicReference<JoypleResult<Void>> login = new AtomicReference<>();
        facebook.login(activity, login::set);
        // The request code of the started screen must go back unchanged into onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, started.intent).setup().get();
        // The issued token JSON is read before it is handed on, so the test knows which token and
        // user id to expect.
        JSONObject issued = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra(LoginManager.EXTRA_TOKEN));
        facebook.onActivityResult(activity, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(await(login).isSuccess());

        String userId = issued.getString("user_id");
        // The expected email is the one the server object holds for the issued user id.
        String email = FacebookServerStandIn.getInstance(activity).getEmail(userId);
        assertEquals(issued.getString("token"), facebook.getFacebookAccessToken());
        assertEquals(userId, facebook.getfacebookUserID());
        assertEquals(email, facebook.getFacebookEmail());

        // autoLogin succeeds while the token is valid; after expires() the same call fails with
        // -500.
        assertTrue(autoLogin().isSuccess());
        assertEquals(email, facebook.getFacebookEmail());
        facebook.expires();
        assertEquals(-500, autoLogin().getErrorCode());
    }

    /** The overloads without a Bundle pass none, which FacebookImpl once logged through toString(). */
    @Test
    public void appEventsReachTheAppEventsLoggerWithTheirValuesAndParameters() throws Exception {
        // The logger's list spans the whole process, so recording its size first lets the test
        // take only its own events.
        int before = AppEventsLogger.getLoggedEvents().size();
        Bundle level = new Bundle();
        level.putInt("level", 3);

        facebook.activateApp(activity, TestHost.FACEBOOK_APP_ID);
        facebook.setIsDebugEnabled(true);
        // setIsDebugEnabled switches the APP_EVENTS logging behaviour on, and later off again.
        assertTrue(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS));
        facebook.logEventWithType(activity, "tutorial");
        facebook.logEventWithType(activity, "coins", 2.5);
        facebook.logEventWithType(activity, "stage", 3.5, level);
        facebook.logEventWithType(activity, "boss", level);
        facebook.logPurchaseWithType(activity, new BigDecimal("9.99"), Currency.getInstance("USD"));
        facebook.logPurchaseWithType(activity, new BigDecimal("1200"), Currency.getInstance("KRW"), level);
        facebook.setIsDebugEnabled(false);
        assertFalse(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS));
        // Lets queued event work finish before the list is read.
        TestHost.idle();

        List<Bundle> events = AppEventsLogger.getLoggedEvents();
        events = events.subList(before, events.size());
        // Seven events: fb_mobile_activate_app from activateApp, four custom events and two
        // purchases, in call order.
        assertEquals(7, events.size());
        String[] names = {"fb_mobile_activate_app", "tutorial", "coins", "stage", "boss", "fb_mobile_purchase", "fb_mobile_purchase"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], events.get(i).getString("_eventName"));
            assertEquals(TestHost.FACEBOOK_APP_ID, events.get(i).getString("_appId"));
        }
        // An event logged without a value has no _valueToSum key. Bundle parameters such as level
        // are copied into the logged event.
        assertFalse(events.get(1).containsKey("_valueToSum"));
        assertEquals(2.5, events.get(2).getDouble("_valueToSum"), 0);
        assertEquals(3.5, events.get(3).getDouble("_valueToSum"), 0);
        assertEquals(3, events.get(3).getInt("level"));
        assertEquals(3, events.get(4).getInt("level"));
        assertFalse(events.get(4).containsKey("_valueToSum"));
        assertEquals(9.99, events.get(5).getDouble("_valueToSum"), 0);
        assertEquals("USD", events.get(5).getString("fb_currency"));
        assertEquals("KRW", events.get(6).getString("fb_currency"));
        assertEquals(3, events.get(6).getInt("level"));
    }
}
