/*
 * Keeps one shared helper that handles a permission prompt, a small version file, a
 * download-progress file and some screen and path helpers. showPermissionDialog opens a first
 * dialog. Its settings button opens the app's system details page, and its cancel button leads to
 * a second dialog that can again open settings or finish the calling activity. Both settings
 * buttons clear isHaveStoragePermission, which isHavePermission reports and which resetPermission
 * or a new showPermissionDialog sets back to true. The version file holds one JSON object with a
 * version key and is given a default on first use; the download file holds either a completion
 * marker or one event's progress, overwritten on each save.
 */
package com.obronex.jl.htc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools
{
    private static Tools selfInstance;

    /**
     * getCurVersion yields this value until writeVersionToFile stores another.
     */
    private final String DEFAULT_VERSION = "3000";
    /**
     * Directory of dxr_version.txt; getVersionFile appends the file name straight onto this
     * string, so the trailing slash is needed.
     */
    private final String versionPath = "data/data/com.obronex.jl.htc/hdyx0514/";
    /**
     * Directory of resDownload.txt; getDownloadResFile appends the file name straight onto this
     * string, so the trailing slash is needed.
     */
    private final String downloadResPath = "data/data/com.obronex.jl.htc/hdyxGameres0514/";
    /**
     * Starts true; it is set false only when a settings button in either dialog is tapped, and
     * back to true by resetPermission or the next showPermissionDialog.
     */
    private boolean isHaveStoragePermission;
    /**
     * getPreloadPath appends this to the external files directory; the leading slash separates it
     * from that directory name.
     */
    private final String preloadPath = "/hdyx221027/";

    /*        AlertDialog                         */
    private AlertDialog permission_dialog;
    /**
     * Second, confirming dialog shown after cancel on the first; it is dropped together with the
     * first when a different activity calls showPermissionDialog.
     */
    private AlertDialog ensureAgainDialog;
    /**
     * Activity the dialogs belong to; showAgainExitDialog builds from it and launches settings
     * from it, and cancelPermissionDialog finishes it and sets it to null.
     */
    private Activity curActivity;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the flag
     * and dialogs persist between activities.
     */
    public static Tools getInstance()
    {
        if (selfInstance == null)
            selfInstance = new Tools();

        return selfInstance;
    }

    private Tools(){
        curActivity = null;
        isHaveStoragePermission = true;
    }

    /**
     * Returns false at the first permission that is not granted, otherwise true; an empty array
     * gives true.
     */
    private boolean checkPermissions(Activity myself, String[] permissions)
    {
        for (String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(myself,permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects, in array order, each permission that is not granted or for which the rationale
     * check returns true; an empty array gives an empty list.
     */
    private List<String> getDeniedPermissions(Activity myself, String[] permissions)
    {
        List<String> deniedPermissions = new ArrayList<String>();
        for (String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(myself,permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(myself,permission))
            {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    public void showPermissionDialog(final Activity myself){

        // Clearing both dialogs means showAgainExitDialog also rebuilds for the new activity;
        // after cancelPermissionDialog the field is null, so even the same activity gets new
        // dialogs.
        if (curActivity != myself) permission_dialog = ensureAgainDialog = null;
        curActivity = myself;
        // Reset here so that only a settings tap during this showing clears the flag.
        isHaveStoragePermission = true;
        final String packageName = myself.getPackageName();
        // The dialogs are built again only when another activity calls, so they show in the window
        // of the activity that calls and their buttons keep that activity and its package name.
        if (permission_dialog == null){
            permission_dialog = new AlertDialog.Builder(myself,android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage("陛下,我们需要设置一些权限哟")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            isHaveStoragePermission = false;
                            // A package: URI with the app's own name makes the details settings
                            // screen open for this app.
                            Uri uri = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            myself.startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The first dialog is dismissed before the second is shown, so only
                            // one is on screen.
                            permission_dialog.dismiss();
                            showAgainExitDialog();
                        }
                    })
                    .create();
        }
        permission_dialog.show();
    }

    private void showAgainExitDialog()
    {
        // The settings button captures the package name read here; an already built dialog keeps
        // the name from when it was made.
        final String packName = curActivity.getPackageName();
        if (ensureAgainDialog == null){
            ensureAgainDialog = new AlertDialog.Builder(curActivity,android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage("陛下,真的不设置下权限了嘛~")
                    .setPositiveButton("去看看吧", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            isHaveStoragePermission = false;
                            Uri uri = Uri.parse("package:" + packName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            curActivity.startActivity(intent);
                        }
                    })
                    .setNegativeButton("朕意已决",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Refusing a second time finishes the calling activity.
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        ensureAgainDialog.show();
    }

    private void cancelPermissionDialog()
    {
        curActivity.finish();
        curActivity = null;
    }

    /**
     * Creates each directory and its file only when the directory is missing; if a directory
     * exists but its file is gone, the file is made later by the first call that needs it.
     */
    public void verifyVersionExists()
    {

        File resDir = new File(downloadResPath);
        if (!resDir.exists()){
            resDir.mkdirs();
            // Creates an empty resDownload.txt, which getDownloadContent reads as "error".
            getDownloadResFile();
        }
        File versionDir = new File(versionPath);
        if (!versionDir.exists())
        {
            versionDir.mkdirs();
            getVersionFile();
        }
    }

    /**
     * Replaces the whole version file with one JSON object; for example, "3100" gives
     * {"version":"3100"}.
     */
    public void writeVersionToFile(String version)
    {
        // If the file is missing, this call first writes the default; the write below then
        // overwrites it, so the given version is what remains.
        File file = getVersionFile();

        FileOutputStream ostream = null;
        try
        {
            // Opening without append truncates the file, so old content never mixes with the new
            // JSON.
            ostream = new FileOutputStream(file);
            JSONObject versionJson = new JSONObject();
            try {

                versionJson.put("version", version);
                String json = versionJson.toString();
                ostream.write(json.getBytes());
                ostream.flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            // Errors are only printed, so the caller gets no sign that the write failed.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (ostream != null)
                    ostream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole version file, joins its lines with newlines, parses it as JSON and returns
     * the version value.
     */
    public String getCurVersion()
    {
        File file = getVersionFile();
        BufferedReader reader = null;
        StringBuilder jsonString = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));
            String str = reader.readLine();
            jsonString = new StringBuilder();
            while (str!=null)
            {
                jsonString.append(str);
                jsonString.append("\n");
                str = reader.readLine();
            }
            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Stays "error" when the file can't be opened, the text isn't JSON, or it has no version
        // key.
        String curVersion = "error";
        // jsonString is null only when opening the file threw, so parsing is skipped in that case.
        if (jsonString != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString.toString());
                curVersion = jsonObj.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return curVersion;
    }

    private File getVersionFile()
    {
        File file = new File(versionPath + "dxr_version.txt");
        if (!file.exists())
        {
            try
            {
                // The file must exist before the nested writeVersionToFile calls back into this
                // method; that call then finds it and returns, so the recursion stops after one
                // level.
                file.createNewFile();
                // A new version file is seeded with DEFAULT_VERSION, "3000".
                writeVersionToFile(DEFAULT_VERSION);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Returns resDownload.txt, creating it empty if missing; unlike the version file, it gets no
     * initial content.
     */
    private File getDownloadResFile(){
        File file = new File(downloadResPath + "resDownload.txt");
        if (!file.exists()){
            try {
                file.createNewFile();
            }catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return file;

    }

    /**
     * Overwrites the download file with one record: the text downloadSuccess when isFinish is
     * true, otherwise a JSON object keyed by callBackEvent.
     */
    public void saveDownloadResProgress(String callBackEvent,long fileProgress,long totalLength,boolean isFinish)
    {
        File file = getDownloadResFile();

        FileOutputStream ostream = null;
        try
        {
            // Truncating on open means each save keeps only the latest record, so progress for an
            // earlier callBackEvent is lost.
            ostream = new FileOutputStream(file);
            try {
                String str;
                if (isFinish)
                {
                    str = "downloadSuccess";
                }
                else {
                    JSONObject progressJson = new JSONObject();
                    // Always false here, since this branch runs only when isFinish is false.
                    progressJson.put("finish", isFinish);
                    progressJson.put("fileProgress", fileProgress);
                    progressJson.put("totalLength", totalLength);
                    JSONObject contentJSON = new JSONObject();
                    // The progress object is stored as a string value, not as a nested object, so
                    // getDownloadContent returns JSON text; for example, event res at 50 of 200
                    // stores that text under "res".
                    contentJSON.put(callBackEvent, progressJson.toString());
                    str = contentJSON.toString();
                }
                ostream.write(str.getBytes());
                ostream.flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (ostream != null)
                    ostream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns downloadSuccess once a finish was saved, the stored progress text for callBackEvent,
     * or "error".
     */
    public String getDownloadContent(String callBackEvent)
    {
        String str = "downloadSuccess";
        String content = "error";
        File file = getDownloadResFile();
        BufferedReader reader = null;
        StringBuilder jsonString = null;
        boolean finish = false;

        try
        {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            jsonString = new StringBuilder();
            // An empty file, as getDownloadResFile creates it, or a first line shorter than two
            // characters returns "error" at once.
            if (line == null || line.length() < 2){
                reader.close();
                return content;
            }
            // Only the first line decides finish; the later lines are still joined but go unused
            // when it is true.
            finish = line.equals("downloadSuccess");
            while (line!=null)
            {
                jsonString.append(line);
                jsonString.append("\n");
                line = reader.readLine();
            }
            reader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (jsonString != null)
        {
            // When finished, str keeps its initial downloadSuccess value, so the file text is not
            // parsed.
            if (!finish)
                str = jsonString.toString();
            try {
                if (!finish){
                    JSONObject jsonObj = new JSONObject(str);
                    // getString throws when the saved event differs from callBackEvent, which
                    // leaves "error"; for example, after saving for a, asking for b returns
                    // "error".
                    content = jsonObj.getString(callBackEvent);
                } else {
                    content = str;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * Deletes each path in list order and skips paths that don't exist; a failed delete is not
     * reported.
     */
    public void deleteFile(List<String> deleteFileList)
    {
        for (int i =0 ;i<deleteFileList.size();++i){
            File file = new File(deleteFileList.get(i));
           if (file.exists()){
               file.delete();
           }
        }
    }

    /**
     * Sets fullscreen flags on the decor view, so the layout extends under the status and
     * navigation bars and both bars are hidden.
     */
    public void hideSystemBars(Activity activity){
        int uiFlag;
        // From KitKat on, IMMERSIVE_STICKY is used; older versions get LOW_PROFILE and IMMERSIVE
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
             uiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_IMMERSIVE| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            //for new api versions.
        }else {
             uiFlag  =View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_LOW_PROFILE| View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlag);

    }

    /**
     * Builds a path under the app's external files directory ending in /hdyx221027/, with a
     * trailing slash ready for file names.
     */
    public String getPreloadPath(Context context){

        return context.getExternalFilesDir(null).toString() + preloadPath;

    }

    /**
     * False after a settings button was tapped and before resetPermission or a new
     * showPermissionDialog.
     */
    public boolean isHavePermission(){
        return isHaveStoragePermission;
    }

    public void resetPermission(){
        isHaveStoragePermission = true;
    }

    /**
     * Returns milliseconds since the epoch, not seconds.
     */
    public long getSecondTimestamp(){

        return System.currentTimeMillis();
    }
}
