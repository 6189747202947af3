/*
 * Downloads files for a Unity game through Android's DownloadManager, copies each finished file to
 * a caller-chosen path and reports results to the Unity object "BGWebClient" as comma-separated
 * messages. instance() must run first: it creates the shared singleton, fetches the
 * DownloadManager and registers the completion receiver that downloads() and startMoveFileThread()
 * rely on. downloads() enqueues a request whose description carries the final destination and
 * polls progress on its own thread. The receiver then hands finished entries to
 * startMoveFileThread(), which runs moveFile() off the main thread and removes the entry. Other
 * methods read the carrier country, the OBB path, build metadata and the Play expansion-file info.
 */
package com.lorlarix.haeginmodule.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorlarix.vending.licensing.AESObfuscator;
import com.lorlarix.vending.licensing.APKExpansionPolicy;
import com.lorlarix.vending.licensing.LicenseChecker;
import com.lorlarix.vending.licensing.LicenseCheckerCallback;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class BGDownloadPlugin
{
    static byte[]          SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static int     nRetryCount = 0;
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * The single shared instance; the receiver and worker threads reach dm through this field
     * rather than through their enclosing object.
     */
    private static BGDownloadPlugin plugin    = null;
    private DownloadManager dm      = null;

    BGDownloadPlugin()
    {
    }

    /**
     * Prefers the SIM's ISO country (for example "kr" becomes "KR"). When that is null or empty it
     * falls back to the first configured locale's country, which may itself be an empty string.
     */
    public static String getCarrierCountryCode()
    {
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso();
        if(countryCode != null && !countryCode.equals("")) {
            return countryCode.toUpperCase();
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return (UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0).getCountry().toUpperCase());
            }
            else {
                return (UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry().toUpperCase());
            }
        }
    }

    /**
     * Takes the text before the first "::::" separator, so "a::::b" gives "a".
     */
    private static String getUrl(String urlDest)
    {
        String[] sArr = urlDest.split("::::");
        return sArr[0];
    }

    /**
     * Takes the text after the first "::::" separator, so "a::::b" gives "b".
     */
    private static String getDest(String urlDest)
    {
        String[] sArr = urlDest.split("::::");
        return sArr[1];
    }

    /**
     * Creates the singleton on first call, so the receiver is registered only once. Every later
     * call returns the same object.
     */
    public static BGDownloadPlugin instance()
    {
        if( plugin == null ) {
            plugin = new BGDownloadPlugin();
            plugin.dm = (DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                        // Queries only this id. If the extra is absent the id is 0, and an empty
                        // cursor means nothing is reported.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = plugin.dm.query(query);

                        if(c.moveToFirst()){

                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = c.getInt(columnIndex);

                            int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = c.getInt(columnReason);

                            switch(status) {
                                case DownloadManager.STATUS_SUCCESSFUL: {
                                    // The description column holds the destination path set in
                                    // downloads(), so it becomes the copy target. The URI has its
                                    // "?rnd=" suffix stripped so Unity sees the URL it asked for.
                                    plugin.startMoveFileThread(
                                        c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                                        plugin.detachRandomValue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))),
                                        c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                                        downloadId, null);

                                    } break;
                                case DownloadManager.STATUS_FAILED: {
                                    // Stays null for the paused reasons, so those cases send no
                                    // message and leave the entry in place.
                                    String estr = null;

                                    switch(reason) {
                                        // paused reasons are not reported as errors
                                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                        case DownloadManager.PAUSED_UNKNOWN: break;

                                        case DownloadManager.ERROR_CANNOT_RESUME      : estr = "ERROR_CANNOT_RESUME";       break;
                                        case DownloadManager.ERROR_DEVICE_NOT_FOUND   : estr = "ERROR_DEVICE_NOT_FOUND";    break;
                                        case DownloadManager.ERROR_FILE_ERROR         : estr = "ERROR_FILE_ERROR";          break;
                                        case DownloadManager.ERROR_HTTP_DATA_ERROR    : estr = "ERROR_HTTP_DATA_ERROR";     break;
                                        case DownloadManager.ERROR_INSUFFICIENT_SPACE : estr = "ERROR_INSUFFICIENT_SPACE";  break;
                                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS : estr = "ERROR_TOO_MANY_REDIRECTS";  break;
                                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: estr = "ERROR_UNHANDLED_HTTP_CODE";  break;
                                        case DownloadManager.ERROR_UNKNOWN            : estr = "ERROR_UNKNOWN";             break;

                                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS: {
                                            // The file-already-exists case still attempts the
                                            // copy. The error name is passed along and is reported
                                            // only if the copy fails.
                                            plugin.startMoveFileThread(
                                                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                                                    plugin.detachRandomValue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))),
                                                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                                                    downloadId, "ERROR_FILE_ALREADY_EXISTS");
                                        } break;

                                        case 1010: estr = "ERROR_BLOCKED"; break;
                                        default: estr = "ERROR_CODE_" + reason; break;
                                    }

                                    // On any reported error the entry is removed from
                                    // DownloadManager. Unity then receives "url,2,REASON".
                                    if(estr != null) {
                                        nRetryCount = 0;
                                        plugin.dm.remove(downloadId);
                                        UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted",
                                            plugin.detachRandomValue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))) + ",2," + estr);
                                    }
                                }
                                    break;
                            }
                        }
                        // Statuses other than successful or failed fall through here and only
                        // close the cursor.
                        c.close();
                    }
                }
            };

            UnityPlayer.currentActivity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        return plugin;
    }

    /**
     * A negative version means "use the app's versionCode". For version 12 and package
     * com.example.game the result is "<obb dir>/main.12.com.example.game.obb". Any exception
     * yields "".
     */
    String getObbFilePath(int expansionFileVersion)
    {
        String filePath = "";

        try {
            if (expansionFileVersion < 0) {
                expansionFileVersion = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
                        UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
            }

            filePath = getWritableObbDir()
                    + "main."
                    + expansionFileVersion
                    + "."
                    + UnityPlayer.currentActivity.getPackageName() + ".obb";
        }
        catch(Exception e) {
        }

        return filePath;
    }

    /**
     * From KitKat the platform's app OBB directory is used; older versions build the path under
     * external storage by hand. Both forms end with "/" so a file name can be appended directly.
     */
    String getWritableObbDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return UnityPlayer.currentActivity.getObbDir().toString() + "/";
        } else {
            return Environment.getExternalStorageDirectory().toString() + "/android/obb/" + UnityPlayer.currentActivity.getPackageName() + "/";
        }
    }

    /**
     * Concatenates every line of the "unity_obb_guid" asset without line breaks. On error it
     * returns whatever was read before the failure, possibly "".
     */
    public String getUnityObbGuid() {
        StringBuilder text = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;


        try {
            is    = UnityPlayer.currentActivity.getResources().getAssets().open("unity_obb_guid");
            isr   = new InputStreamReader(is);
            br    = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (Exception e) {
        }
        finally {
            try {
                if (isr != null) {
                    isr.close();
                }

                if (is != null) {
                    is.close();
                }

                if (br != null) {
                    br.close();
                }
            }
            catch(Exception ex) {
            }
        }

        return text.toString();
    }

    /**
     * Returns the "unity.build-id" manifest metadata string, or "" when it is missing or lookup
     * fails.
     */
    public String getUnityBuildId()
    {
        String ret = "";

        try {
            String packageName = UnityPlayer.currentActivity.getPackageName();
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if (bundle != null) {
                String unityBuildId = bundle.getString("unity.build-id");
                if (unityBuildId != null) {
                    ret = unityBuildId;
                }
            }
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so a missing, zero or negative value all return
     * "-1", as does any lookup failure.
     */
    public String getUnitySplitApplicationBinarySize()
    {
        String ret = "-1";

        try {
            String packageName = UnityPlayer.currentActivity.getPackageName();
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if (bundle != null) {
                int splitApplicationBinarySize = bundle.getInt("haeginsplitappbinsize");
                if (splitApplicationBinarySize > 0) {
                    ret = "" + splitApplicationBinarySize;
                }
            }
        } catch (Exception e) {

        }

        return ret;
    }

    public void getOBBDownloadInfo(String publicKey) {

        Context mContext = UnityPlayer.currentActivity;

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Construct the LicenseChecker with a policy.
        final APKExpansionPolicy aep =
                new APKExpansionPolicy(mContext,
                        new AESObfuscator(SALT, mContext.getPackageName(), deviceId));
        // Clear all licensing status
        aep.resetPolicy();

        new LicenseChecker(
                mContext, aep,
                publicKey // Your public licensing key.
        ).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int policyReason) {
                int count = aep.getExpansionURLCount();
                String res = "" + count;

                if (count == 0) {
                } else {
                    for(int i = 0; i < count; i++) {
                        res = res + "," + aep.getExpansionFileName(i) + "," + aep.getExpansionFileSize(i) + "," + aep.getExpansionURL(i);
                    }

                }

                UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", res);
            }

            @Override
            public void dontAllow(int policyReason) {
                // Refusals are reported as "-1," followed by a label or the raw reason code.
                switch (policyReason) {
                    case 291: // retry
                        UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-1,RETRY");
                        break;
                    case 561: // not licensed
                        UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-1,NOT_LICENSED");
                        break;
                    default:
                        UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-1," + policyReason);
                        break;
                }
            }

            @Override
            public void applicationError(int errorCode) {
                // Errors are reported with "-2," and the error code, so Unity can tell them apart
                // from refusals.
                UnityPlayer.UnitySendMessage("BGWebClient", "OBBInfo", "-2," + errorCode);
            }
        });
    }

    String detachRandomValue(String sUrl)
    {
        if(sUrl.indexOf('?') >= 0) {
            return sUrl.substring(0, sUrl.indexOf('?'));
        }
        else {
            return sUrl;
        }
    }

    /**
     * Appends "?rnd=<current millis>" unconditionally, making each request URL distinct.
     * detachRandomValue() reverses it.
     */
    String attachRandomValue(String sUrl)
    {
        sUrl += "?rnd=" + System.currentTimeMillis();
        return sUrl;
    }

    /**
     * Enqueues the download and returns its id, or -1 after sending "url,2,Exception ..." to
     * Unity. sDestination is stored as the request description so the completion receiver knows
     * where to copy the file.
     */
    long downloads(String sUrl, String sDestination, String sName)
    {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(plugin.attachRandomValue(sUrl)));
            request.setTitle(sName);
            request.setVisibleInDownloadsUi(true);

            request.setMimeType("application/octet-stream");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDescription(sDestination);

            // The download lands in the app's external Downloads folder under the destination's
            // file name; moveFile() later copies it to sDestination.
            request.setDestinationInExternalFilesDir(UnityPlayer.currentActivity, Environment.DIRECTORY_DOWNLOADS, (new File(sDestination)).getName());

            final long enqueue = dm.enqueue(request);

            // Polls every 300 ms and sends "url,downloaded,total" while the total size is known.
            // It stops on success, or once the entry is gone or the query returns null, as happens
            // after the receiver removes a failed download.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean download = true;

                    while (download) {

                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(enqueue);

                        Cursor cursor = plugin.dm.query(q);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                if (bytes_total > 0) {
                                    UnityPlayer.UnitySendMessage("BGWebClient", "NativeDownloadProgressChanged",
                                            plugin.detachRandomValue(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))) + "," + bytes_downloaded + "," + bytes_total);
                                }
                                int dl_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (dl_status == DownloadManager.STATUS_SUCCESSFUL) {
                                    download = false;
                                }
                            }
                            else {
                                // the download entry is gone
                                download = false;
                            }
                            cursor.close();
                        }
                        else {
                            download = false;
                        }

                        try {
                            Thread.sleep(300);
                        } catch (Exception ex) {
                        }
                    }

                }
            }
            ).start();

            return enqueue;
        }
        catch (Exception e) {
            UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted",  sUrl +",2,Exception " + e.toString());
            return -1;
        }
    }

    /**
     * Copies the downloaded file on a worker thread, then removes the DownloadManager entry
     * whether or not the copy worked. Unity receives "url,0,Success" after a good copy. After a
     * failed copy it receives "url,2,<estr>" when estr was given, otherwise "url,2,CopyFailed
     * <details>".
     */
    void startMoveFileThread(final String sTitle, final String url, final String dst, final long lIdFor, final String estr)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String errorStr = plugin.moveFile(dst, lIdFor);

                if(errorStr == null) {
                    plugin.dm.remove(lIdFor);

                    UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted", url + ",0," + "Success");
                }
                else {
                    plugin.dm.remove(lIdFor);

                    if(estr != null) {
                        UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted", url + ",2," + estr);
                    }
                    else {
                        UnityPlayer.UnitySendMessage("BGWebClient", "NativeAsyncCompleted", url + ",2," + "CopyFailed " + errorStr);
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Makes up to 5 copy attempts, 100 ms apart, and returns null on the first success. nStep
     * records the stage reached: 2 is opening the download, 3 is opening the target, 4 is copying
     * and 5 is flushing. If every try fails at opening the download, the result reads "<dst>
     * java.io.FileNotFoundException... step=2".
     */
    String moveFile(String sDst, long lIdFor)
    {
        String error = null;
        int nStep = 0;

        for(int nRetry = 0; nRetry < 5; nRetry++) {
            InputStream   is = null;
            OutputStream  os = null;
            File          df = null;

            try {
                nStep = 1;
                df = new File(sDst);

                nStep = 2;
                is = new ParcelFileDescriptor.AutoCloseInputStream(plugin.dm.openDownloadedFile(lIdFor));

                nStep = 3;
                // FileOutputStream truncates an existing target, so each retry starts the copy
                // from an empty file.
                os = new FileOutputStream(df);

                nStep = 4;
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }

                nStep = 5;
                os.flush();
                error = null;
            } catch (Exception e) {
                error = e.toString();
            } finally {
                try {
                    if(is != null) { is.close(); }
                } catch (Exception ex) { }

                try {
                    if(os != null) { os.close(); }
                } catch (Exception ex) { }
            }

            if (error == null) {
                return null;
            }

			// The pause also runs after the fifth failed attempt, just before returning the error.
			try {
				Thread.sleep(100);
			} catch (Exception ex) { }
        }

        return (sDst + " " + error + " step=" + nStep);
    }
}
