/*
 * Shares one install-referrer broadcast between this tracker and the app's other receivers for the
 * same action. When the referrer lacks the marker tracker=gsn, or is null, it asks the package
 * manager for every receiver of that action, keeps those declared in this app's own package, skips
 * this class, and calls onReceive on a new instance of each. Then, if the action is the
 * install-referrer action, it passes the referrer to GSNReferrer.onInstallReferrer whether or not
 * anything was forwarded.
 */
package com.zaltatia.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class GSNMultiInstallReferrer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer onReceiver");
        // With a null intent the referrer stays empty, and an empty string lacks the marker.
        String referrer = "";
        if (intent != null) {
            // getStringExtra returns null when the extra is absent. Such a broadcast is forwarded
            // too.
            referrer = intent.getStringExtra("referrer") ;
        }
        try {
            // For example, "utm_source=x&tracker=gsn" is taken as this tracker's own and is not
            // forwarded, while "utm_source=x" or null is forwarded.
            if (referrer == null || referrer.indexOf("tracker=gsn") == -1) {
                Log.i(GSNTracker.SDK_VERSION, "source from other");
                // Forward the referrer to the other install-referrer receivers of this package
                List<ResolveInfo> packageInfos = context.getPackageManager().queryBroadcastReceivers(
                        new Intent("com.android.vending.INSTALL_REFERRER"), 0);
                for (ResolveInfo info: packageInfos) {
                    String action = intent.getAction();
                    String packageName = info.activityInfo.packageName;
                    if (packageName.equals(context.getPackageName())) {
                        if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
                            // Skipping this class's own name stops the receiver from creating and
                            // calling itself, which would recurse without end.
                            if (!getClass().getName().equals(info.activityInfo.name)) {
                                Log.i(GSNTracker.SDK_VERSION, "broadcast onReceive: class: "
                                        + info.activityInfo.name);
                                try {
                                    // Each target is built by reflection through its no-argument
                                    // constructor; a failure in one target is caught here, so the
                                    // loop goes on to the rest.
                                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
                                    receiver.onReceive(context, intent);
                                }
                                catch (Throwable t) {
                                    Log.e(GSNTracker.SDK_VERSION, "error in BroadcastReceiver " + info.activityInfo.name, t);
                                }
                            }
                        }
                    }
                }
            }
            else {
                Log.i(GSNTracker.SDK_VERSION, "source from gsn");
            }
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION, "referrer error " + e.getMessage());
        }
        // This block has its own try, so a failure while forwarding does not stop the referrer
        // being recorded.
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                    Log.i(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer " + referrer);
                    GSNReferrer.onInstallReferrer(referrer);
                }
            }
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer Error " + e.getMessage());
        }
    }
}
