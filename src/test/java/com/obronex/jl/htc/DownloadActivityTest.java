/*
 * Robolectric tests of the download page, driven both by StartActivity's own hand-off and by
 * hand-built "apkData" intents. They cover the text-only page after a start with no network, an
 * APK from the version list that is downloaded and offered to the installer, a failed download,
 * and the outlined text view.
 */
package com.obronex.jl.htc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends AppTest
{
    static DownloadActivity openPage(Intent intent)
    {
        // setup runs create, start and resume, so onCreate has parsed the extra before the test
        // looks at the page.
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    static TextView text(DownloadActivity page)
    {
        return page.findViewById(R.id.download_text);
    }

    @Test
    public void noNetworkAtStartShowsTheTip() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // startGame waits until the game is told the update ended; the next activity StartActivity
        // started is the download page.
        Intent intent = shadowOf(startGame()).getNextStartedActivity();
        JSONObject data = new JSONObject(intent.getStringExtra("apkData"));
        assertEquals(10086, data.getInt("downloadType"));

        DownloadActivity page = openPage(intent);
        // With type 10086 the url field is what the page shows, and the bar is hidden.
        assertEquals(data.getString("url"), text(page).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void anApkInTheListIsDownloadedAndInstalled() throws Exception
    {
        File server = folder.newFolder("server");
        // Under Robolectric the installer intent is only recorded, so any bytes will do.
        byte[] apk = "not really an apk".getBytes();
        Files.write(new File(server, "game.apk").toPath(), apk);
        // 3001 is newer than the seeded 3000, so the APK entry is taken.
        HotFixToolsTest.serveList(server, HotFixToolsTest.entry("3001", "game.apk", apk.length));
        // An APK update ends in DownloadActivity, with no call to the engine.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] opened = new Intent[1];
        // The permission request, made at start, is passed over.
        waitUntil(() -> {
            // Intents with no component are skipped until DownloadActivity's explicit one appears.
            for (Intent next; opened[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (next.getComponent() != null)
                    opened[0] = next;
            return opened[0] != null;
        });
        Intent intent = opened[0];
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, new JSONObject(intent.getStringExtra("apkData")).getInt("downloadType"));

        DownloadActivity page = openPage(intent);
        // The download runs on a worker thread, and waitUntil keeps the main looper running until
        // the installer intent is started.
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's URI must point at a file holding exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // All 17 bytes arrived, and 17 * 100 / 17 = 100.
        assertEquals(100, ((ProgressBar) page.findViewById(R.id.download_progress)).getProgress());
    }

    @Test
    public void aFailedDownloadShowsItsMessage() throws Exception
    {
        File missing = new File(folder.getRoot(), "missing.apk");
        DownloadActivity page = openPage(new Intent().putExtra("apkData",
                "{\"url\": \"" + Uri.fromFile(missing) + "\", \"apkSize\": 10, \"downloadType\": 1}"));
        waitUntil(() -> text(page).getText().toString().contains(missing.getPath()));
    }

    @Test
    public void storkeTextViewOutlinesItsText()
    {
        StorkeTextView view = (StorkeTextView) text(openPage(new Intent().putExtra("apkData",
                "{\"url\": \"no network\", \"apkSize\": 1, \"downloadType\": 10086}")));
        view.setText("50%");
        // The outline copy is read only after a measure pass.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        TextView outline = ReflectionHelpers.getField(view, "outlineTextView");
        assertEquals("50%", outline.getText().toString());
    }
}
