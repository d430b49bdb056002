/*
 * Connects the activity's lifecycle to the tracker and the billing bridge: the tracker starts on
 * create, and resume, activity results and destroy go to the billing singleton.
 */
package gsn.game.zingplaynew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaltatia.tracker.GSNTracker;

import gsn.game.billing.GSNGoogleBilling;

/**
 * The game's activity. The cocos2d-x engine that draws the game is not part of this project, so
 * this activity only starts the tracker and hands Android's calls on to the billing bridge.
 */
public class AppActivity extends Activity {
    public static AppActivity instance;

    // The store's public key for this app, handed to IabHelper. None is shipped with the source.
    public static final String GOOGLE_IAP_CODE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the tracker starts; the tracker test expects both to hold this same activity.
        instance = this;
        GSNTracker.initTracker(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Billing is opened on every resume, so owned purchases are queried again on returning to
        // the app.
        GSNGoogleBilling.instance().onOpenBilling();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GSNGoogleBilling.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Billing is released before super.onDestroy.
        GSNGoogleBilling.instance().onDestroy();
        super.onDestroy();
    }
}
