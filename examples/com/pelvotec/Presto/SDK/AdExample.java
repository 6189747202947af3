/*
 * Shows one ad end to end. A 320x480 PNG is registered on a local AdServer, and Ad is pointed at
 * it through its static serverAddress and started. The main looper is idled until a dialog
 * appears, then the image and the close button are tapped and the result of each is printed.
 */
package com.pelvotec.Presto.SDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

/**
 * The ad SDK's example, kept out of the test run: it does the app's part under Robolectric, against
 * the ad server stand-in on 127.0.0.1, and prints what happened.
 * Run it with: mvn -q test -Dtest=AdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample
{
    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AdServer server = new AdServer();
        server.addAd("u1001", "summer_league", "2", "summer.png", png.toByteArray());
        Ad.serverAddress = server.address();

        new Ad(activity).start();
        // Runs up to 100 rounds of 100 ms, idling the main looper each time so that work posted to
        // it runs.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("the ad server was asked: " + server.requests);
        System.out.println("ad shown: " + dialog.isShowing());

        ((ViewGroup) dialog.findViewById(1).getParent()).getChildAt(0).performClick();
        System.out.println("tap on the image opened: " + shadowOf(activity).getNextStartedActivity().getDataString());

        dialog.findViewById(1).performClick();
        System.out.println("after a tap on \"X\" the ad is " + (dialog.isShowing() ? "still shown" : "closed"));
        server.stop();
    }
}
