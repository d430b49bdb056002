/*
 * Stand-in for the Google Play store behind the billing service (IInAppBillingService, API 3).
 * In-app billing is supported; product details come from a catalogue that the run fills. It owns
 * no purchase and every buy ends cancelled, unpaid, unless a test's own call pays (pay, own).
 * Runs and tests register it with Robolectric for the service's BIND intent, as the device's
 * store would be; the app's code never creates it.
 */
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayStore extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    // Owned, unconsumed purchases by token: their data and signature.
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private final Set<String> paid = new HashSet<String>();
    private String[] buying;
    private int orders;
    private KeyPair keys;

    public synchronized void addProduct(String sku, String price) {
        catalogue.put(sku, "{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
                + JSONObject.quote(price) + ",\"title\":" + JSONObject.quote(sku) + "}");
    }

    /** A test's own call: the next buy of sku is paid. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    /** A test's own call: a purchase of sku, paid earlier with that payload, is owned and not consumed. */
    public synchronized void own(String sku, String payload) {
        addOwned(RuntimeEnvironment.getApplication().getPackageName(), sku, payload);
    }

    /** The data of each owned, unconsumed purchase. */
    public synchronized List<String> owned() {
        List<String> data = new ArrayList<String>();
        for (String[] p : owned.values())
            data.add(p[0]);
        return data;
    }

    /** The store's purchase screen closes: what it hands back to the activity that launched it. */
    public synchronized Instrumentation.ActivityResult buyResult() {
        String[] bought = buying;
        buying = null;
        if (bought == null || !paid.remove(bought[1]))
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        String[] purchase = addOwned(bought[0], bought[1], bought[2]);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the in-app type is supported here, so a subscription check gets
        // RESULT_BILLING_UNAVAILABLE, unlike the Play store, which supports subscriptions under
        // API 3 as well.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalogue.containsKey(sku))
                details.add(catalogue.get(sku));
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The type is ignored here, so a sku asked for as a subscription is sold as an in-app item
        // if the catalogue has it.
        int response = !catalogue.containsKey(sku) ? RESULT_ITEM_UNAVAILABLE : ownedSku(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_OK;
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", response);
        if (response == RESULT_OK) {
            buying = new String[] {packageName, sku, developerPayload};
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
            reply.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] p : owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        // The whole list comes back in one reply, with no INAPP_PURCHASE_ITEM_LIST and no
        // INAPP_CONTINUATION_TOKEN, unlike the store, whose reply also lists the skus and can be
        // paged; the type and token passed in are ignored.
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private boolean ownedSku(String sku) {
        for (String[] p : owned.values())
            if (p[2].equals(sku))
                return true;
        return false;
    }

    private String[] addOwned(String packageName, String sku, String payload) {
        int order = ++orders;
        String token = "token-" + order;
        String data = "{\"orderId\":\"GPA.0000-" + order + "\",\"packageName\":" + JSONObject.quote(packageName)
                + ",\"productId\":" + JSONObject.quote(sku) + ",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":" + JSONObject.quote(payload)
                + ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
        String[] purchase = {data, sign(data), sku};
        owned.put(token, purchase);
        return purchase;
    }

    // Signs as the store does, with a key of its own made for this run.
    private String sign(String data) {
        try {
            if (keys == null)
                keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
