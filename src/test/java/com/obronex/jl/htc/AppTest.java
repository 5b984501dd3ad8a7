package com.obronex.jl.htc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a fresh start, the update server setting, and the engine stand-in's log. */
public abstract class AppTest
{
    /** The server given with -Dserver.add; otherwise each test starts with none. */
    private static final String GIVEN_SERVER = System.getProperty("server.add");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void freshStart()
    {
        ShadowLog.stream = null;
        ReflectionHelpers.setStaticField(StartActivity.class, "selfInstance", null);
        Tools.getInstance().writeVersionToFile("3000");
        setServer(GIVEN_SERVER != null ? GIVEN_SERVER : url(new File(folder.getRoot(), "none")));
    }

    static void setServer(String url)
    {
        System.setProperty("server.add", url);
    }

    static String url(File folder)
    {
        return folder.toURI().toString().replaceAll("/?$", "/");
    }

    /** Starts the app and waits for its resource update to end. */
    static ActivityController<StartActivity> startGameController() throws InterruptedException
    {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        waitForUpdateEnd();
        return controller;
    }

    static StartActivity startGame() throws InterruptedException
    {
        return startGameController().get();
    }

    static List<String> log(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    static List<String> engineLog()
    {
        return log("GameEngine");
    }

    /** Runs the UI thread, while the app's worker threads go on, until done holds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the engine was told that the update ended: the game entered, or an error. */
    static void waitForUpdateEnd() throws InterruptedException
    {
        waitUntil(() -> engineLog().stream().anyMatch(call -> call.startsWith("checkAllLoaded") || call.startsWith("gameOperationCb")));
    }

    static void click(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
