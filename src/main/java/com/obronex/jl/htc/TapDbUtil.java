/*
 * Wraps the TapDB analytics SDK in static calls. init registers the app with channel "taptap" and
 * the version reported by Tools, and the setters pass user details straight through. gameResume
 * and gameStop belong in an activity's onResume and onStop, as StartActivity calls them.
 */
package com.obronex.jl.htc;

import android.app.Activity;
import android.content.Context;

import com.tapdb.sdk.TapDB;

public class TapDbUtil {

    public static void init(Context context) {
        TapDB.init(context, "YOUR_TAPDB_APP_ID", "taptap", Tools.getInstance().getCurVersion() );
    }

    public static void setUser(String account) {
        TapDB.setUser(account);
    }

    public static void setName(String name) {
        TapDB.setName(name);
    }

    public static void setLevel(int level) {
        TapDB.setLevel(level);
    }

    public static void setServer(String server) {
        TapDB.setServer(server);
    }

    public static void gameResume(Activity context) {
        TapDB.onResume(context);
    }

    public static void gameStop(Activity context) {
        TapDB.onStop(context);
    }

    public static void onCharge(String orderId, String product, long amount, String payWay) {
    }
}
