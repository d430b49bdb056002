/*
 * Stores the install referrer in private shared preferences and reports the install to GSNTracker.
 * onInstallReferrer saves and reports only while the stored value is empty, so once a non-empty
 * referrer is saved, later calls neither overwrite it nor call install again. Both methods reach
 * preferences through GSNTracker.getActivity() without a null check, so that activity has to exist
 * before either is called.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

public class GSNReferrer {
    public static final String GSN_TRACKER_PREF = "gsn_tracker_sdk";
    public static final String KEY_REFERRER = "gsn_tracker_sdk_referrer";

    public static void onInstallReferrer(String referrer){
        boolean isRecord = false;
        SharedPreferences sp = GSNTracker.getActivity().getSharedPreferences(GSN_TRACKER_PREF, Activity.MODE_PRIVATE);
        if (sp != null) {
            String store = sp.getString(KEY_REFERRER, "");
            if(store.equalsIgnoreCase("")) {
                Log.i("GSNTracker", "Save Install Referrer : " + GSNTracker.getActivity().getPackageName() + " : " + referrer);
                sp.edit().putString(KEY_REFERRER, referrer).apply();
                isRecord = true;
            }
        } else {
            // Without a preferences object nothing can be stored, but the install is still
            // reported.
            isRecord = true;
        }

        if(isRecord == true) {
            GSNTracker.install(referrer);
        }
    }

    public static String getInstallReferrer(){
        String ref = "";
        SharedPreferences sp = GSNTracker.getActivity().getSharedPreferences(GSN_TRACKER_PREF, Activity.MODE_PRIVATE);
        if (sp != null) {
            ref = sp.getString(KEY_REFERRER,"");
        }
        return  ref;
    }
}
