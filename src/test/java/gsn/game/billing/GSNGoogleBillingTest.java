/*
 * Runs the billing bridge against the host's fake store, which sells a at $1 and b at $2, and
 * reads the messages the bridge sent to the game back from host.toGame as JSON, by message key.
 * Every test resets the bridge singleton and sets game 12 and user u9. It then drives openIAP,
 * purchase, purchaseSuccess and the activity's lifecycle, calling settle after each step. Purchase
 * states carry a result code and, for owned items, a num count and numbered data and signature
 * entries.
 */
package gsn.game.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import host.AndroidHost;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSNGoogleBillingTest {
    AndroidHost host;

    @Before
    public void start() throws Exception {
        // Each test is a new process of the app.
        GSNGoogleBilling._inst = null;
        // Together these give the developer payload 12|u9, which the owned items and new purchases
        // are checked against.
        PluginWrapper.gameId = "12";
        PluginWrapper.userId = "u9";
        host = new AndroidHost();
        host.store.addProduct("a", "$1");
        host.store.addProduct("b", "$2");
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * Every purchase-state message sent to the game, oldest first.
     */
    List<JSONObject> purchaseStates() throws Exception {
        return host.toGame(GSNGoogleBilling.CLIENT_REQUEST_PURCHASE);
    }

    JSONObject lastPurchaseState() throws Exception {
        List<JSONObject> states = purchaseStates();
        return states.get(states.size() - 1);
    }

    void open() {
        GSNGoogleBilling.openIAP("a,b");
        host.settle();
    }

    void buy(String sku) {
        GSNGoogleBilling.purchase(sku);
        host.settle();
    }

    @Test
    public void openIAPSendsDetailsAndOwnedPurchasesOfThisGame() throws Exception {
        host.store.own("a", "12|u9");
        host.store.own("b", "7|u1");
        open();
        JSONObject details = host.toGame(GSNGoogleBilling.IAP_PRODUCT_DETAILS).get(0);
        assertEquals("$1", new JSONObject(details.getString("a")).getString("price"));
        assertEquals("$2", new JSONObject(details.getString("b")).getString("price"));
        JSONObject owned = lastPurchaseState();
        assertEquals(1, owned.getInt("result"));
        assertEquals(2, owned.getInt("num"));
        assertEquals("a", new JSONObject(owned.getString("data0")).getString("productId"));
        assertTrue(owned.has("signature0"));
        assertFalse(owned.has("data1"));
    }

    @Test
    public void idTheStoreLacksGetsNoDetails() throws Exception {
        GSNGoogleBilling.openIAP("a,zz");
        host.settle();
        assertTrue(host.toGame(GSNGoogleBilling.IAP_PRODUCT_DETAILS).isEmpty());
    }

    @Test
    public void purchaseBeforeSetupDoesNothing() throws Exception {
        buy("a");
        assertTrue(purchaseStates().isEmpty());
        assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        open();
        buy("a");
        host.finishPurchase();
        assertEquals(4, lastPurchaseState().getInt("result"));
        assertTrue(host.store.owned().isEmpty());
    }

    @Test
    public void paidPurchaseIsDeliveredThenWaits() throws Exception {
        open();
        host.store.pay("a");
        buy("a");
        host.finishPurchase();
        JSONObject bought = lastPurchaseState();
        assertEquals(1, bought.getInt("result"));
        assertEquals(1, bought.getInt("num"));
        JSONObject data = new JSONObject(bought.getString("data0"));
        assertEquals("a", data.getString("productId"));
        assertEquals("12|u9", data.getString("developerPayload"));
        assertTrue(bought.getString("signature0").length() > 0);

        buy("b");
        assertEquals(2, lastPurchaseState().getInt("result"));
    }

    @Test
    public void failedPurchaseFlowReportsError() throws Exception {
        GSNGoogleBilling.openIAP("zz");
        host.settle();
        buy("zz");
        assertEquals(3, lastPurchaseState().getInt("result"));
    }

    @Test
    public void purchaseSuccessConsumesInOrderThenTakesPurchases() throws Exception {
        host.store.own("a", "12|u9");
        host.store.own("b", "12|u9");
        open();
        JSONObject owned = lastPurchaseState();
        GSNGoogleBilling.purchaseSuccess(owned.getString("data0"), owned.getString("signature0"));
        GSNGoogleBilling.purchaseSuccess(owned.getString("data1"), owned.getString("signature1"));
        assertEquals(2, GSNGoogleBilling.instance().queueConsume.size());
        buy("a");
        assertEquals(2, lastPurchaseState().getInt("result"));
        assertTrue(host.store.owned().isEmpty());

        buy("a");
        assertEquals(GSNGoogleBilling.IAP_REQUEST_CODE, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void resumeQueriesInventoryAgain() throws Exception {
        open();
        host.store.own("a", "12|u9");
        host.controller.pause().resume();
        host.settle();
        assertEquals(1, lastPurchaseState().getInt("num"));
    }

    @Test
    public void destroyDisposesHelper() throws Exception {
        open();
        host.controller.pause().stop().destroy();
        assertNull(GSNGoogleBilling.instance().mHelper);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void helperRunsOneOperationAtATime() throws Exception {
        open();
        IabHelper helper = GSNGoogleBilling.instance().mHelper;
        helper.queryInventoryAsync(GSNGoogleBilling.instance());
        try {
            helper.queryInventoryAsync(GSNGoogleBilling.instance());
            throw new AssertionError("a second operation started");
        } catch (IllegalStateException expected) {
        }
        host.settle();
        helper.queryInventoryAsync(GSNGoogleBilling.instance());
    }
}
