package com.lorlarix.haeginmodule.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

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
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        UnityPlayer.currentActivity = activity;
        BGDownloadPlugin plugin = BGDownloadPlugin.instance();
        System.out.println("getCarrierCountryCode() = " + BGDownloadPlugin.getCarrierCountryCode());
        System.out.println("getWritableObbDir() = " + plugin.getWritableObbDir());
        System.out.println("getObbFilePath(-1) = " + plugin.getObbFilePath(-1));
        System.out.println("getObbFilePath(40) = " + plugin.getObbFilePath(40));
        System.out.println("getUnityObbGuid() = " + plugin.getUnityObbGuid());
        System.out.println("getUnityBuildId() = " + plugin.getUnityBuildId());
        System.out.println("getUnitySplitApplicationBinarySize() = " + plugin.getUnitySplitApplicationBinarySize());
        System.out.println("getOBBDownloadInfo(publicKey):");
        plugin.getOBBDownloadInfo("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
    }
}
