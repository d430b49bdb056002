/*
 * Connects the game to Google Play in-app billing through one shared IabHelper-based instance and
 * answers the game by passing JSON strings to HandleHelper.stopHandler under iap_purchase_state or
 * iap_products_detail. openIAP records product ids and starts helper setup on the UI thread. A
 * successful setup queries the inventory, which sends product details and any purchases still
 * held. purchase launches the buy flow only after setup and only while no purchase awaits
 * consumption. purchaseSuccess queues a purchase, and queued purchases are consumed one at a time,
 * each consume callback starting the next.
 */
package gsn.game.billing;

import android.content.Intent;
import android.util.Log;

import gsn.game.zingplaynew.AppActivity;
import gsn.zingplay.utils.HandleHelper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;

public class GSNGoogleBilling
        implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener, IabHelper.OnIabSetupFinishedListener {
    static final String TAG = "GoogleBilling";
    /**
     * Values of the result field sent for a purchase request; a user cancel sends 4 instead, set
     * in onIabPurchaseFinished.
     */
    static final int RESULT_PURCHASE_SUCCESS = 1;
    static final int RESULT_PURCHASE_WAITING = 2;
    static final int RESULT_PURCHASE_ERROR = 3;

    static final String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";
    static final String IAP_PRODUCT_DETAILS = "iap_products_detail";

    static final int IAP_REQUEST_CODE = 130889;
    static final boolean TEST_IAP_ASYNC = false;

    /**
     * Created lazily by instance(); setup, purchase and consume callbacks are registered through
     * instance(), so they reach this same object.
     */
    static GSNGoogleBilling _inst;

    /**
     * Set when a purchase is delivered or owned purchases are found, and cleared when the consume
     * queue empties; while set, onPurchaseItem answers RESULT_PURCHASE_WAITING.
     */
    boolean isWaitingFinish = false;

    // The helper object
    IabHelper mHelper;
    /**
     * Becomes true only in a successful onIabSetupFinished; onPurchaseItem and onOpenBilling check
     * it before using mHelper.
     */
    boolean hasInit = false;
    /**
     * Purchases awaiting consumption; index 0 is the one being consumed, and each consume callback
     * removes its purchase and starts the next.
     */
    List<Purchase> queueConsume;
    /**
     * Ids from openIAP, used for the SKU details query and as keys of the product details JSON;
     * repeated calls append to it.
     */
    List<String> productIds;

    public GSNGoogleBilling() {
        hasInit = false;
        queueConsume = new ArrayList<Purchase>();
        productIds = new ArrayList<String>();
    }

    public static GSNGoogleBilling instance() {
        if (_inst == null) {
            _inst = new GSNGoogleBilling();
        }
        return _inst;
    }

    /**
     * Splits a comma-separated id list and drops empty entries, so "a,,b," adds a and b; an empty
     * argument returns before anything is done.
     */
    public void initBilling(String forProducts) {
        if (forProducts.equalsIgnoreCase("")) {
            return;
        }
        String[] splite = forProducts.split(",", -1);
        for (int i = 0; i < splite.length; i++) {
            if (!splite[i].equalsIgnoreCase("")) {
                productIds.add(splite[i]);
            }
        }

        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper = new IabHelper(AppActivity.instance, AppActivity.instance.GOOGLE_IAP_CODE);
                    mHelper.enableDebugLogging(true);
                    mHelper.startSetup(instance());
                    // hasInit stays false here; the setup callback sets it once setup succeeds.
                    hasInit = false;
                } catch (Exception e) {
                    Log.i(TAG, "init Billing error " + e.getMessage());
                }
            }
        });
    }

    // Disposes of the billing helper
    public void onDestroy() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
                Log.d(TAG, "IAP destroy");
            } catch (Exception e) {
                Log.i(TAG, "destroy billing " + e.getMessage());
            }
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // A null helper, a null result or a failed setup leaves hasInit false, so purchase
        // requests take the not-initialised branch.
        if (mHelper != null && result != null) {
            if (result.isSuccess()) {
                hasInit = true;
                try {
                    // The first inventory query runs right after setup, so held purchases and
                    // product details reach the game without a separate request.
                    mHelper.queryInventoryAsync(this);
                } catch (Exception err) {
                    Log.i(TAG, "Query Inventory " + err.getMessage());
                }
            } else {
                hasInit = false;
            }
        } else {
            hasInit = false;
        }
    }

    // Callback for when a purchase is finished
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // On success new purchases are blocked until this one is consumed; any failure sends only
        // a result code.
        if (mHelper != null && result.isSuccess()) {
            Log.i(TAG, "Purchase "+purchase.getOriginalJson()+" \n ##Sig: "+purchase.getSignature() + "\n ## OrderId : "+purchase.getOrderId() + "\n ## Payload : "+purchase.getDeveloperPayload());
            isWaitingFinish = true;
            callbackPurchaseSuccess(purchase);
        } else {
            int state = RESULT_PURCHASE_ERROR;
            // A cancelled purchase reaches the game as result 4 rather than RESULT_PURCHASE_ERROR.
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                state = 4;
            }

            JSONObject response = new JSONObject();
            try {
                response.put("result", state);
                HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, response.toString());
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // Removal is by identity, so only the same object handed to consumeAsync matches; going
        // backwards keeps unvisited indices in place. The consume result is not checked, so a
        // failed consume also leaves the queue.
        for (int i = queueConsume.size() - 1; i >= 0; i--) {
            if (queueConsume.get(i) == purchase) {
                queueConsume.remove(i);
            }
        }

        // Starting the next consume here keeps at most one in flight; an empty queue allows
        // purchases again.
        if (queueConsume.size() > 0) {
            final Purchase p = queueConsume.get(0);
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "Continue consume " + p.getSku());
                        mHelper.consumeAsync(p, instance());
                    } catch (Exception e) {
                        Log.i(TAG, "Consume Continue Item " + p.getSku() + " error " + e.getMessage());
                    }
                }
            });
        } else {
            isWaitingFinish = false;
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        if (mHelper != null) {
            if (result != null && inventory != null) {
                if (result.isSuccess()) {
                    try {
                        // SKU details for productIds are loaded into the same inventory and sent
                        // to the game only on an OK response.
                        int responseCode = mHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inventory, productIds);
                        if (responseCode == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                            callbackProductsDetail(inventory);
                        }
                    } catch (Exception err) {
                        Log.i(TAG, "Response Product Details Error " + err.getMessage());
                    }

                    // Purchases still held in the inventory go to the game as one batch, and new
                    // purchases stay blocked until the consumes clear isWaitingFinish.
                    List<Purchase> waitList = inventory.getAllPurchases();
                    if (waitList.size() > 0) {
                        isWaitingFinish = true;
                        callbackPurchaseWaitSuccess(waitList);
                    }
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPurchaseItem(final String id) {
        if (hasInit) {
            // A delivered purchase not yet consumed, or a queued consume, makes the request answer
            // RESULT_PURCHASE_WAITING instead of opening a second flow.
            if (isWaitingFinish || queueConsume.size() > 0) {
                JSONObject response = new JSONObject();
                try {
                    response.put("result", RESULT_PURCHASE_WAITING);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, response.toString());
            } else {
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The payload is gameId|userId, for example "12|345"; isValidPurchase
                            // later reads the part before the bar.
                            String payload = PluginWrapper.gameId+"|"+PluginWrapper.userId;
                            mHelper.launchPurchaseFlow(AppActivity.instance, id, IAP_REQUEST_CODE, instance(), payload);
                        } catch (Exception ex) {
                            // flagEndAsync clears the helper's async-in-progress state, so a later
                            // call is not refused after this failure.
                            mHelper.flagEndAsync();
                            Log.i(TAG, "onPurchaseItem " + id + " error " + ex.getMessage());
                        }
                    }
                });
            }
        } else {
            initBilling("");
        }
    }

    public void onOpenBilling() {
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After setup this re-queries the inventory, which sends held purchases and
                // product details again.
                if (hasInit == false) {
                    initBilling("");
                } else {
                    try {
                        mHelper.queryInventoryAsync(instance());
                    } catch (Exception ex) {
                        Log.i(TAG, "Query Inventory error " + ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Consumption starts only when this purchase is the sole entry; otherwise onConsumeFinished
     * reaches it after those ahead. With two calls in a row, the second only logs and waits.
     */
    public void onConsumeItem(final Purchase p) {
        queueConsume.add(p);
        if (queueConsume.size() > 1) {
            Log.i(TAG, "Queue consume " + p.getSku());
        } else {
            AppActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "Consume item " + p.getSku());
                        mHelper.consumeAsync(p, instance());
                    } catch (Exception e) {
                        Log.i(TAG, "Consume Item " + p.getSku() + " error " + e.getMessage());
                    }
                }
            });
        }
    }



    public void callbackPurchaseSuccess(final Purchase purchase) {

        // A purchase whose payload names another game is dropped, and the game gets no purchase
        // response for it.
        if ( ! isValidPurchase(purchase)) {
            return;
        }

        JSONObject response = new JSONObject();

        try {
            response.put("result", RESULT_PURCHASE_SUCCESS);
            response.put("num", 1);
            response.put("data0", purchase.getOriginalJson());
            response.put("signature0", purchase.getSignature());
        } catch (Exception e) {
            Log.e(TAG, "generate purchase response error " + e.toString());
        }
        HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, response.toString());
    }

    public boolean isValidPurchase(Purchase purchase) {
        // "12|345" gives game id 12. An empty payload, or an empty id as in "|345", is accepted;
        // only a different non-empty id is rejected.
        if ( ! purchase.getDeveloperPayload().isEmpty()) {
            String payload = purchase.getDeveloperPayload();
            String gid = payload.split("\\|")[0];
            if ( ! gid.isEmpty() && ! gid.equalsIgnoreCase(PluginWrapper.gameId)) {
                Log.d(TAG, "purchase from game before: "+payload);
                return false;
            }
        }
        return true;
    }

    public void callbackPurchaseWaitSuccess(List<Purchase> purchaseList) {
        JSONObject response = new JSONObject();
        try {
            response.put("result", RESULT_PURCHASE_SUCCESS);
            // num counts the whole list and keys use list positions, so with three purchases where
            // the second is rejected, num is 3 and only data0, signature0, data2 and signature2
            // are present.
            response.put("num", purchaseList.size());
            for (int i = 0; i < purchaseList.size(); i++) {
                Purchase purchase = purchaseList.get(i);

                if (isValidPurchase(purchase)) {
                    response.put("data" + i, purchase.getOriginalJson());
                    response.put("signature" + i, purchase.getSignature());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "generate list purchase response error " + e.toString());
        }
        HandleHelper.stopHandler(CLIENT_REQUEST_PURCHASE, response.toString());
    }

    public void callbackProductsDetail(Inventory inv) {
        Log.i(TAG, "callbackProductsDetail " + inv.toString());
        try {
            JSONObject productObj = new JSONObject();
            for (int i = 0; i < productIds.size(); i++) {
                SkuDetails sku = inv.getSkuDetails(productIds.get(i));
                // Each entry maps a product id to that SKU's raw JSON string.
                productObj.put(productIds.get(i), sku.mJson);
            }
            Log.i(TAG, productObj.toString());
            HandleHelper.stopHandler(IAP_PRODUCT_DETAILS, productObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry points that act on the shared instance.
     */
    public static void purchase(String id) {
        Log.i(TAG, "Purchase " + id);
        instance().onPurchaseItem(id);
    }

    public static void openIAP(String forProducts) {
        Log.i(TAG, "Open Google Billing");
        instance().initBilling(forProducts);
    }

    /**
     * Builds an in-app Purchase from the given JSON and signature and queues it for consumption;
     * if building it throws, the error is printed and nothing is queued.
     */
    public static void purchaseSuccess(String jsonDataPurchase, String signature) {
        try {
            Purchase purchase = new Purchase(IabHelper.ITEM_TYPE_INAPP, jsonDataPurchase, signature);
            instance().onConsumeItem(purchase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
