/*
 * The host's part of a run, which on a device Android and the Play store do: Robolectric's Android
 * with the collector replacement running, the store stand-in registered for the billing service's
 * BIND intent, and the AsyncTask work that the app queues run whenever the host settles. It
 * launches AppActivity as Android does and does nothing of the app's own work.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import gsn.game.zingplaynew.AppActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AndroidHost {
    public final Collector collector;
    public final PlayStore store = new PlayStore();
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;
    private final PausedExecutorService background = new PausedExecutorService();

    public AndroidHost() throws Exception {
        collector = new Collector();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Runs what the app queued on the main thread and in the background until nothing is left. */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** Lets that much time pass on the main thread's clock, then settles. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** The store's purchase screen closes, and Android hands its result to the activity. */
    public void finishPurchase() {
        // Unlike Android, no store activity ever runs here: the app's activity is never paused or
        // resumed around the purchase, and onActivityResult is called directly with the request
        // code the app sent.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Instrumentation.ActivityResult result = store.buyResult();
        shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
        settle();
    }

    /** The JSON of each result that reached the game's scripts under that key, in order. */
    public List<JSONObject> toGame(String key) throws Exception {
        List<JSONObject> results = new ArrayList<JSONObject>();
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            JSONArray args = new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
            if (args.getString(0).equals(key))
                results.add(new JSONObject(args.getString(1)));
        }
        return results;
    }

    public void close() throws Exception {
        collector.close();
    }
}
