/*
 * Tests Ad under Robolectric against a fresh AdServer per test, with Ad.serverAddress pointed at
 * it. The helpers start an Ad as an app does, then either wait for a new dialog, or wait for its
 * task to end and check that no dialog appeared. The cases are the image cache, the redirect tap,
 * dismissal, a chunked ad list, a stalled image and an empty or unreachable server.
 */
package com.pelvotec.Presto.SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AdTest
{
    private Activity activity;
    private AdServer server;

    @Before
    public void startServer() throws Exception
    {
        activity = Robolectric.setupActivity(Activity.class);
        server = new AdServer();
        Ad.serverAddress = server.address();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private static byte[] png()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is 8x4 so that assertShows can recognise the decoded picture by its size.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Starts an ad as the app does and waits for its dialog. */
    private Dialog showAd() throws InterruptedException
    {
        // The latest dialog persists between calls, so a new ad's dialog is told apart from the
        // previous one by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        new Ad(activity).start();
        // Runs up to 100 rounds of 50 ms, idling the main looper so that work posted to it runs.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Starts an ad as the app does, waits until its task has ended, and checks that it showed no dialog. */
    private void assertNoAdShown() throws InterruptedException
    {
        Dialog before = ShadowDialog.getLatestDialog();
        new Ad(activity).start();
        CountDownLatch ended = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this runnable runs only after
        // the ad's task queued before it. The latch therefore marks the end of that task, within
        // 20 s.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(ended.await(20, TimeUnit.SECONDS));
        // Lets anything the task posted to the main thread, such as showing a dialog, run before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    private static ImageView image(Dialog dialog)
    {
        return (ImageView) ((ViewGroup) dialog.findViewById(1).getParent()).getChildAt(0);
    }

    /** The dialog's image is the 8x4 picture decoded from the file. */
    private static void assertShows(File file, Dialog dialog)
    {
        Bitmap shown = ((BitmapDrawable) image(dialog).getDrawable()).getBitmap();
        // The bitmap was decoded from the cache file's path, not from bytes held in memory.
        assertEquals(file.getPath(), shadowOf(shown).getCreatedFromPath());
        assertEquals(8, shown.getWidth());
        assertEquals(4, shown.getHeight());
    }

    private int imageRequests()
    {
        int n = 0;
        for (String r : server.requests) {
            // Image fetches are the POSTs under /ads/; the ad list request goes to /ADController.
            n += r.startsWith("POST /ads/") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void showsTheDownloadedImageAndReusesTheCachedCopy() throws Exception
    {
        byte[] image = png();
        server.addAd("u7", "spring_sale", "3", "banner.png", image);

        // Worked cache name: user id u7, file name banner.png with version 3 inserted before .png,
        // giving u7_banner_3.png.
        File cached = new File(activity.getCacheDir(), "u7_banner_3.png");
        assertShows(cached, showAd());
        assertArrayEquals(image, Files.readAllBytes(cached.toPath()));
        // The first request is the ad list. It carries screen size, density, orientation, a
        // 32-hex-digit uuid, the package, os=0, and a country that may be empty.
        assertTrue(server.requests.get(0).matches("POST /ADController width=\\d+&height=\\d+&densityDpi=\\d+&orientation=PORTRAIT"
                + "&uuid=[0-9a-f]{32}&package_name=com.lorlarix.superbaseballleague&os=0&country=\\w*"));
        assertEquals(1, imageRequests());

        // The second showing finds the cached file and does not request the image again.
        assertShows(cached, showAd());
        assertEquals(1, imageRequests());
    }

    @Test
    public void tappingTheImageOpensTheRedirectPage() throws Exception
    {
        server.addAd("u7", "spring_sale", "3", "banner.png", png());
        image(showAd()).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Takes the uuid sent with the ad list request, so the redirect URL can be checked to
        // carry the same one.
        Matcher uuid = Pattern.compile("uuid=(\\w+)").matcher(server.requests.get(0));
        assertTrue(uuid.find());
        // The redirect page is ADRedirectController on the same server, with the row's user_id and
        // adversting_name.
        assertTrue(opened.getDataString().matches(Pattern.quote(server.address() + "/ADRedirectController?user_id=u7&adversting_name=spring_sale&uuid="
                + uuid.group(1) + "&package_name=com.lorlarix.superbaseballleague&os=0&country=") + "\\w*"));
    }

    @Test
    public void closeButtonAndEndEachDismissTheAd() throws Exception
    {
        server.addAd("u7", "spring_sale", "3", "banner.png", png());
        Dialog dialog = showAd();
        dialog.findViewById(1).performClick();
        assertFalse(dialog.isShowing());

        dialog = showAd();
        // Calling end() on a different Ad object still dismisses the dialog being shown.
        new Ad(activity).end();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAdListSentWithoutContentLengthIsRead() throws Exception
    {
        server.addAd("u7", "spring_sale", "3", "banner.png", png());
        server.chunkedAdList = true;
        assertShows(new File(activity.getCacheDir(), "u7_banner_3.png"), showAd());
    }

    @Test
    public void anImageDownloadCutShortShowsNothingAndLeavesNoFileForTheNextStart() throws Exception
    {
        byte[] image = png();
        server.addAd("u7", "spring_sale", "3", "banner.png", image);
        server.stallImages = true;
        assertNoAdShown();
        // The partly written image is not left in the cache.
        assertEquals(0, activity.getCacheDir().list().length);

        server.stallImages = false;
        File cached = new File(activity.getCacheDir(), "u7_banner_3.png");
        // The next start downloads the image in full and shows it.
        assertShows(cached, showAd());
        assertArrayEquals(image, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void noDialogWhenTheServerHasNoAdOrCannotBeReached() throws Exception
    {
        assertNoAdShown();
        // With no ads, only the ad list request was made.
        assertEquals(1, server.requests.size());
        assertEquals(0, activity.getCacheDir().list().length);

        server.stop();
        // An unreachable server also ends with no dialog.
        assertNoAdShown();
    }
}
