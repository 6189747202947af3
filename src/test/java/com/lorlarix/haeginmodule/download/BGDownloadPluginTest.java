/*
 * Tests BGDownloadPlugin under Robolectric, with ShadowDownloadService fetching over real HTTP
 * from a loopback server that has OBB at /main.obb and answers 500 elsewhere. Each test starts
 * with a fresh activity, an empty message list and no cached plug-in. Answers to the game are read
 * back from UnityPlayer.messages, and completion waits idle the main looper so the completion
 * broadcast is delivered.
 */
package com.lorlarix.haeginmodule.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BGDownloadPluginTest
{
    /**
     * The package name that OBB file names carry here, and whose package info setMetaData edits.
     */
    private static final String PACKAGE = "com.lorlarix.superbaseballleague";
    private static final byte[] OBB = "main obb bytes".getBytes();
    private Activity activity;
    private HttpServer server;

    @Before
    public void startGame()
    {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        // The message list is static, so without this, answers left over from an earlier test
        // would match lastMessage.
        UnityPlayer.messages.clear();
        // Clears the plug-in's static instance so that instance() does not hand back one made in
        // an earlier test.
        ReflectionHelpers.setStaticField(BGDownloadPlugin.class, "plugin", null);
    }

    @After
    public void stopServer() throws InterruptedException
    {
        if (server != null) {
            server.stop(0);
            Thread.sleep(350); // lets the plug-in's polling thread see its entry gone and end
        }
    }

    /** Serves OBB at /main.obb and answers 500 elsewhere; returns the server's address. */
    private String serve() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/main.obb");
            // A length of -1 means no body, so the 500 answer is empty.
            ex.sendResponseHeaders(found ? 200 : 500, found ? OBB.length : -1);
            ex.getResponseBody().write(found ? OBB : new byte[0]);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits for the game object's answer, letting the main looper deliver broadcasts meanwhile. */
    private String awaitCompletion() throws InterruptedException
    {
        // Runs up to 100 rounds of 50 ms, about 5 s. ShadowDownloadService posts its completion
        // broadcast to the main looper, so each round idles the looper to let it be delivered.
        for (int i = 0; i < 100 && lastMessage("NativeAsyncCompleted") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return lastMessage("NativeAsyncCompleted");
    }

    private String lastMessage(String method)
    {
        String text = null;
        for (String[] m : UnityPlayer.messages) {
            // Keeps overwriting, so the text of the latest matching message to BGWebClient wins;
            // null if there is none.
            if (m[0].equals("BGWebClient") && m[1].equals(method)) {
                text = m[2];
            }
        }
        return text;
    }

    private void setMetaData(Bundle metaData)
    {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData = metaData;
    }

    @Test
    public void downloadReportsProgressAndCopiesTheFileToDest() throws Exception
    {
        String url = serve() + "/main.obb";
        File dest = new File(activity.getFilesDir(), "main.39.obb");
        long id = BGDownloadPlugin.instance().downloads(url, dest.getPath(), "main obb");
        assertTrue(id > 0);
        // This loop does not idle the main looper, and the progress message still arrives; it
        // waits up to 40 rounds of 50 ms.
        for (int i = 0; i < 40 && lastMessage("NativeDownloadProgressChanged") == null; i++) {
            Thread.sleep(50);
        }
        // The format is url,done,total. OBB is 14 bytes, so a finished fetch reads url,14,14.
        assertEquals(url + "," + OBB.length + "," + OBB.length, lastMessage("NativeDownloadProgressChanged"));
        // Code 0 with Success marks the finished download.
        assertEquals(url + ",0,Success", awaitCompletion());
        assertArrayEquals(OBB, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void aServerErrorIsReportedWithItsCodeAndTheEntryRemoved() throws Exception
    {
        String url = serve() + "/missing.obb";
        long id = BGDownloadPlugin.instance().downloads(url, new File(activity.getFilesDir(), "x.obb").getPath(), "x");
        // A failure gives code 2, and ShadowDownloadService's reason of 500 (the HTTP code)
        // appears as ERROR_CODE_500.
        assertEquals(url + ",2,ERROR_CODE_500", awaitCompletion());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The cursor for this id is empty, so the failed entry was removed.
        assertFalse(dm.query(new DownloadManager.Query().setFilterById(id)).moveToFirst());
    }

    @Test
    public void aUrlTheServiceRefusesIsReportedAsAnException()
    {
        String url = "ftp://127.0.0.1/main.obb";
        // DownloadManager.Request accepts only http and https, so downloads returns -1 and the
        // exception goes to the game under code 2.
        assertEquals(-1, BGDownloadPlugin.instance().downloads(url, "/tmp/main.obb", "main"));
        assertTrue(lastMessage("NativeAsyncCompleted").startsWith(url + ",2,Exception java.lang.IllegalArgumentException"));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void countryIsTheSimCountryUpperCasedElseTheLocales()
    {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM country, the answer falls back to the locale's country: CA, from the fr-rCA
        // qualifier.
        shadowOf(tm).setSimCountryIso("");
        assertEquals("CA", BGDownloadPlugin.getCarrierCountryCode());

        // A SIM country takes precedence and is upper-cased: kr gives KR.
        shadowOf(tm).setSimCountryIso("kr");
        assertEquals("KR", BGDownloadPlugin.getCarrierCountryCode());
    }

    @Test
    public void obbPathNamesTheVersionAndPackageInTheObbDir()
    {
        ShadowEnvironment.addExternalDir("sdcard");
        BGDownloadPlugin plugin = new BGDownloadPlugin();
        String dir = plugin.getWritableObbDir();
        // The OBB dir ends with a slash, so file names are appended straight to it.
        assertEquals(activity.getObbDir() + "/", dir);
        assertEquals(dir + "main.12." + PACKAGE + ".obb", plugin.getObbFilePath(12));
        // Here -1 resolves to version 39 rather than being used as a number.
        assertEquals(dir + "main.39." + PACKAGE + ".obb", plugin.getObbFilePath(-1));
    }

    @Test
    public void buildFactsComeFromTheAssetAndTheManifestMetaData()
    {
        BGDownloadPlugin plugin = new BGDownloadPlugin();
        Bundle metaData = new Bundle();
        metaData.putString("unity.build-id", "b7e1-42");
        metaData.putInt("haeginsplitappbinsize", 104857600);
        setMetaData(metaData);

        assertEquals("5a1f0c3e9b7d4e2aa6c8f01d23b4e567", plugin.getUnityObbGuid());
        assertEquals("b7e1-42", plugin.getUnityBuildId());
        // The int meta-data is returned as its decimal text.
        assertEquals("104857600", plugin.getUnitySplitApplicationBinarySize());
    }

    @Test
    public void missingOrNonPositiveMetaDataGivesEmptyBuildIdAndMinusOne()
    {
        BGDownloadPlugin plugin = new BGDownloadPlugin();
        // With no meta-data bundle at all, the build id is empty and the size is -1.
        assertEquals("", plugin.getUnityBuildId());
        assertEquals("-1", plugin.getUnitySplitApplicationBinarySize());

        Bundle metaData = new Bundle();
        // A size of 0 is not positive, so it also gives -1.
        metaData.putInt("haeginsplitappbinsize", 0);
        setMetaData(metaData);
        assertEquals("", plugin.getUnityBuildId());
        assertEquals("-1", plugin.getUnitySplitApplicationBinarySize());
    }

    @Test
    public void obbDownloadInfoIsRefusedByTheLicenceServer()
    {
        // LicenseChecker refuses synchronously, so the OBBInfo answer is there right after the
        // call, with no waiting.
        new BGDownloadPlugin().getOBBDownloadInfo("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
        assertEquals("-1,NOT_LICENSED", lastMessage("OBBInfo"));
    }
}
