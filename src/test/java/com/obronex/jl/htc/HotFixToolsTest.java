/*
 * Runs the whole resource update against a folder acting as the server, which these helpers fill
 * with zips and a version list. The tests check the unpacked files, the recorded version, the
 * saved progress and the order of engine calls.
 */
package com.obronex.jl.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotFixToolsTest extends AppTest
{
    /** Makes a zip on the server holding res/VERSION.txt and gives its entry for version.json. */
    static String zip(File server, String version) throws IOException
    {
        File file = new File(server, version + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // Unzipping this puts res/<version>.txt under the preload folder.
        zip.putNextEntry(new ZipEntry("res/" + version + ".txt"));
        zip.write(version.getBytes());
        zip.close();
        // The listed size is the zip's real length, so the size check passes.
        return entry(version, file.getName(), file.length());
    }

    static String entry(String version, String url, long size)
    {
        // The size is written as a JSON string because update reads it with getString.
        return "{\"version\": \"" + version + "\", \"url\": \"" + url + "\", \"size\": \"" + size + "\"}";
    }

    /** Writes the list into a server folder and points the app at it. */
    static void serveList(File server, String... entries) throws IOException
    {
        Files.write(new File(server, "version.json").toPath(), ("[" + String.join(",", entries) + "]").getBytes());
        // url adds the trailing slash that relative entries need.
        setServer(url(server));
    }

    @Test
    public void newerZipsAreDownloadedAndUnzipped() throws Exception
    {
        File server = folder.newFolder("server");
        // 999 is older than 3000 as a number, though not as text.
        serveList(server, entry("999", "gone.zip", 1), entry("3000", "gone.zip", 1),
                zip(server, "3001"), zip(server, "3002"));
        StartActivity activity = startGame();

        String preload = Tools.getInstance().getPreloadPath(activity);
        assertTrue(new File(preload, "res/3001.txt").exists());
        assertTrue(new File(preload, "res/3002.txt").exists());
        // Both zips are deleted after unpacking.
        assertFalse(new File(preload, "3001.zip").exists() || new File(preload, "3002.zip").exists());
        assertEquals("3002", Tools.getInstance().getCurVersion());
        assertEquals("downloadSuccess", Tools.getInstance().getDownloadContent("3002"));
        String calls = String.join("\n", engineLog());
        // The engine log must show both downloads, in order, then the unzip, the update end, the
        // engine restart and entry into the game.
        assertTrue(calls, calls.matches("(?s).*hotfixProcess\\(0&2&\\d+&\\d+&3001\\).*hotfixProcess\\(1&2&\\d+&\\d+&3002\\)"
                + ".*unziping\\(\\).*updateEnd\\(\\).*exit\\(\\).*start\\(.*checkAllLoaded\\(\\)"));
    }

    @Test
    public void nothingNewerEntersTheGameAtOnce() throws Exception
    {
        File server = folder.newFolder("server");
        // An entry equal to the current version is skipped, so nothing is downloaded.
        serveList(server, entry("3000", "gone.zip", 1));
        startGame();
        assertEquals("checkAllLoaded()", engineLog().get(engineLog().size() - 1));
        assertFalse(String.join("\n", engineLog()).contains("hotfixProcess"));
    }

    @Test
    public void aWrongSizeStopsTheUpdate() throws Exception
    {
        File server = folder.newFolder("server");
        zip(server, "3001");
        // One byte more than the zip holds makes the length check fail.
        serveList(server, entry("3001", "3001.zip", new File(server, "3001.zip").length() + 1));
        startGame();
        assertTrue(engineLog().get(engineLog().size() - 1).startsWith("gameOperationCb(201&"));
        // No zip was unpacked, so the version stays at the seed.
        assertEquals("3000", Tools.getInstance().getCurVersion());
    }

    @Test
    public void noServerIsReportedToTheGame() throws Exception
    {
        // Without -Dserver.add the server is a missing folder, so reading version.json throws.
        startGame();
        assertTrue(engineLog().get(engineLog().size() - 1).startsWith("gameOperationCb(202&"));
    }
}
