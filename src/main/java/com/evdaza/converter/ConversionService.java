/*
 * Runs conversion jobs one at a time in a background service and reports each job's state in
 * notifications. Each start intent carries one ConversionJob. If conversionTask is set and
 * converter.a(conversionTask) returns true, the job waits in jobQueue under a queued notice;
 * otherwise it starts at once. The callback object built in startConversion posts progress,
 * failure and completion notices, and its a() method starts the next queued job or stops the
 * service. A partial wake lock is held from onCreate to onDestroy.
 */
package com.evdaza.converter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.widget.Toast;

import d.a.a.d_2;
import d.a.a.h;
import d.a.a.i;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class ConversionService extends Service {
    /**
     * Acquired without a timeout in onCreate and released only in onDestroy, so the CPU stays
     * awake for the whole life of the service.
     */
    private PowerManager.WakeLock wakeLock;
    private h converter;
    private NotificationManager notificationManager;
    private i conversionTask;
    /**
     * Jobs waiting their turn, taken in FIFO order by poll in the callback's a() and in the error
     * path of startConversion. The queue lives only in memory.
     */
    private Queue<ConversionJob> jobQueue = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dl:tag");
        wakeLock.acquire();

        converter = h.a(this);
        // If converter.a() returns false, the user sees a toast and stopSelf is requested. The
        // method does not return, so the channel setup below still runs.
        if (!converter.a())
        {
            Toast.makeText(this, R.string.device_not_supported, Toast.LENGTH_SHORT).show();
            stopSelf();
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on. Every builder in this class sets this same
        // channel id on those versions, so the id strings must stay equal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel_default", "Conversion notifications", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Reads back the job that MainActivity stored under this same key.
        final ConversionJob job = intent.getParcelableExtra("key_conversion_job");

        // A job is queued only when an earlier task exists and converter.a(conversionTask) returns
        // true. Otherwise it starts now, and startConversion replaces conversionTask.
        if (conversionTask != null && converter.a(conversionTask))
        {
            jobQueue.add(job);

            Notification.Builder n = new Notification.Builder(this);
            n.setContentTitle(job.title);
            n.setSmallIcon(R.drawable.notification_conversion);
            n.setContentText(getString(R.string.notification_conversion_queued));
            n.setOngoing(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                n.setChannelId("notification_channel_default");
            }

            // The queued notice uses the job's own notificationId, so the progress notification
            // later posted under that id replaces it.
            notificationManager.notify(job.notificationId, n.build());
        }
        else
        {
            startConversion(job);
        }

        // START_NOT_STICKY means the system does not recreate a killed service to redeliver
        // intents, so jobs in the in-memory queue are not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends a media-scanner broadcast for the finished file, so that apps reading the media store
     * can list it.
     */
    private void scanMediaFile(Context context, File file)
    {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file) );
        context.sendBroadcast(scanIntent);
    }

    /**
     * Hands job.ffmpegArgs and a callback object to converter.a and keeps the returned task in
     * conversionTask, which onStartCommand checks before queueing. The callback captures job, so
     * every notice it posts uses that job's own fields and ids.
     */
    private void startConversion(final ConversionJob job)
    {
        try
        {
            conversionTask = converter.a(job.ffmpegArgs, new d_2()
            {
                @Override
                public void H()
                {
                    Notification.Builder n = new Notification.Builder(ConversionService.this);
                    n.setContentTitle(job.title);
                    n.setSmallIcon(R.drawable.notification_conversion);
                    n.setProgress(100, job.progress, false);
                    n.setContentText(job.progress + "%");
                    n.setWhen(job.startTime);
                    n.setShowWhen(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        n.setChannelId("notification_channel_default");
                    }

                    // Posts the progress notification through startForeground under the job's id,
                    // which puts the service in the foreground.
                    startForeground(job.notificationId, n.build());
                }

                @Override
                public void a()
                {
                    // Drops foreground status and cancels the job's progress notice, then moves on
                    // to the next job. The result notices from b and c use notificationId + 1,
                    // which this cancel leaves in place.
                    stopForeground(false);
                    notificationManager.cancel(job.notificationId);

                    if (jobQueue.isEmpty())
                    {
                        stopSelf();
                    }
                    else
                    {
                        startConversion(jobQueue.poll());
                    }
                }

                @Override
                public void a(String s)
                {
                    // Until a duration parses, each string goes to parseDuration and no notice is
                    // posted. After that, each string updates the progress and reposts the notice
                    // under the same id, replacing the previous one.
                    if (job.durationSeconds == 0)
                    {
                        job.parseDuration(s);
                    }
                    else
                    {
                        job.updateProgress(s);

                        Notification.Builder n = new Notification.Builder(ConversionService.this);
                        n.setContentTitle(job.title);
                        n.setSmallIcon(R.drawable.notification_conversion);
                        n.setProgress(100, job.progress, false);
                        n.setContentText(job.progress + "%");
                        n.setWhen(job.startTime);
                        n.setShowWhen(true);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            n.setChannelId("notification_channel_default");
                        }

                        notificationManager.notify(job.notificationId, n.build());
                    }
                }

                @Override
                public void b(String s)
                {
                    Notification.Builder n = new Notification.Builder(ConversionService.this);
                    n.setContentTitle(job.title);
                    n.setSmallIcon(R.drawable.notification_conversion_complete);
                    n.setContentText(getString(R.string.notification_conversion_failed));
                    n.setWhen(job.startTime);
                    n.setShowWhen(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        n.setChannelId("notification_channel_default");
                    }

                    // The failure notice uses notificationId + 1 so that cancelling the progress
                    // notice in a() does not remove it.
                    notificationManager.notify(job.notificationId + 1, n.build());
                }

                @Override
                public void c(String s)
                {
                    Notification.Builder n = new Notification.Builder(ConversionService.this);
                    n.setContentTitle(job.title);
                    n.setSmallIcon(R.drawable.notification_conversion_complete);

                    // Builds a mini-kind thumbnail from the output file for the large icon of the
                    // completion notice.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(job.outputPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    n.setLargeIcon(thumb);
                    n.setContentText(getString(R.string.notification_conversion_complete));
                    n.setContentIntent(PendingIntent.getActivity(ConversionService.this, 0, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(job.outputPath), "video/*"), 0));
                    n.setAutoCancel(true);
                    n.setWhen(job.startTime);
                    n.setShowWhen(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        n.setChannelId("notification_channel_default");
                    }

                    notificationManager.notify(job.notificationId + 1, n.build());
                    scanMediaFile(getApplicationContext(), new File(job.outputPath));
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The job could not start: report it, clear its queued notice and go on as if it had
            // finished.
            Toast.makeText(this, job.title + ": " + getString(R.string.notification_conversion_failed), Toast.LENGTH_SHORT).show();
            notificationManager.cancel(job.notificationId);
            if (jobQueue.isEmpty())
            {
                stopSelf();
            }
            else
            {
                // The recursion repeats until a queued job starts or the queue is empty; each job
                // that fails to start uses up one queue entry.
                startConversion(jobQueue.poll());
            }
        }
    }
}
