// Stand-in for the TapDB analytics service, which no registry serves: each call logs, under the
// tag "TapDB", what it was given, and sends nothing.
package com.tapdb.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TapDB {
    private static final String TAG = "TapDB";

    public static void init(Context context, String appId, String channel, String version) {
        Log.d(TAG, "init(" + appId + ", " + channel + ", " + version + ")");
    }

    public static void setUser(String user) {
        Log.d(TAG, "setUser(" + user + ")");
    }

    public static void setName(String name) {
        Log.d(TAG, "setName(" + name + ")");
    }

    public static void setLevel(int level) {
        Log.d(TAG, "setLevel(" + level + ")");
    }

    public static void setServer(String server) {
        Log.d(TAG, "setServer(" + server + ")");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume()");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop()");
    }
}
