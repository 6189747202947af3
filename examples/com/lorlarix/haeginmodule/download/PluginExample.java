/*
 * Drives BGDownloadPlugin the way the Unity host would. It builds a device with external storage,
 * a Korean SIM and build meta-data, hands the activity over through UnityPlayer.currentActivity,
 * and prints what each getter returns. The plug-in's answers to the game land in
 * UnityPlayer.messages. It then serves a small file on loopback, has the plug-in download it to
 * the version-40 OBB path, and idles the main looper until NativeAsyncCompleted arrives before
 * comparing bytes.
 */
package com.lorlarix.haeginmodule.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The plug-in's example, kept out of the test run: it does the Unity host's part under Robolectric,
 * calling the plug-in as the game's BGWebClient object does and printing what comes back.
 * Run it with: mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
    @Test
    public void run() throws Exception
    {
        // The device: external storage, a SIM from Korea, and the meta-data that Unity's build writes.
        ShadowEnvironment.addExternalDir("sdcard");
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
        Bundle metaData = new Bundle();
        metaData.putString("unity.build-id", "0d9c7e51-build-2700");
        metaData.putInt("haeginsplitappbinsize", 52428800);
        // Replaces the app's meta-data bundle, which is where getUnityBuildId and
        // getUnitySplitApplicationBinarySize read from, as BGDownloadPluginTest shows.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        UnityPlayer.currentActivity = activity;
        BGDownloadPlugin plugin = BGDownloadPlugin.instance();
        System.out.println("getCarrierCountryCode() = " + BGDownloadPlugin.getCarrierCountryCode());
        System.out.println("getWritableObbDir() = " + plugin.getWritableObbDir());
        // In BGDownloadPluginTest, -1 resolves to version 39 (main.39.<package>.obb), while 40 is
        // used as given.
        System.out.println("getObbFilePath(-1) = " + plugin.getObbFilePath(-1));
        System.out.println("getObbFilePath(40) = " + plugin.getObbFilePath(40));
        System.out.println("getUnityObbGuid() = " + plugin.getUnityObbGuid());
        System.out.println("getUnityBuildId() = " + plugin.getUnityBuildId());
        System.out.println("getUnitySplitApplicationBinarySize() = " + plugin.getUnitySplitApplicationBinarySize());
        System.out.println("getOBBDownloadInfo(publicKey):");
        // LicenseChecker refuses every check at once, so this sends -1,NOT_LICENSED as an OBBInfo
        // message before it returns; that also keeps UnityPlayer.messages non-empty for the wait
        // loop below.
        plugin.getOBBDownloadInfo("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");

        // A file served from this machine, downloaded as BGWebClient asks for it.
        byte[] bytes = "an OBB file of the example".getBytes();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/main.40.obb", ex -> {
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.40.obb";
        File dest = new File(plugin.getObbFilePath(40));
        // Returns the download id, or -1 when the request is refused, as the test shows.
        System.out.println("downloads(" + url + ", " + dest + ") = " + plugin.downloads(url, dest.getPath(), "main.40.obb"));
        // Unity's main loop runs on while the download goes on; the plug-in's answers arrive meanwhile.
        for (int i = 0; i < 20 && !UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[1].equals("NativeAsyncCompleted"); i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("dest holds the served bytes: " + Arrays.equals(bytes, Files.readAllBytes(dest.toPath())));
        server.stop(0);
    }
}
