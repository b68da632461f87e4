/*
 * Lets the user pick video files and starts one background conversion for each file. The convert
 * button opens the file picker. Its result fills selectedFiles, and convertSelectedFiles builds a
 * ConversionJob for each file, sends it to ConversionService and then closes the activity.
 * isProVersionPurchased decides whether jobs are trimmed to maxTrimSeconds and whether an
 * interstitial ad is shown; it looks for an in-app "pro" purchase through the billing client
 * connected in onCreate. The unlock button starts the purchase flow, and onPurchasesUpdated hides
 * the unlock layout and acknowledges the purchases.
 */
package com.evdaza.converter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity implements PurchasesUpdatedListener
{
    /**
     * Refilled from scratch on each picker result in onActivityResult and read only by
     * convertSelectedFiles.
     */
    private List<File> selectedFiles = new ArrayList<>();
    private InterstitialAd interstitialAd;
    private BillingClient billingClient;

    private void convertSelectedFiles()
    {
        // Tracks only names produced in this call, so the numbering starts again with each pick.
        List<String> titles = new ArrayList<>();
        for (File selectedFile : selectedFiles)
        {
            try
            {
                // Removes the extension. A name with no dot makes lastIndexOf return -1 and
                // substring throw; the catch below then shows a "Could not convert" toast and the
                // loop goes on to the next file.
                String title = selectedFile.getName().substring(0, selectedFile.getName().lastIndexOf("."));
                String selectedFileCanonicalPath = selectedFile.getCanonicalPath();

                final ConversionJob job = new ConversionJob();
                // For example, "clip.mkv" becomes format("clip") + ".mp4", and a second "clip.avi"
                // in the same pick becomes format("clip") + " (1).mp4".
                job.title = FileNameFormatter.format(title) + ".mp4";
                // Output always goes to public Downloads under the formatted title. A title already
                // taken in this pick gets a number, so no two of its inputs share an output path.
                for (int n = 1; titles.contains(job.title); n++)
                {
                    job.title = FileNameFormatter.format(title) + " (" + n + ").mp4";
                }
                titles.add(job.title);
                job.outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + job.title;
                job.inputPath = selectedFileCanonicalPath;
                // The service posts the queued and progress notices under this id and the result
                // notice under this id + 1.
                job.notificationId = new Random().nextInt();
                // Shown as the notification time. It is set when the job is built, so a queued job
                // shows when it was picked, not when it began.
                job.startTime = System.currentTimeMillis();
                // Queried once per file. Any billing response other than OK, or no "pro" purchase,
                // gives false and so a trimmed job.
                job.trimmed = !isProVersionPurchased();

                if (job.trimmed)
                {
                    // trim to 10 min

                    job.ffmpegArgs = new String[]{
                            "-y",
                            "-i", job.inputPath,
                            "-ss", "0",
                            "-t", String.valueOf(ConversionJob.maxTrimSeconds),
                            "-c", "copy",
                            job.outputPath};
                }
                else
                {
                    job.ffmpegArgs = new String[]{
                            "-y",
                            "-i", job.inputPath,
                            "-c", "copy",
                            job.outputPath};
                }

                // One intent per job; ConversionService then either starts the job or queues it.
                Intent serviceIntent = new Intent(this, ConversionService.class);
                serviceIntent.putExtra("key_conversion_job", job);

                // From API 26, a service started from the background must go through
                // startForegroundService, and the service must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(serviceIntent);
                }
                else
                {
                    startService(serviceIntent);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(this, "Could not convert " + selectedFile.getName(), Toast.LENGTH_SHORT).show();
            }
        }

        // The toast and finish() depend only on the selection being non-empty, not on how many
        // jobs were actually sent.
        if (!selectedFiles.isEmpty())
        {
            Toast.makeText(this, "Conversion has started in background, check notification panel for progress", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Acknowledges only purchases that are in the PURCHASED state and not yet acknowledged;
     * pending purchases are skipped. The response is ignored.
     */
    private void acknowledgePurchase(Purchase purchase)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
            params.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = params.build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                }
            });
        }
    }

    /**
     * Queries in-app purchases synchronously, where response code 0 means OK. Any listed purchase
     * whose sku is "pro" counts, and its purchase state is not checked here.
     */
    private boolean isProVersionPurchased()
    {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() == 0 && purchasesResult.getPurchasesList() != null)
        {
            for (Purchase purchase : purchasesResult.getPurchasesList())
            {
                if (purchase.getSku().equals("pro"))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Loaded in onCreate so that an ad may be ready by the time the picker opens;
     * showInterstitialAd skips it if it has not finished loading.
     */
    private void loadInterstitialAd()
    {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Looks up the "pro" in-app item asynchronously and launches the billing flow with the first
     * details returned; a null or empty list shows a billing error toast instead. The outcome of
     * the flow arrives in onPurchasesUpdated, the listener set in onCreate.
     */
    private void launchProPurchase()
    {
        List<String> skuList = new ArrayList<>();
        skuList.add("pro");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams skuDetailsParams = params.build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                if (skuDetailsList != null && !skuDetailsList.isEmpty())
                {
                    BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                    flowParams.setSkuDetails(skuDetailsList.get(0));
                    BillingFlowParams purchaseFlowParams = flowParams.build();
                    billingClient.launchBillingFlow(MainActivity.this, purchaseFlowParams);
                }
                else
                {
                    Toast.makeText(MainActivity.this, "Google Play billing error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void requestStoragePermission()
    {
        String requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Runtime permissions exist from API 23 on; below that, nothing is requested. Request code
        // 1001 is matched again in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(requestedPermission) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{requestedPermission}, 1001);
        }
    }

    private void openFilePicker()
    {
        Intent i = new Intent(this, FilePickerActivity.class);

        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

        // Request code 5678 is matched in onActivityResult. Users without the pro purchase also
        // get the interstitial ad, if one has loaded.
        startActivityForResult(i, 5678);

        if (!isProVersionPurchased())
        {
            showInterstitialAd();
        }
    }

    private void showInterstitialAd()
    {
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // OK and ITEM_ALREADY_OWNED both break out to the unlock code below. The listed errors
        // show a toast, and any other code, such as a user cancel, returns without a message.
        switch (billingResult.getResponseCode())
        {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
                Toast.makeText(this, "Google Play billing error", Toast.LENGTH_SHORT).show();
                return;
            default:
                return;
        }

        // The unlock layout is hidden without checking purchase states, while acknowledgePurchase
        // acts only on PURCHASED ones.
        findViewById(R.id.unlock_layout).setVisibility(View.GONE);
        Toast.makeText(this, "Full version has been unlocked, thank you!", Toast.LENGTH_SHORT).show();

        if (purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                acknowledgePurchase(purchase);
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data)
    {
        // Any other result, such as a cancelled picker, leaves selectedFiles as it was and starts
        // nothing.
        if (request == 5678 && response == RESULT_OK)
        {
            selectedFiles.clear();
            List<Uri> uris = Utils.getSelectedFilesFromResult(data);

            for (Uri uri : uris)
            {
                File file = Utils.getFileForUri(uri);
                selectedFiles.add(file);
            }

            convertSelectedFiles();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        requestStoragePermission();
        loadInterstitialAd();

        TextView fileLocationTextView = findViewById(R.id.file_location_text_view);
        // Shows the same Downloads folder that convertSelectedFiles writes its outputs to.
        fileLocationTextView.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/");

        Button convertButton = findViewById(R.id.convert_button);
        convertButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openFilePicker();
            }
        });

        Button unlockButton = findViewById(R.id.unlock_button);
        unlockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchProPurchase();
            }
        });

        // This billing library requires enablePendingPurchases before build. The activity itself
        // is the listener that receives purchase updates.
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Purchases are queried only after the connection reports OK; if "pro" is already
                // owned, the unlock layout is hidden.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (isProVersionPurchased())
                    {
                        findViewById(R.id.unlock_layout).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean permissionGranted = true;
            if (requestCode == 1001)
            {
                // An empty result array, which Android delivers when the request is interrupted,
                // is treated as a denial.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        permissionGranted = false;
                    }
                }
                else if (grantResults.length == 0)
                {
                    permissionGranted = false;
                }

                if (!permissionGranted)
                {
                    String requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // If a rationale should be shown, the user gets an explanation and is asked
                    // again. Otherwise, while the permission is still denied (as after "don't ask
                    // again"), the app's settings page is opened.
                    if (shouldShowRequestPermissionRationale(requestedPermission))
                    {
                        String explanation = "Storage permission is required to convert videos";
                        Toast.makeText(this, explanation, Toast.LENGTH_SHORT).show();
                        requestStoragePermission();
                    }
                    else if (checkSelfPermission(requestedPermission) == PackageManager.PERMISSION_DENIED)
                    {
                        String explanation = "Storage permission is required to convert videos, please enable it from app settings";
                        Toast.makeText(this, explanation, Toast.LENGTH_LONG).show();

                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    }
                }
            }
        }
    }
}
