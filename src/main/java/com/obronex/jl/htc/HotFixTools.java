/*
 * Runs the resource update on a worker thread and reports each step to StartActivity. update reads
 * the version list, keeps the entries newer than the current version in the activity's three
 * parallel lists (version, url, size), and stops at the first newer APK by handing it to
 * apkUpdate. Otherwise it downloads every zip into the preload folder and checks each length
 * against the listed size. It then unzips them in order, records each version, deletes the zips,
 * marks the progress finished and relaunches the engine before checkUpdateFinish.
 */
package com.obronex.jl.htc;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the game's resources in the preload folder up to the server's newest version. The
 * server's version.json lists, oldest first, {"version", "url", "size"} entries; a url is relative
 * to the server, which the system property "server.add" may point elsewhere.
 */
public class HotFixTools
{
    private static HotFixTools selfInstance;

    public static HotFixTools getInstance()
    {
        // The instance is created on the first call and kept for the process.
        if (selfInstance == null)
            selfInstance = new HotFixTools();

        return selfInstance;
    }

    private HotFixTools(){
    }

    /**
     * The work starts on a worker thread once onCreate has returned, so that launchEngine has made
     * the GameController that the update reports to.
     */
    public void checkAllVersion(final StartActivity activity)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Android refuses network reads on the main thread, so the update runs on this
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            update(activity);
                        } catch (Exception e) {
                            // Any failure, such as an unreachable server or bad JSON, ends the
                            // update with an exception tip to the game.
                            activity.gameShowTip(StartActivity.A_2_G_ShowException, e.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    private void update(final StartActivity activity) throws Exception
    {
        // Relative urls resolve against this base, so it needs a trailing slash: "file:/srv/" with
        // "3001.zip" gives "file:/srv/3001.zip", while "file:/srv" would give "file:/3001.zip".
        URL server = new URL(System.getProperty("server.add", StartActivity.SERVER_ADD));
        InputStream listStream = new URL(server, "version.json").openStream();
        // The \A delimiter makes the whole body one token.
        JSONArray list = new JSONArray(new Scanner(listStream, "UTF-8").useDelimiter("\\A").next());
        listStream.close();
        // Versions compare as integers, so "999" counts as older than "3000".
        int curVersion = Integer.parseInt(Tools.getInstance().getCurVersion());
        // The lists are refilled from scratch on each run.
        activity.versionList.clear();
        activity.zipDownloadList.clear();
        activity.zipSizeList.clear();
        for (int i = 0; i < list.length(); ++i)
        {
            JSONObject entry = list.getJSONObject(i);
            if (Integer.parseInt(entry.getString("version")) <= curVersion)
                continue;
            String url = new URL(server, entry.getString("url")).toString();
            // An APK ends the update at once: zips listed before it are not downloaded and
            // checkUpdateFinish is not called.
            if (url.endsWith(".apk")){
                activity.apkUpdate(url, entry.getString("size"));
                return;
            }
            activity.versionList.add(entry.getString("version"));
            activity.zipDownloadList.add(url);
            activity.zipSizeList.add(entry.getString("size"));
        }

        final int count = activity.versionList.size();
        // With nothing newer, control goes straight to checkUpdateFinish.
        if (count > 0)
        {
            String preloadPath = Tools.getInstance().getPreloadPath(activity);
            new File(preloadPath).mkdirs();
            List<String> zipFiles = new ArrayList<String>();
            for (int i = 0; i < count; ++i)
            {
                final int index = i;
                final String version = activity.versionList.get(i);
                final long size = Long.parseLong(activity.zipSizeList.get(i));
                File zip = new File(preloadPath, version + ".zip");
                zipFiles.add(zip.getPath());
                // Downloads run one after another, and each chunk reports the index, count, bytes
                // and version to the game and saves the progress.
                long length = download(activity.zipDownloadList.get(i), zip, new DownloadListener() {
                    public void onProgress(long length) {
                        activity.noticeGameDownPro(index, count, length, size, version);
                        Tools.getInstance().saveDownloadResProgress(version, length, size, false);
                    }
                });
                // A size mismatch stops the update before any unzip, so the recorded version stays
                // as it was.
                if (length != size){
                    activity.gameShowTip(StartActivity.A_2_G_ShowError, zip.getName() + " has " + length + " bytes, not " + size);
                    return;
                }
            }
            // The unzip stage starts only after every zip has arrived with its listed size.
            activity.unziping();
            for (int i = 0; i < count; ++i)
            {
                unzip(zipFiles.get(i), preloadPath);
                // Recording the version after each zip means a later failure leaves the last fully
                // unpacked version in place.
                Tools.getInstance().writeVersionToFile(activity.versionList.get(i));
            }
            Tools.getInstance().deleteFile(zipFiles);
            // The finished flag is saved under the newest version, with zero bytes.
            Tools.getInstance().saveDownloadResProgress(activity.versionList.get(count - 1), 0, 0, true);
            activity.updateEnd();
            // The engine restarts so that it loads the new resources.
            activity.launchRealEngine();
        }
        activity.checkUpdateFinish();
    }

    /** Told of the bytes that have arrived so far, as a download goes on. */
    interface DownloadListener
    {
        void onProgress(long length);
    }

    /** Copies url into file, telling the listener as bytes arrive, and gives the length. */
    static long download(String url, File file, DownloadListener listener) throws IOException
    {
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        long length = 0;
        try {
            // read returns -1 at the end, which stops the loop, and the listener hears the running
            // total after every chunk.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
                length += n;
                listener.onProgress(length);
            }
        } finally {
            in.close();
            out.close();
        }
        // The caller compares this total with the listed size.
        return length;
    }

    private void unzip(String zipPath, String toPath) throws IOException
    {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        byte[] buffer = new byte[8192];
        try {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                // Entry names are paths under toPath, so "res/3001.txt" lands in
                // toPath/res/3001.txt.
                File file = new File(toPath, entry.getName());
                if (entry.isDirectory()){
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                // Reads from a ZipInputStream stop at the end of the current entry.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
