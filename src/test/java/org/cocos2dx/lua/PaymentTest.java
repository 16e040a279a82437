/*
 * Runs Google Play purchases through SpecialInterfaces against a local verification server. setUp
 * launches the app, points initGooglePay at the server's /verify and has it answer ok by default.
 * A test calls pay or payCash, and playAnswers then delivers the purchase screen's result to the
 * activity. result waits until no order is purchasing before reading the order's outcome.
 * IabHelper.letNextPurchaseGoThrough makes the next purchase come back signed, so the verification
 * path runs.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestServer.await;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorbetia.gamehallkzru.R;

import org.cocos2dx.lua.util.IabHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    ActivityController<? extends Activity> app;
    Activity activity;
    TestServer server;

    @Before
    public void setUp() throws Exception {
        app = StartApp.launch();
        activity = app.get();
        server = new TestServer();
        server.body("{\"message\":\"ok\"}");
        SpecialInterfaces.initGooglePay(server.url("/verify"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    // Play answers the purchase screen.
    private Intent playAnswers(int resultCode) {
        // The purchase screen is the next activity started for result; its result is fed back to
        // the same activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        return started.intent;
    }

    private int result(String orderId) throws Exception {
        // lantarexOrderIdPurchasing clears when the purchase flow ends; reading earlier could see
        // an unfinished order.
        assertTrue(await(() -> GoogleHelper.lantarexOrderIdPurchasing == null));
        return SpecialInterfaces.checkOrderResult(orderId);
    }

    private String toast() {
        // The toast uses a custom layout, so its text is read from R.id.textView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void unpaidAnswerEndsTheOrderWithAToast() throws Exception {
        SpecialInterfaces.pay("order-1", "Gems", 100, "gems_100");
        // An OK answer with no purchase data counts as unpaid: the result is -1 once, a second
        // read gives -1000, and nothing is sent for verification.
        assertEquals("gems_100", playAnswers(Activity.RESULT_OK).getStringExtra("sku"));
        assertEquals(-1, result("order-1"));
        assertEquals(-1000, SpecialInterfaces.checkOrderResult("order-1"));
        assertEquals(activity.getString(R.string.errorMsg4) + "-1", toast());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndVerified() throws Exception {
        IabHelper.letNextPurchaseGoThrough("signed");
        SpecialInterfaces.payCash("order-2", "Gems", 100, "gems_100");
        playAnswers(Activity.RESULT_OK);
        // A successful purchase is consumed before it is verified. The server receives the
        // signature and the purchase data, whose developerPayload carries the order id as JSON.
        assertEquals(0, result("order-2"));
        assertTrue(ShadowLog.getLogsForTag("--- InAppBilling >>> ").stream().anyMatch(l -> l.msg.equals("Consumption successful. Provisioning.")));
        JSONObject sent = new JSONObject(server.calls.get(0).body);
        assertEquals("signed", sent.getString("sign"));
        JSONObject data = new JSONObject(sent.getString("data"));
        assertEquals("gems_100", data.getString("productId"));
        assertEquals("order-2", new JSONObject(data.getString("developerPayload")).getString("orderId"));

        // A fail answer from the server turns the same flow into -1.
        server.body("{\"message\":\"fail\"}");
        IabHelper.letNextPurchaseGoThrough("signed");
        SpecialInterfaces.pay("order-3", "Gems", 100, "gems_100");
        playAnswers(Activity.RESULT_OK);
        assertEquals(-1, result("order-3"));
    }

    @Test
    public void unverifiedOrderIsSavedAndSentAgainAtTheNextInit() throws Exception {
        // With the server closed, verification cannot reach it, so the order is kept in the
        // orders_to_verify preferences.
        server.close();
        IabHelper.letNextPurchaseGoThrough("signed");
        SpecialInterfaces.pay("order-4", "Gems", 100, "gems_100");
        playAnswers(Activity.RESULT_OK);
        assertEquals(-1, result("order-4"));
        assertTrue(activity.getSharedPreferences("orders_to_verify", 0).getString("orders", "").contains("order-4"));

        try (TestServer again = new TestServer()) {
            again.body("{\"message\":\"ok\"}");
            // A later initGooglePay resends the stored order to the new server, and its ok answer
            // turns the order's result into 0.
            SpecialInterfaces.initGooglePay(again.url("/verify"));
            assertTrue(await(() -> again.calls.size() == 1));
            assertEquals("signed", new JSONObject(again.calls.get(0).body).getString("sign"));
            assertTrue(await(() -> SpecialInterfaces.checkOrderResult("order-4") == 0));
        }
    }

    @Test
    public void ordersThatEndAtOnce() throws Exception {
        // Without a product id, or with an empty one, the order ends at once with -1.
        SpecialInterfaces.pay("order-5", "Gems", 100);
        assertEquals(-1, SpecialInterfaces.checkOrderResult("order-5"));
        SpecialInterfaces.payCash("order-6", "Gems", 100);
        assertEquals(-1, SpecialInterfaces.checkOrderResult("order-6"));
        SpecialInterfaces.pay("order-7", "Gems", 100, "");
        assertEquals(-1, SpecialInterfaces.checkOrderResult("order-7"));

        SpecialInterfaces.pay("order-8", "Gems", 100, "gems_100");
        SpecialInterfaces.pay("order-9", "Gems", 100, "gems_100"); // while order-8 runs
        assertEquals(-1, SpecialInterfaces.checkOrderResult("order-9"));
        // Cancelling order-8 ends the purchase flow that was left running.
        playAnswers(Activity.RESULT_CANCELED);
    }

    @Test
    public void destroyDisposesTheHelperAndItsReceiver() {
        // The helper registers one receiver for purchase updates; destroy must unregister it and
        // drop the helper.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED")).size());
        app.pause().stop().destroy();
        assertNull(GoogleHelper.iabHelper);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED")).isEmpty());
    }

    @Test
    public void verifyFlagIsTheMd5OfDataAndSalt() throws Exception {
        // The flag is the MD5 of data followed by salt; an empty salt is replaced by
        // data.hashCode() written in decimal.
        assertEquals(TestServer.md5("datasalt".getBytes()), GoogleHelper.getFlagToVerify("data", "salt"));
        assertEquals(TestServer.md5(("data" + "data".hashCode()).getBytes()), GoogleHelper.getFlagToVerify("data", ""));
    }
}
