/*
 * Shows the download page for an update: onCreate reads the "apkData" JSON and either just shows
 * its text or starts a worker thread. That thread streams the APK into app storage through
 * HotFixTools.download and sends each progress step to show, which moves every view change onto
 * the UI thread. On success it starts the package installer from the UI thread, and any failure
 * ends as the exception message in the text view.
 */
package com.obronex.jl.htc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by StartActivity with the "apkData" JSON extra: downloadType 10086 shows the text under
 * "url" (no network), downloadType 1 downloads the APK at "url" and hands it to the installer.
 */
public class DownloadActivity extends Activity
{
    private StorkeTextView textView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        textView = findViewById(R.id.download_text);
        progressBar = findViewById(R.id.download_progress);
        try {
            JSONObject data = new JSONObject(getIntent().getStringExtra("apkData"));
            // A missing or non-numeric field throws JSONException, which is only printed, so the
            // page stays as the layout drew it.
            if (data.getInt("downloadType") == 10086){
                textView.setText(data.getString("url"));
                progressBar.setVisibility(View.GONE);
            } else {
                downloadApk(data.getString("url"), data.getLong("apkSize"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void downloadApk(final String url, final long apkSize)
    {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The fixed name means each download overwrites the previous update.apk.
                    File apk = new File(getExternalFilesDir(null), "update.apk");
                    HotFixTools.download(url, apk, new HotFixTools.DownloadListener() {
                        public void onProgress(long length) {
                            // This is the bytes so far over the expected size, as a whole percent:
                            // 4096 of 8192 bytes gives 409600 / 8192 = 50.
                            int percent = (int) (length * 100 / apkSize);
                            show(percent, percent + "%");
                        }
                    });
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The installer gets a file: URI to the finished download and the APK MIME
                    // type.
                    intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    // This covers a failed connection, a write error and a bad URL alike; percent
                    // is null, so the bar keeps its last value.
                    show(null, e.getMessage());
                }
            }
        }).start();
    }

    /** Shows the text, and the percentage in the bar unless it is null. */
    private void show(final Integer percent, final String text)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if (percent != null)
                    progressBar.setProgress(percent);
                textView.setText(text);
            }
        });
    }
}
