package com.zaltatia.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GSNInstallReferrer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GSNTracker 3.7.3", "GSNInstallReferrer onReceiver");
        try {
            if (intent != null) {
                String action = intent.getAction();
                // A null action throws here. The catch below only logs it, so the referrer is not
                // recorded.
                if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                    Log.i("GSNTracker 3.7.3", "GSNInstallReferrer " + intent.getStringExtra("referrer"));
                    GSNReferrer.onInstallReferrer(intent.getStringExtra("referrer"));
                }
            }
        } catch (Exception e) {
            Log.e("GSNTracker 3.7.3", "GSNMultiInstallReferrer Error " + e.getMessage());
        }
    }
}
