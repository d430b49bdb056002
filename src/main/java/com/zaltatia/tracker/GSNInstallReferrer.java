/*
 * Receives the Play Store install-referrer broadcast and passes its referrer extra to
 * GSNReferrer.onInstallReferrer, which saves it and reports the install. A null intent or any
 * other action is ignored, and exceptions are logged rather than thrown.
 */
package com.zaltatia.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GSNInstallReferrer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer onReceiver");
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                    Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer " + intent.getStringExtra("referrer"));
                    GSNReferrer.onInstallReferrer(intent.getStringExtra("referrer"));
                }
            }
        } catch (Exception e) {
            Log.e(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer Error " + e.getMessage());
        }
    }
}
