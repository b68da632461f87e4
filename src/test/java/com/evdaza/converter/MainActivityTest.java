/*
 * Drives MainActivity under Robolectric through its main screen, file picking, storage permission
 * answers, purchases and ads. BillingClient answers only from BillingClient.ownedPurchases and
 * takes no payment. InterstitialAd logs under the tag "InterstitialAd" when shown.
 * FilePickerActivity lists real files. Clips come from ConversionServiceTest.video, so these tests
 * need ffmpeg on the host too.
 */
package com.evdaza.converter;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Ends in "/", as the location text does and as every output path does before its title.
     */
    private final String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";

    @After
    public void clearPurchases()
    {
        // ownedPurchases is static and outlives each test, so without this a purchase added in one
        // test would unlock the full version in the next.
        BillingClient.ownedPurchases.clear();
    }

    private static MainActivity start()
    {
        // setup() takes the activity through create, start and resume. BillingClient posts its
        // connection and query answers to the main looper, so idle() delivers them before the test
        // looks at the screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The jobs that the activity sent to ConversionService. */
    private static List<ConversionJob> sentJobs(Activity activity)
    {
        List<ConversionJob> jobs = new ArrayList<>();
        // Each getNextStartedService call removes the intent it returns, so the loop drains the
        // queue and a second call of this helper finds nothing.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; )
        {
            assertEquals(ConversionService.class.getName(), intent.getComponent().getClassName());
            jobs.add(intent.getParcelableExtra("key_conversion_job"));
        }
        return jobs;
    }

    /** Denies the storage permission the way Android answers a request. */
    private static void denyStoragePermission(Activity activity)
    {
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        // Activity sends results whose who-string starts with "@android:requestPermissions:" to
        // onRequestPermissionsResult, with 1001 as the request code. This code must match the one
        // the activity asked with.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1001, Activity.RESULT_OK, answer);
    }

    private static boolean adShown()
    {
        // Any log entry under this tag means InterstitialAd.show() ran.
        return !ShadowLog.getLogsForTag("InterstitialAd").isEmpty();
    }

    @Test
    public void mainScreen()
    {
        MainActivity activity = start();

        TextView location = activity.findViewById(R.id.file_location_text_view);
        assertEquals(downloads, location.getText().toString());
        for (int id : new int[]{R.id.convert_button, R.id.unlock_button, R.id.unlock_layout})
        {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The activity starts without the permission, so it asks for storage access at once.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void convertsPickedVideos() throws Exception
    {
        // Granted before start, so no permission request gets in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Both "clip.v2" clips map to clip.v2.mp4, so the second must get " (1)". Only the last
        // extension is swapped, so "v2" keeps its dot. The colon in "holiday: day 1" must become
        // "_", and "notes", an empty file, cannot be converted.
        List<String> picked = Arrays.asList(ConversionServiceTest.video("clip.v2.mov").getName(), ConversionServiceTest.video("clip.v2.avi").getName(), ConversionServiceTest.video("holiday: day 1.mov").getName(), "notes");
        new File(Environment.getExternalStorageDirectory(), "notes").createNewFile();
        MainActivity activity = start();

        activity.findViewById(R.id.convert_button).performClick();
        ShadowActivity.IntentForResult picking = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = picking.intent;
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false));
        assertFalse(pick.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true));
        assertEquals(FilePickerActivity.MODE_FILE, pick.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), pick.getStringExtra(FilePickerActivity.EXTRA_START_PATH));

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // Folders show with a trailing "/", so only the four picked files match and get checked.
        for (int n = 0; n < list.getCount(); n++)
        {
            if (picked.contains(list.getItemAtPosition(n)))
            {
                list.performItemClick(null, n, n);
            }
        }
        // android.R.id.button1 is the picker's OK button, which returns the checked files.
        picker.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result to the activity under the intent it started the pick with.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        List<ConversionJob> jobs = sentJobs(activity);
        assertEquals(3, jobs.size());
        assertEquals("clip.v2.mp4", jobs.get(0).title);
        assertEquals("clip.v2 (1).mp4", jobs.get(1).title);
        assertEquals("holiday_ day 1.mp4", jobs.get(2).title);
        for (ConversionJob job : jobs)
        {
            assertEquals(downloads + job.title, job.outputPath);
            // A free user's jobs carry "-t 600"; this reads the value right after "-t".
            assertEquals("600", job.ffmpegArgs[Arrays.asList(job.ffmpegArgs).indexOf("-t") + 1]);
        }
        assertTrue(ShadowToast.showedToast("Could not convert notes"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseFlowGivesBillingError()
    {
        MainActivity activity = start();

        // launchBillingFlow answers BILLING_UNAVAILABLE through the main looper, and idle()
        // delivers that to onPurchasesUpdated.
        activity.findViewById(R.id.unlock_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Google Play billing error", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unlock_layout).getVisibility());
    }

    @Test
    public void purchaseResults()
    {
        MainActivity activity = start();
        Purchase pro = new Purchase("pro", "token");
        // Owned, so acknowledgePurchase finds its token and answers OK.
        BillingClient.ownedPurchases.add(pro);

        // A failed result must neither acknowledge the purchase nor hide the unlock offer, even
        // when purchases are given.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), Collections.singletonList(pro));
        assertEquals("Google Play billing error", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unlock_layout).getVisibility());
        assertFalse(pro.isAcknowledged());

        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(pro));
        // The acknowledgement answer comes through the main looper, so the toast and the hidden
        // layout appear only after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Full version has been unlocked, thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.unlock_layout).getVisibility());
        assertTrue(pro.isAcknowledged());
    }

    @Test
    public void proOwnerGetsNoLimitAndNoAd() throws Exception
    {
        // Added before start, so the purchase query made at startup finds it.
        BillingClient.ownedPurchases.add(new Purchase("pro", "token"));
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.unlock_layout).getVisibility());

        activity.findViewById(R.id.convert_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No ad for an owner, even after the click that shows one to free users.
        assertFalse(adShown());

        ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(Uri.fromFile(ConversionServiceTest.video("long.mov"))));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(FilePickerActivity.EXTRA_PATHS, uris));
        // With no "-t", the whole video is converted, however long it is.
        assertFalse(Arrays.asList(sentJobs(activity).get(0).ffmpegArgs).contains("-t"));
    }

    @Test
    public void adShownToFreeUsers()
    {
        MainActivity activity = start();
        activity.findViewById(R.id.convert_button).performClick();
        // The ad shows at the first click because InterstitialAd counts as loaded as soon as
        // loadAd is called.
        assertTrue(adShown());
    }

    @Test
    public void storagePermissionDenied()
    {
        MainActivity activity = start();

        // With a rationale due, a denial gives a toast and a fresh permission request, which
        // assertNotSame tells apart from the first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        ShadowActivity.PermissionsRequest firstRequest = shadowOf(activity).getLastRequestedPermission();
        denyStoragePermission(activity);
        assertEquals("Storage permission is required to convert videos", ShadowToast.getTextOfLatestToast());
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        // False after a denial means the user chose not to be asked again, so the activity sends
        // them to its settings page instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        denyStoragePermission(activity);
        assertEquals("Storage permission is required to convert videos, please enable it from app settings", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.evdaza.converter"), settings.getData());
    }
}
