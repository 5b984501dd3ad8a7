/*
 * Tests StartActivity's start-up and its later calls under Robolectric. Engine and TapDB calls are
 * read back from the log tags AppTest collects, while permissions, SDK requests, dialogs and
 * toasts come from Robolectric's shadows. Each test starts from AppTest's fresh state, so the
 * version is "3000" and no earlier StartActivity is kept.
 */
package com.obronex.jl.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTest
{
    @Test
    public void start() throws Exception
    {
        // Printing the log here shows the whole start when the test runs.
        ShadowLog.stream = System.out;
        StartActivity activity = startGame();

        assertTrue(activity.getApplication() instanceof NHBXApplication);
        // The background shows until the game is entered, which a given server reaches.
        assertEquals(engineLog().contains("checkAllLoaded()") ? View.GONE : View.VISIBLE,
                activity.findViewById(R.id.background).getVisibility());
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Only the two bar flags are compared, so other visibility bits may be set.
        assertEquals(bars, activity.getWindow().getDecorView().getSystemUiVisibility() & bars);
        // The version in the TapDB init is the one freshStart seeded.
        assertTrue(log("TapDB").contains("init(YOUR_TAPDB_APP_ID, taptap, 3000)"));
        assertTrue(engineLog().contains("start(" + Tools.getInstance().getPreloadPath(activity) + ")"));
        assertEquals(32, UserBehaviourTools.getInstance().getSaveInfo("deviceInfo", "device").length());

        // The first permission request has code 0, and a denial still leads to the request with
        // code 1000.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A second StartActivity built while the first lives finishes itself.
        assertTrue(Robolectric.buildActivity(StartActivity.class).setup().get().isFinishing());
    }

    @Test
    public void grantedPermissionsStartTheSdkAtOnce() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity activity = startGame();
        // With both permissions already granted, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void sdkResultsLogInAndPay() throws Exception
    {
        StartActivity activity = startGame();
        // Empty result arrays still move on to the code-1000 request.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        Intent init = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(init, Activity.RESULT_OK, new Intent());
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result for code 109 leads to a request with code 102.
        activity.onActivityResult(109, Activity.RESULT_OK, new Intent());
        assertEquals(102, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The login extras reach the game as getMid, setSdkSession and setSdkUserId, in that
        // order.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra("signature_string", "sig").putExtra("game_signature", "gameSig")
                .putExtra("user_session", "session").putExtra("user_id", "user"));
        activity.onActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("order", "o1"));
        // The cancelled result with no data adds no engine call, so the expected list ends with
        // the paid order.
        activity.onActivityResult(103, Activity.RESULT_CANCELED, null);

        // The log is cut from getMid on, so calls made during start do not matter.
        assertEquals(Arrays.asList("getMid(sig&gameSig)", "setSdkSession(session)",
                "setSdkUserId(user)", "payCallback(-1&{\"order\":\"o1\"})"),
                engineLog().subList(engineLog().indexOf("getMid(sig&gameSig)"), engineLog().size()));
        assertTrue(log("TapDB").contains("setUser(user)"));
    }

    @Test
    public void backKeyShowsTheExitDialogOnceTheGameIsEntered() throws Exception
    {
        StartActivity activity = startGame();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // checkUpdateFinish hides the background by itself.
        activity.checkUpdateFinish();
        assertEquals(View.GONE, activity.findViewById(R.id.background).getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        // A back key sent as a down and up pair opens the dialog again rather than finishing the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedActivityStartsAgain() throws Exception
    {
        ActivityController<StartActivity> controller = startGameController();
        // Clearing the log makes waitForUpdateEnd wait for the recreated activity's own calls.
        ShadowLog.clear();
        assertFalse(controller.recreate().get().isFinishing());
        waitForUpdateEnd();
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTapDB() throws Exception
    {
        ActivityController<StartActivity> controller = startGameController();
        ShadowLog.clear();
        // Of the whole cycle, only pause and resume reach the engine, and TapDB hears stop and
        // resume.
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("pause()", "resume()"), engineLog());
        assertEquals(Arrays.asList("onStop()", "onResume()"), log("TapDB"));
    }

    @Test
    public void launchRealEngineRestartsTheEngine() throws Exception
    {
        StartActivity activity = startGame();
        activity.checkUpdateFinish();
        ShadowLog.clear();
        activity.launchRealEngine();
        // Relaunching shows the background again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background).getVisibility());
        // The old engine exits before the new one starts on the same preload path.
        assertEquals(Arrays.asList("exit()", "start(" + Tools.getInstance().getPreloadPath(activity) + ")"), engineLog());
    }

    @Test
    public void tipsReachThePlayerAndTheGame() throws Exception
    {
        StartActivity activity = startGame();
        activity.showTips("hello");
        // showTips shows a toast, and gameShowTip sends "code&text" to the game through
        // gameOperationCb.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        activity.gameShowTip(StartActivity.A_2_G_ShowError, "x");
        assertTrue(engineLog().contains("gameOperationCb(201&x)"));
    }

    @Test
    public void accountCallsKeepTheLogin() throws Exception
    {
        StartActivity activity = startGame();
        StartActivity.phoneLoginSucc("abc", "u");
        assertEquals("abc", activity.getAccount());
        // Login stores the account and a "1002|<name>|" type; BindChange swaps the name, and
        // reLogin(true) clears both to "" and "|".
        assertEquals("1002|u|", StartActivity.getAccountType());
        activity.BindChange("phone");
        assertEquals("abc", activity.getAccount());
        assertEquals("1002|phone|", StartActivity.getAccountType());
        StartActivity.reLogin(true);
        assertEquals("", activity.getAccount());
        assertEquals("|", StartActivity.getAccountType());
    }
}
