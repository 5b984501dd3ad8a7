package com.obronex.jl.htc;

import android.app.Application;
import android.content.Context;

public class NHBXApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        // Makes Tools' folders and seeds the version file, so the first start reads "3000".
        Tools.getInstance().verifyVersionExists();
        UserBehaviourTools.getInstance().setContext();
    }

    public static Context getContext()
    {
        return context;
    }

    public static void appExit()
    {
        StartActivity.destroySelf();
    }
}
