/*
 * Shows a pending app update to the user: a changelog rendered in a WebView, and one action button
 * whose role depends on the stored update version and on whether that version's APK file already
 * exists. The button either requests an update check over the default EventBus, starts the
 * installer for a downloaded APK, or, once storage permission is granted, starts
 * UpdateDownloadService, which reports back through UpdateResultReceiver. onCreate reads the
 * UPDATE_* preferences and registers for events, onResume sets up the button, onEvent reloads both
 * after a check, and onDestroy unregisters. Menu items let the user ignore the version or set a
 * reminder one or two weeks out.
 */
package com.zenvavan.glocomgo.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.encoding.codec.StringCodec;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.service.UpdateDownloadService;
import com.zenvavan.glocomgo.service.UpdateReminderService;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateActivity extends AppCompatActivity {

    private static final String TAG = UpdateActivity.class.getSimpleName();

    /**
     * Used for both permission request paths, direct and after the rationale, so
     * onRequestPermissionsResult can recognise either by this one code.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 104;
    /**
     * Serves two roles: the intent action that start() sets, and the plain String event posted on
     * the EventBus to ask for an update check.
     */
    private static final String ACTION_CHECK_FOR_UPDATES = "ACTION_CHECK_FOR_UPDATES";

    private ProgressDialog downloadDialog;
    /**
     * Download URL and version of the found update, read from preferences in onCreate and again in
     * onEvent, then passed to UpdateDownloadService.
     */
    private String updateLink;
    private SharedPreferences preferences;
    private SwipeRefreshLayout refreshLayout;
    private Button updateButton;
    private String currentVersion;
    /**
     * Created while the activity is being constructed, so the no-argument Handler inside it is
     * bound to the main looper and results arrive on the UI thread.
     */
    private android.support.v4.os.ResultReceiver resultReceiver = new UpdateResultReceiver();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that layout inflation for this activity goes
        // through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shows a rationale dialog that requests storage permission on confirmation.
     *
     * @param message Rationale message.
     */
    private void showStoragePermissionRationale(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.permission_needed);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Triggered only from the dialog's OK button; Cancel just closes the dialog and
                // asks for nothing.
                ActivityCompat.requestPermissions(UpdateActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void loadChangelog() {
        // The stored changelog is encoded and is decoded below; an empty value leaves the bundled
        // R.string.changelog text in place.
        String changelog = preferences.getString("UPDATE_CHANGELOG", "");

        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.logDebug(TAG, "onPageFinished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links tapped inside the changelog open in an external app, and returning true
                // stops the WebView from loading them itself.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                UpdateActivity.this.startActivity(intent);
                return true;
            }
        };

        String decodedChangelog = getString(R.string.changelog);
        if (!changelog.isEmpty()) {
            // If decoding or the UTF-8 conversion throws, decodedChangelog keeps the bundled
            // fallback text, so the WebView still shows something.
            try {
                byte[] decodedBytes = StringCodec.decode(changelog);
                decodedChangelog = new String(decodedBytes, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String cssString = readCssResource();
        // The CSS text goes into the head exactly as read, so any tags it needs must come from the
        // raw resource itself.
        String changelogText = "<html><head>" + cssString + "</head>" + "<body>" + decodedChangelog + "</body></html>";
        WebView changelogView = findViewById(R.id.activity_update_changelog);
        changelogView.setWebViewClient(webClient);
        // With a null base URL, the page's relative links have no base to resolve against.
        changelogView.loadDataWithBaseURL(null, changelogText, "text/html", "UTF-8", null);

    }

    /**
     * Refresh update button.
     */
    private void refreshUpdateButton() {
        Logger.logDebug(TAG, "version=" + currentVersion);

        // The check-for-updates mode is used only when the stored version is exactly "240.0.0";
        // every other stored value takes the download or install branch below.
        String defaultVersion = String.valueOf(240) + ".0.0";
        if (currentVersion.equals(defaultVersion)) {
            updateButton.setText(R.string.check_for_updates);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(ACTION_CHECK_FOR_UPDATES);
                    // The refresh spinner is shown only from code, since swipe is disabled in
                    // onCreate, and onEvent turns it off when the response arrives.
                    AppUtils.setRefreshingSafe(refreshLayout, true);
                }
            });
        } else {
            updateButton.setEnabled(true);

            File apkFile = new File(AppUtils.getApkPath(currentVersion));
            // The content URI is built before the existence check, but only the API 24+ install
            // path uses it; older devices get a plain file URI instead.
            Uri uriForFile = FileProvider.getUriForFile(UpdateActivity.this, getApplicationContext().getPackageName() + ".provider", apkFile);
            if (apkFile.exists() && !apkFile.isDirectory()) {
                updateButton.setText(R.string.install_update);
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // From Android N (API 24), the APK is handed over as a FileProvider
                            // content URI whose authority is the package name plus ".provider",
                            // together with a read grant.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Logger.logDebug(TAG, "Build version " + Build.VERSION.SDK_INT + " greater or equal than 24, trying ACTION_INSTALL_PACKAGE");
                                Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                installIntent.setData(uriForFile);
                                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                UpdateActivity.this.startActivity(installIntent);
                            } else {
                                Logger.logDebug(TAG, "Build version" + Build.VERSION.SDK_INT + " less than 24, trying ACTION_VIEW");
                                Uri apkUri = Uri.fromFile(apkFile);
                                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                UpdateActivity.this.startActivity(installIntent);
                            }
                        } catch (Exception e) {
                            Logger.logWarning(TAG, e.getMessage());
                        }
                    }
                });
            } else {
                // Something at the APK path that is a directory is removed, so the later download
                // can place the file there.
                if (apkFile.exists() && apkFile.isDirectory()) {
                    apkFile.delete();
                }

                updateButton.setText(R.string.download_and_install_udpate);
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isStorageGranted = PermissionUtils.isPermissionGranted(UpdateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Logger.logDebug(TAG, "Storage granted: " + isStorageGranted);

                        // Without the permission, the download starts later from
                        // onRequestPermissionsResult, and only if the user grants it.
                        if (isStorageGranted) {
                            UpdateActivity.this.startUpdateDownload();
                        } else {
                            UpdateActivity.this.requestStoragePermission();
                        }
                    }
                });
            }
        }
    }

    private void dismissDownloadDialog() {
        // Relies on showDownloadProgress having created the dialog; it is called only from result
        // codes that follow startUpdateDownload.
        downloadDialog.cancel();
    }

    /**
     * Start update activity to check for updates.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, UpdateActivity.class);
        // This action makes onCreate start an update check at once when the network is available.
        intent.setAction(ACTION_CHECK_FOR_UPDATES);
        context.startActivity(intent);
    }

    /**
     * Start update file download.
     */
    private void startUpdateDownload() {
        // Disabled so the user cannot start a second download; a 200 result re-enables it
        // directly, and a 500 result does so through refreshUpdateButton.
        updateButton.setEnabled(false);

        showDownloadProgress();

        UpdateDownloadService.start(UpdateActivity.this, resultReceiver, updateLink, currentVersion);
    }

    private String readCssResource() {
        Resources res = getResources();
        InputStream in_s = res.openRawResource(R.raw.css);

        StringBuilder total = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in_s));
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator between them, which is harmless for CSS but
                // drops all line breaks.
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return total.toString();
    }

    /**
     * Request storage permission.
     */
    private void requestStoragePermission() {
        // The rationale dialog appears when the system reports that one should be shown, typically
        // after an earlier denial; otherwise the permission request goes out right away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showStoragePermissionRationale(getString(R.string.rationale_external_storage_, getString(R.string.app_name)));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Store version of found update as ignored.
     */
    private void ignoreUpdateVersion() {
        // Only records the version in preferences; nothing in this activity reads
        // UPDATE_IGNORE_VERSION back.
        preferences.edit().putString("UPDATE_IGNORE_VERSION", currentVersion).apply();
    }

    /**
     * Schedule update reminder after specific amount of time.
     */
    private void scheduleUpdateReminder(int weeks) {
        Calendar calendar = Calendar.getInstance();
        // Adds whole weeks to the current time, for example weeks = 2 gives a trigger time 14 days
        // from now.
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);

        Intent reminderIntent = UpdateReminderService.createIntent(this);
        // The request code is taken from the clock, and FLAG_CANCEL_CURRENT replaces any existing
        // PendingIntent that matches the same code and intent.
        PendingIntent reminderPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis() / 1000, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC fires on wall-clock time but does not wake a sleeping device; the reminder waits
        // until the device is awake.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), reminderPendingIntent);
        // Marks in preferences that a reminder is pending.
        preferences.edit().putBoolean("UPDATE_REMINDER_SET", true).apply();
    }


    /**
     * Receives download progress and completion results.
     */
    @SuppressLint("RestrictedApi")
    private class UpdateResultReceiver extends android.support.v4.os.ResultReceiver {

        public UpdateResultReceiver() {
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            Logger.logDebug(TAG, "UpdateResultReceiver onReceiveResult resultCode=" + resultCode);

            // Code 100 carries progress under the key "progress", shown against the dialog maximum
            // of 100, so it is read as a percentage.
            if (resultCode == 100) {
                int progress = resultData.getInt("progress");
                downloadDialog.setProgress(progress);
            }

            // Code 200 means the download finished: the dialog closes, refreshUpdateButton finds
            // the APK file, and the button switches to its install listener.
            if (resultCode == 200) {
                dismissDownloadDialog();


                updateButton.setEnabled(true);
                updateButton.setText(R.string.install_update);
                refreshUpdateButton();
                // After 200 ms a simulated click runs whichever listener refreshUpdateButton just
                // set (the install one when the file now exists), so installation starts without a
                // second tap.
                updateButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateButton.performClick();
                    }
                }, 200);
            }

            // Code 500 means failure: a toast is shown and refreshUpdateButton re-enables the
            // button so the user can try again.
            if (resultCode == 500) {
                dismissDownloadDialog();
                Toast.makeText(UpdateActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                refreshUpdateButton();
            }
        }

    }

    private void showDownloadProgress() {
        downloadDialog = new ProgressDialog(UpdateActivity.this, R.style.MyDialogTheme);
        // Not cancelable, so the user cannot dismiss it while the download runs; only a 200 or 500
        // result closes it.
        downloadDialog.setCancelable(false);
        downloadDialog.setMax(100);
        downloadDialog.setIndeterminate(false);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the "current/max" counter, leaving only the percentage.
        downloadDialog.setProgressNumberFormat(null);
        downloadDialog.setTitle(R.string.downloading_update);
        downloadDialog.setMessage(getString(R.string.downloading_update));
        downloadDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        Toolbar myToolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        updateButton = findViewById(R.id.activity_update_action);

        refreshLayout = findViewById(R.id.activity_update_swipe_refresh);
        // Swipe-to-refresh is turned off; the layout is used only for its progress spinner.
        refreshLayout.setEnabled(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        updateLink = preferences.getString("UPDATE_LINK", "");
        currentVersion = preferences.getString("UPDATE_VERSION", "");

        // The button itself is not set up here; onResume, which always follows onCreate, calls
        // refreshUpdateButton.
        loadChangelog();

        // Registration must stay paired with the unregister in onDestroy, or the bus keeps a
        // reference to a destroyed activity and keeps delivering to it.
        EventBus.getDefault().register(this);

        String action = getIntent().getAction();
        // Only launches through start() carry this action, so opening the screen any other way
        // shows the stored state without a new check.
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_CHECK_FOR_UPDATES)) {
            if (App.getInstance().isNetworkAvailable()) {
                EventBus.getDefault().post(ACTION_CHECK_FOR_UPDATES);
                AppUtils.setRefreshingSafe(refreshLayout, true);
            } else {
                Toast.makeText(this, R.string.network_disconnected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CheckUpdateResponse event) {
        AppUtils.setRefreshingSafe(refreshLayout, false);
        // Link and version are read again from preferences rather than from the event, so the
        // changelog and button show whatever is stored after the check.
        updateLink = preferences.getString("UPDATE_LINK", "");
        currentVersion = preferences.getString("UPDATE_VERSION", "");

        // Only code 0 counts as a new version being available; any other code shows the
        // not-available toast.
        if (event.getCode() == 0) {
            Toast.makeText(UpdateActivity.this, R.string.new_version_available, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(UpdateActivity.this, R.string.update_not_available, Toast.LENGTH_SHORT).show();
        }

        loadChangelog();
        refreshUpdateButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Ignoring and reminding only write preferences or set an alarm; the screen stays
            // open.
            case R.id.menu_activity_update_ignore_version:
                ignoreUpdateVersion();
                return true;
            case R.id.menu_activity_update_remind_1_week:
                scheduleUpdateReminder(1);
                return true;
            case R.id.menu_activity_update_remind_2_week:
                scheduleUpdateReminder(2);
                return true;
        }
        // Unhandled items fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_update, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logDebug(TAG, "onRequestPermissionsResult");
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // A denial or an empty result, which happens when the request is interrupted, does
            // nothing; the user can tap the button again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startUpdateDownload();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and after each return to the foreground, for example from the
        // installer or settings, so the button reflects whether the APK file exists now.
        refreshUpdateButton();
    }

}
