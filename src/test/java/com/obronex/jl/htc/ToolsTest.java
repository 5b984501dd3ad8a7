/*
 * Tests Tools and UserBehaviourTools directly: the steps of the permission dialog on TipActivity,
 * the download progress file, zip deletion and the stored device id.
 */
package com.obronex.jl.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends AppTest
{
    /**
     * The test truncates this relative path to an empty file before writing progress.
     */
    private static final String PROGRESS_FILE = "data/data/com.obronex.jl.htc/hdyxGameres0514/resDownload.txt";

    /**
     * Both settings buttons must open this app's details page.
     */
    static void assertSettingsOpened(TipActivity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.obronex.jl.htc"), intent.getData());
    }

    @Test
    public void tipActivityOpens()
    {
        assertFalse(Robolectric.buildActivity(TipActivity.class).setup().get().isFinishing());
    }

    @Test
    public void permissionDialogsLeadToTheSettingsPage()
    {
        // A fresh Tools starts with its permission state reset.
        ReflectionHelpers.setStaticField(Tools.class, "selfInstance", null);
        Tools tools = Tools.getInstance();
        TipActivity activity = Robolectric.buildActivity(TipActivity.class).setup().get();

        tools.showPermissionDialog(activity);
        // Yes opens settings and leaves isHavePermission false until resetPermission.
        click(AlertDialog.BUTTON_POSITIVE);
        assertSettingsOpened(activity);
        assertFalse(tools.isHavePermission());
        tools.resetPermission();
        assertTrue(tools.isHavePermission());

        tools.showPermissionDialog(activity);
        // No once shows a second dialog, whose yes also opens settings.
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertSettingsOpened(activity);
        assertFalse(tools.isHavePermission());

        tools.showPermissionDialog(activity);
        click(AlertDialog.BUTTON_NEGATIVE);
        // No on both dialogs finishes the activity.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        TipActivity next = Robolectric.buildActivity(TipActivity.class).setup().get();
        tools.showPermissionDialog(next);
        // The dialog is built on the activity passed in.
        assertSame(next, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void downloadProgressIsKeptForItsEvent() throws Exception
    {
        Tools tools = Tools.getInstance();
        new FileOutputStream(PROGRESS_FILE).close();
        // An empty progress file reads as "error".
        assertEquals("error", tools.getDownloadContent("3001"));

        tools.saveDownloadResProgress("3001", 10, 100, false);
        JSONObject progress = new JSONObject(tools.getDownloadContent("3001"));
        // Progress is saved as JSON with fileProgress, totalLength and finish, under its own
        // version only, so 3002 still reads "error".
        assertEquals(10, progress.getLong("fileProgress"));
        assertEquals(100, progress.getLong("totalLength"));
        assertFalse(progress.getBoolean("finish"));
        assertEquals("error", tools.getDownloadContent("3002"));

        tools.saveDownloadResProgress("3001", 100, 100, true);
        // Once finish is saved, even 3002 reads "downloadSuccess".
        assertEquals("downloadSuccess", tools.getDownloadContent("3002"));
    }

    @Test
    public void deleteFileSkipsMissingFiles() throws Exception
    {
        File present = folder.newFile("a.zip");
        File missing = new File(folder.getRoot(), "b.zip");
        // The missing first path does not stop the present one from being deleted.
        Tools.getInstance().deleteFile(Arrays.asList(missing.getPath(), present.getPath()));
        assertFalse(present.exists());
    }

    @Test
    public void deviceIdIsMadeOnceAndKept()
    {
        UserBehaviourTools tools = UserBehaviourTools.getInstance();
        String device = tools.getSaveInfo("deviceInfo", "device");
        // The id is 32 lowercase hex digits.
        assertTrue(device.matches("[0-9a-f]{32}"));
        // A second setContext keeps the stored id, which also fills the device field.
        tools.setContext();
        assertEquals(device, tools.getSaveInfo("deviceInfo", "device"));
        assertEquals(device, ReflectionHelpers.getField(tools, "device"));
    }
}
