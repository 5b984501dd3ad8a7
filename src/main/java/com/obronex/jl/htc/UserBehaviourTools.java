/*
 * Keeps one shared helper that gives the device a random identifier, stored in SharedPreferences
 * so it stays the same across launches, and holds string codes for launch steps. setContext must
 * run first, because it sets the appContext that saveInfo and getSaveInfo use and then checks the
 * stored identifier. On first run a new identifier is generated and saved and isNew becomes 1;
 * later runs read the identifier back and set isNew to 0.
 */
package com.obronex.jl.htc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserBehaviourTools
{
    private static UserBehaviourTools selfInstance;

    /**
     * Creates the instance on the first call; later calls return the same one.
     */
    public static UserBehaviourTools getInstance(){
        if (selfInstance == null)
            selfInstance = new UserBehaviourTools();
        return selfInstance;
    }

    private final String platform = "taptap";
    private String mid = "";
    private String device = "";
    /**
     * 1 when checkDeviceExist had to create the identifier, 0 when it found a saved one.
     */
    private int isNew;

    public static final String LaunchNone = "-1";
    public static final String LaunchApp = " 110";
    public static final String Launchyhxy = " 120";
    public static final String LaunchQg = "130";
    public static final String LaunchRg = "140";

    public static final String LaunchSDKInit = "210";
    public static final String LaunchSDKCheckUp = "220";
    public static final String LaunchSDKLogin = "230";

    public static final String LaunchRegister = "310";
    public static final String LaunchEnter = "320";
    public static final String LaunchShiming = "330";
    public static final String LaunchCreateRole = "340";

    private Context appContext;

    /**
     * Must be called before checkDeviceExist, saveInfo or getSaveInfo, since all of them use
     * appContext.
     */
    public void setContext(){
        appContext = NHBXApplication.getContext();
        checkDeviceExist();
    }

    private void generateUUID(){

        UUID uuid = UUID.randomUUID();
        // Removing the hyphens turns the 36-character UUID text into 32 hex digits.
        device = uuid.toString().replaceAll("-", "");
    }

    public void checkDeviceExist(){

        String deviceCode = getSaveInfo("deviceInfo","device");
        // An empty result means no identifier is stored yet, which is treated as the first run.
        if (deviceCode.equals("")){
            generateUUID();
            saveInfo("deviceInfo","device",device);
            isNew = 1;
        }else{
            device = deviceCode;
            isNew = 0;
        }
    }

    public void saveInfo(String name, String key, String value){
        // MODE_PRIVATE keeps the file to this app; commit writes synchronously before returning.
        SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor edits=sp.edit();
        edits.putString(key, value);
        edits.commit();
    }
    public String getSaveInfo(String name, String key){
        SharedPreferences sp = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Returns an empty string when the key is not stored.
        return sp.getString(key, "");
    }

    public void uploadBehaviour(String code, int type,String msg){

    }
}
