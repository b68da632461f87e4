/*
 * Runs ConversionService under Robolectric on real clips made by the host's ffmpeg, then checks
 * the notifications, toasts and media-scan broadcast it leaves. Each test builds trimmed jobs the
 * way MainActivity does, hands them over in start intents and pumps the main looper until the
 * service stops itself. Setting the ffmpeg.path system property to a missing file leaves the
 * service without ffmpeg. The tests that set it clear it in finally, so later tests run with the
 * default.
 */
package com.evdaza.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConversionServiceTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * A clip of a few seconds with tiny frames, made by ffmpeg. It has no B-frames: with them its
     * first timestamp is negative, and the trimmed job's "-ss 0" with stream copy keeps no frame.
     */
    static File video(String name) throws Exception
    {
        // This is Robolectric's external storage, the folder where MainActivityTest's file picker
        // starts, so the picker lists these clips too.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // "ffmpeg" is found on the host's PATH. testsrc at 5 frames per second for 3 seconds gives
        // 15 frames of 32x32. -y overwrites a clip left by an earlier test, and inheritIO puts
        // ffmpeg's errors in the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=32x32:rate=5", "-t", "3", "-bf", "0", file.getPath()).inheritIO().start();
        // A non-zero exit fails the test here, before any service runs.
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** A trimmed job, built as MainActivity builds it. */
    private static ConversionJob job(File input, String title)
    {
        ConversionJob job = new ConversionJob();
        job.title = title;
        job.outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + title;
        job.inputPath = input.getPath();
        // The tests look for the job's progress or queued notification under this id, and for its
        // result notification under this id + 1.
        job.notificationId = title.hashCode();
        job.startTime = System.currentTimeMillis();
        job.trimmed = true;
        // Keeps at most the first 600 seconds from 0, copies the streams without re-encoding and
        // writes into Downloads.
        job.ffmpegArgs = new String[]{"-y", "-i", job.inputPath, "-ss", "0", "-t", "600", "-c", "copy", job.outputPath};
        return job;
    }

    private static Intent intent(ConversionJob job)
    {
        // The service reads the job from this extra key, and MainActivityTest reads the same key
        // from the intents the activity starts.
        return new Intent().putExtra("key_conversion_job", job);
    }

    private static void runUntilStopped(ConversionService service) throws InterruptedException
    {
        // ffmpeg's answers arrive as main-looper messages, so idle() runs them every 20 ms until
        // the service calls stopSelf or 60 seconds pass. The assert then fails a service that
        // never stopped.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String text(int id)
    {
        // getNotification gives null for an unknown id, so this throws NullPointerException when
        // no notification with that id was posted.
        Notification notification = shadowOf(notifications).getNotification(id);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void convertsToMp4InDownloads() throws Exception
    {
        ConversionJob job = job(video("holiday.mov"), "holiday.mp4");
        ConversionService service = Robolectric.buildService(ConversionService.class, intent(job)).create().startCommand(0, 1).get();
        runUntilStopped(service);

        File output = new File(job.outputPath);
        assertTrue(output.length() > 0);
        assertTrue(job.progress > 0);
        assertEquals(application.getString(R.string.notification_conversion_complete), text(job.notificationId + 1));
        assertNull(shadowOf(notifications).getNotification(job.notificationId));
        // The first broadcast the application sent asks the media scanner to add the output file.
        Intent scan = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(output), scan.getData());
    }

    @Test
    public void queuesTheNextJobAndReportsAFailure() throws Exception
    {
        ConversionJob first = job(video("first.mov"), "first.mp4");
        ConversionJob missing = job(new File("/nonexistent/missing.mov"), "missing.mp4");
        ServiceController<ConversionService> controller = Robolectric.buildService(ConversionService.class, intent(first)).create().startCommand(0, 1);
        // A second start while the first job still runs gets the "queued" text on the new job's
        // own notification id.
        controller.withIntent(intent(missing)).startCommand(0, 2);
        assertEquals(application.getString(R.string.notification_conversion_queued), text(missing.notificationId));

        runUntilStopped(controller.get());
        assertEquals(application.getString(R.string.notification_conversion_complete), text(first.notificationId + 1));
        assertEquals(application.getString(R.string.notification_conversion_failed), text(missing.notificationId + 1));
        assertNull(shadowOf(notifications).getNotification(missing.notificationId));
    }

    @Test
    public void reportsAQueuedJobThatCannotStart() throws Exception
    {
        ConversionJob first = job(video("first.mov"), "first.mp4");
        ConversionJob next = job(video("next.mov"), "next.mp4");
        ServiceController<ConversionService> controller = Robolectric.buildService(ConversionService.class, intent(first)).create().startCommand(0, 1);
        controller.withIntent(intent(next)).startCommand(0, 2);
        // Set after both jobs were handed over. The test expects the queued job, which then cannot
        // start ffmpeg, to be reported by a "title: failed" toast and to leave no notification.
        System.setProperty("ffmpeg.path", "/nonexistent/ffmpeg");
        try
        {
            runUntilStopped(controller.get());
            assertEquals("next.mp4: " + application.getString(R.string.notification_conversion_failed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(notifications).getNotification(next.notificationId));
        }
        finally
        {
            System.clearProperty("ffmpeg.path");
        }
    }

    @Test
    public void stopsWithoutFfmpeg()
    {
        System.setProperty("ffmpeg.path", "/nonexistent/ffmpeg");
        try
        {
            // Only create() runs, with no start command, so the toast and the stopSelf must both
            // come from onCreate.
            ConversionService service = Robolectric.buildService(ConversionService.class).create().get();
            assertEquals(application.getString(R.string.device_not_supported), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        finally
        {
            System.clearProperty("ffmpeg.path");
        }
    }
}
