// Stand-in for the JoloSDK sign-in and pay SDK, which no registry serves. Given an Activity, it
// starts the SDK's screens for result under the request codes that StartActivity expects; it shows
// nothing and answers nothing by itself.
package com.jolo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JoloSDK {
    private static final String TAG = "JoloSDK";

    public static void initJoloSDK(Context context, String appId) {
        Log.d(TAG, "initJoloSDK(" + appId + ")");
        if (context instanceof Activity) {
            start((Activity) context, "com.jolo.sdk.INIT", 1000);
        }
    }

    public static void login(Activity activity) {
        Log.d(TAG, "login()");
        start(activity, "com.jolo.sdk.LOGIN", 102);
    }

    private static void start(Activity activity, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, requestCode);
    }
}
