package com.lorlarix.haeginmodule.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BGDownloadPluginTest
{
    private static final String PACKAGE = "com.lorlarix.superbaseballleague";
    private Activity activity;

    @Before
    public void startGame()
    {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        ReflectionHelpers.setStaticField(BGDownloadPlugin.class, "plugin", null);
    }

    private String lastMessage(String method)
    {
        String text = null;
        for (String[] m : UnityPlayer.messages) {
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
    @Config(qualifiers = "fr-rCA")
    public void countryIsTheSimCountryUpperCasedElseTheLocales()
    {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("");
        assertEquals("CA", BGDownloadPlugin.getCarrierCountryCode());

        shadowOf(tm).setSimCountryIso("kr");
        assertEquals("KR", BGDownloadPlugin.getCarrierCountryCode());
    }

    @Test
    public void obbPathNamesTheVersionAndPackageInTheObbDir()
    {
        ShadowEnvironment.addExternalDir("sdcard");
        BGDownloadPlugin plugin = new BGDownloadPlugin();
        String dir = plugin.getWritableObbDir();
        assertEquals(activity.getObbDir() + "/", dir);
        assertEquals(dir + "main.12." + PACKAGE + ".obb", plugin.getObbFilePath(12));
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
        assertEquals("104857600", plugin.getUnitySplitApplicationBinarySize());
    }

    @Test
    public void missingOrNonPositiveMetaDataGivesEmptyBuildIdAndMinusOne()
    {
        BGDownloadPlugin plugin = new BGDownloadPlugin();
        assertEquals("", plugin.getUnityBuildId());
        assertEquals("-1", plugin.getUnitySplitApplicationBinarySize());

        Bundle metaData = new Bundle();
        metaData.putInt("haeginsplitappbinsize", 0);
        setMetaData(metaData);
        assertEquals("", plugin.getUnityBuildId());
        assertEquals("-1", plugin.getUnitySplitApplicationBinarySize());
    }

    @Test
    public void obbDownloadInfoIsRefusedByTheLicenceServer()
    {
        new BGDownloadPlugin().getOBBDownloadInfo("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
        assertEquals("-1,NOT_LICENSED", lastMessage("OBBInfo"));
    }
}
