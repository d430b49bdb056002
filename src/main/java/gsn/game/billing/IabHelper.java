/*
 * Binds to the store's billing service, then runs purchases, inventory queries and consumes
 * through it, reporting each outcome to a listener as an IabResult. startSetup must connect first,
 * since mService is set only in onServiceConnected and every other call uses it. Launch, query and
 * consume each take the single busy flag through flagStartAsync. A query or consume releases it in
 * Operation.onPostExecute, while a purchase holds it until handleActivityResult, which the
 * activity must call from onActivityResult. querySkuDetails takes no flag and blocks its caller;
 * dispose unbinds and drops any pending purchase listener.
 */
package gsn.game.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play billing service (in-app billing API version 3) through its bound service.
 * One asynchronous operation runs at a time, and every listener is called on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, so they never collide with the service's response
     * codes, which start at zero.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    static final String TAG = "IabHelper";
    /**
     * Every service call here passes version 3; getBuyIntent, getPurchases and consumePurchase
     * also fix the item type to inapp.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Unlike the other listeners, this one takes the purchase first and the result second.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Application context, so the helper holds no activity; bindService and unbindService must
     * both go through this same context.
     */
    Context mContext;
    // The store's public key. Purchases are not checked against it here: their data and signature
    // go on to the game, whose server checks them.
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    /**
     * Non-null while a bind stands, even after a disconnect, so dispose knows to unbind it.
     */
    ServiceConnection mServiceConn;
    /**
     * Busy flag shared by launch, query and consume; mAsyncOperation names the holder for the
     * exception message.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /**
     * Set together with mPurchaseListener when the purchase screen starts; handleActivityResult
     * claims a result only when both match.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as billing unavailable (3), so a null binder reports 3 without calling
                // the service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Setup finished: " + response);
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn is kept so dispose still unbinds; calls made before a reconnect
                // find mService null.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pins the intent to the store app; newer Android versions reject binding with an implicit
        // service intent.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // On a failed bind there is nothing to unbind, and the listener is called before
            // startSetup returns.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    public void dispose() {
        // Fields are cleared after unbinding, so a second dispose skips the unbind, and a late
        // activity result returns false because the purchase listener is gone. The busy flag is
        // left as it is.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws IllegalStateException before any service call if another operation holds the
        // flag.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // extraData goes to the store as the developer payload and comes back inside the
            // purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts so that handleActivityResult can match the
                // result; the flag stays taken until then.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The store's purchase screen answers through the activity's onActivityResult,
                // which hands it to handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED);
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION);
        }
        // Only the failure paths reach here. The flag is released before the listener runs, so the
        // listener may start another operation at once; the purchase is null.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no purchase pending, are left to the caller;
        // false means not handled.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared and the flag released before the outcome is decided, so a
        // repeated result for the same code returns false and each purchase reports only once.
        mPurchaseListener = null;
        flagEndAsync();

        int response;
        Purchase purchase = null;
        // A cancel wins over any response code in the extras.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = IABHELPER_USER_CANCELLED;
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            response = IABHELPER_BAD_RESPONSE;
        } else {
            // A missing RESPONSE_CODE in the extras counts as OK, as getResponseCode reads it.
            response = getResponseCode(data.getExtras());
            if (response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
                            data.getStringExtra("INAPP_DATA_SIGNATURE"));
                } catch (Exception e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
            }
        }
        logDebug("Purchase finished: " + response);
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        // Filled page by page on the worker thread and handed to the listener even on failure, so
        // a later page that fails leaves the earlier pages' purchases in it.
        final Inventory inv = new Inventory();
        new Operation() {
            @Override
            IabResult run() throws Exception {
                String continueToken = null;
                // Each page may return a continuation token, and the loop follows it until a page
                // has none. For example, pages of 100 and 20 purchases give 120 entries, or fewer
                // if skus repeat.
                do {
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                    int response = getResponseCode(owned);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                        return new IabResult(response);
                    // The two lists are paired by index; if either is missing or signatures is
                    // shorter, the exception ends the query as -1002 through Operation.
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < data.size(); i++)
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                    continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (continueToken != null);
                return new IabResult(BILLING_RESPONSE_RESULT_OK);
            }

            @Override
            void done(IabResult result) {
                // Runs on the main thread after the flag is released.
                listener.onQueryInventoryFinished(result, inv);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the store for the details of the given products and adds them to inv. Blocks on the
     * service, and returns its response code.
     */
    public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // putStringArrayList needs an ArrayList, so the list is copied, and an empty list still
        // makes a service call. No busy flag is taken, and mService must be connected.
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCode(skuDetails);
        // On a non-OK code or a missing list, inv is left unchanged.
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        if (details == null)
            return IABHELPER_BAD_RESPONSE;
        // A malformed entry throws JSONException out of the method after the earlier entries were
        // already added to inv.
        for (String json : details)
            inv.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes the purchase, then calls back with that same Purchase object.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Operation() {
            @Override
            IabResult run() throws Exception {
                String token = purchase.getToken();
                // Purchase reads the token with optString, so JSON without purchaseToken gives an
                // empty token; in either case the service is not called and the result is -1007.
                if (token == null || token.equals(""))
                    return new IabResult(IABHELPER_MISSING_TOKEN);
                // consumePurchase returns the response code itself rather than a Bundle.
                return new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(), token));
            }

            @Override
            void done(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void flagStartAsync(String operation) {
        // Throws rather than queues. For example, a query during a consume fails with "Can't start
        // refresh inventory because consume is in progress".
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start " + operation + " because " + mAsyncOperation + " is in progress");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        // Public and idempotent; calling it with no operation running changes nothing.
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    // The service leaves RESPONSE_CODE out when it is OK, and may give it as an int or a long.
    static int getResponseCode(Bundle b) {
        // A null bundle also counts as OK; for example, a Long 7 is read as 7 through intValue.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    void logDebug(String msg) {
        // Logs only after enableDebugLogging(true).
        if (mDebugLog)
            Log.d(TAG, msg);
    }

    /**
     * Runs a service call off the main thread, then ends the async flag and reports on the main
     * thread.
     */
    abstract class Operation extends AsyncTask<Void, Void, IabResult> {
        /**
         * Runs on a pool thread from THREAD_POOL_EXECUTOR, so queries and consumes don't block the
         * main thread.
         */
        abstract IabResult run() throws Exception;

        abstract void done(IabResult result);

        @Override
        protected IabResult doInBackground(Void... params) {
            // RemoteException becomes -1001, and any other exception, including JSON errors and
            // missing lists, becomes -1002, so done always gets a result.
            try {
                return run();
            } catch (RemoteException e) {
                return new IabResult(IABHELPER_REMOTE_EXCEPTION);
            } catch (Exception e) {
                return new IabResult(IABHELPER_BAD_RESPONSE);
            }
        }

        @Override
        protected void onPostExecute(IabResult result) {
            // Runs on the main thread; the flag is released before done so that its listener may
            // start the next operation.
            flagEndAsync();
            logDebug("Finished: " + result);
            done(result);
        }
    }
}
