/*
 * Base activity for screens that share a side navigation drawer, a status banner area and a set of
 * common dialogs. prepareDrawer fills the drawer list from the App navSettings side items plus
 * three fixed entries. A tapped item is stored as pendingDrawerAction and runs only once
 * onDrawerClosed fires. The banner is rebuilt by updateConnectionStatusNotification whenever
 * Observer.update or a matching EventBus event arrives, and it shows the first state that applies
 * from a fixed priority chain. An avatar change runs through onActivityResult, cropImage,
 * resizeImage and uploadAvatar, and the server's answer comes back as an AvatarChangeResponse
 * event.
 */
package com.zenvavan.glocomgo.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.core.events.ConnectionStatusChangedEvent;
import com.zenvavan.glocomgo.core.events.DrawerNotificationsChangedEvent;
import com.zenvavan.glocomgo.core.events.QuitEvent;
import com.zenvavan.glocomgo.events.SettingsChangedEvent;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.drawer.DrawerAdapter;
import com.zenvavan.glocomgo.ui.drawer.DrawerItem;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.PresenceDialogFragment;
import com.zenvavan.glocomgo.ui.settings.ProfileActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.BottomNavEditActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavItem;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.ImageCompressor;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.TimeFormatter;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.telcoswitch.callswitchcommunicator6.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.utils.PjSipException;

/**
 * Activity with a navigation drawer, a connection status notification area and common dialogs.
 */

public class BaseDrawerActivity extends AppCompatActivity implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener, View.OnClickListener, Observer {

    /**
     * Log tag used by the instance methods and by the static dialog helpers, which run without an
     * instance.
     */
    public static final String TAG = BaseDrawerActivity.class.getSimpleName();

    /**
     * Holds the header view from prepareDrawerHeader and the DrawerAdapter rows. This class never
     * assigns it, so it must be set before prepareDrawer runs.
     */
    protected ListView drawerList;
    /**
     * The drawer panel that is opened and closed by the home button and the menu key. update also
     * uses it as the Handler for its delayed dialog dismissal.
     */
    protected FrameLayout drawerContainer;
    /**
     * Must be set before onBackPressed, onItemClick, setupDrawerToggle or prepareDrawer run,
     * because each of them calls it without a null check.
     */
    protected DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;

    /**
     * Set by onItemClick and consumed by onDrawerClosed, so the selected screen or dialog opens
     * only after the drawer has finished closing.
     */
    Runnable pendingDrawerAction;
    /**
     * Inflated once by prepareDrawerHeader. The change-credentials buttons also use it as the
     * Handler for their 500 ms delayed LoginActivity launch, so the header must exist before those
     * dialogs are used.
     */
    private View drawerHeaderView;
    private String currentPhotoPath;
    private ContactIconView avatarView;
    private TextView presenceView;
    /**
     * Starts at -1 until prepareDrawer stores a section. Later drawer rebuilds
     * (updateDrawerNotifications, voicemail and login events) pass it back so the same section
     * stays recorded.
     */
    protected int currentActive = -1;

    /**
     * A new instance is created on each showConnectingDialog call, replacing the reference, so
     * dismissConnectingDialog only closes the most recent one.
     */
    ProgressDialog connectingDialog;
    /**
     * Created lazily by showProgressDialog and then reused, so at most one progress dialog from
     * this field is on screen at a time.
     */
    ProgressDialog progressDialog;

    // contains layout for various notifications, connection status, sip status...
    public FrameLayout notificationArea;
    /**
     * Assigned in this class only by prepareDrawer. finishIfLoggedOut, the quit and exit buttons,
     * showSipNotRegisteredDialog and the banner code read it and so depend on prepareDrawer having
     * run.
     */
    protected SharedPreferences prefs;
    /**
     * Builder kept across CallbackFailed events. The title, icon, cancel flag and button are
     * configured once, and later events only change the message and show it again.
     */
    private AlertDialog.Builder callbackFailedDialog;
    /**
     * Empty marker event that onKeyUp posts when the hardware search key is released.
     */
    public static class SearchKeyEvent {
    }

    /**
     * The process-wide default bus, the same instance the EventBus.getDefault() calls elsewhere in
     * this class post to.
     */
    protected EventBus eventBus = EventBus.getDefault();
    /**
     * Written by cropImage before the crop screen starts, and read by the 203 branch of
     * onActivityResult, which passes it to resizeImage.
     */
    private Uri cropOutputUri;
    /**
     * Created on the first prepareDrawer call around navItems. Later calls only notify it, because
     * navItems is refilled in place rather than replaced.
     */
    private DrawerAdapter navAdapter;
    /**
     * Refilled by prepareDrawer on each call. It must stay the same list object, since navAdapter
     * keeps a reference to it.
     */
    private ArrayList<DrawerItem> navItems = new ArrayList<>();

    /**
     * Starts cropping of the image selected for the avatar.
     */
    private void cropImage(Uri inputUri) {
        // Logs the source image before the cropper is configured.
        Logger.info(TAG, "cropImage inputUri=" + inputUri);

        // The file name prefix is the current time in yyyyMMdd_HHmmss form followed by
        // "_cropped_". createTempFile then appends unique characters, so crops made within the
        // same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String croppedImageFileName = timeStamp + "_cropped_";
        // Crops are kept in a my_avatars folder under the app's private files directory. mkdirs
        // returns false when the folder already exists, and its result is ignored.
        File folder = new File(getFilesDir() + "/my_avatars");
        folder.mkdirs();

        try {
            // If this throws, the catch skips the launch and cropOutputUri keeps whatever value it
            // held before.
            File croppedImage = File.createTempFile(croppedImageFileName, ".jpg", folder);
            // The output URI is set before the cropper starts so the 203 result branch knows where
            // the cropped JPEG was written.
            cropOutputUri = Uri.parse("file://" + croppedImage.getAbsolutePath());

            CropImage.ActivityBuilder cropBuilder = CropImage.activity(inputUri);
            cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
            // An aspect ratio of 1:1 together with setFixAspectRatio(true) locks the crop frame to
            // a square, which suits a round avatar view.
            cropBuilder.setAspectRatio(1, 1);
            cropBuilder.setFixAspectRatio(true);
            cropBuilder.setOutputUri(cropOutputUri);
            cropBuilder.setAllowRotation(true);
            cropBuilder.setAllowFlipping(true);
            cropBuilder.setAllowCounterRotation(true);
            // Renames the cropper's confirm action to the app's save label.
            cropBuilder.setCropMenuCropButtonTitle(getString(R.string.save));
            // Launches the crop activity for a result. The answer arrives in onActivityResult on
            // this activity.
            cropBuilder.start(this);
        } catch (IOException e) {
            // A temp-file failure only prints a stack trace, and the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the contact observable exists and reports one of the two chat
     * fragment names. The chat sync banners in updateConnectionStatusNotification require this.
     */
    private boolean isChatScreenShown() {
        return App.getInstance().contactObservable != null && (
                App.getInstance().contactObservable.matchesText("ChatListFragment")
                        || App.getInstance().contactObservable.matchesText("ChatFragment"));
    }

    /**
     * Reads the pw service observable's flag. Returns false when that observable is not yet
     * created.
     */
    private boolean isPwSyncing() {
        return App.getInstance().pwServiceObservable != null && App.getInstance().pwServiceObservable.getFlag();
    }

    /**
     * The chat observable's flag selects the sync timed-out banner. Returns false when the
     * observable is absent.
     */
    private boolean isChatSyncFailed() {
        return App.getInstance().chatObservable != null && App.getInstance().chatObservable.getFlag();
    }

    /**
     * Treats chat sync as in progress while the presence observable exists but has not finished
     * loading.
     */
    private boolean isChatSyncInProgress() {
        return App.getInstance().presenceObservable != null && !App.getInstance().presenceObservable.isLoaded();
    }

    /**
     * Retry restarts the file sync through the service only if it is running; otherwise the button
     * just closes the dialog.
     */
    private void showChatSyncTimedOutDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.chat_sync_timed_out);
        builder.setMessage(R.string.chat_sync_timed_out_description);
        builder.setPositiveButton(R.string.try_again, (dialog, which) -> {
            PwService service = App.getInstance().pwService;
            if (service != null) {
                service.startFileSync();
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the MIUI app permission editor for this package through a vendor intent action. The
     * displayed flag is written only after startActivity returns, so if no handler exists the
     * exception is caught and the prompt can appear again.
     */
    private void openMiuiPermissionEditor(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", getPackageName());
            startActivity(intent);
            SharedPreferences.Editor edit = App.getInstance().preferences.edit();
            edit.putBoolean("MIUI_PERMISSION_IS_DISPLAYED", true);
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the header the first time and refreshes its contents on every call. Callers include
     * prepareDrawer, each drawer opening and a successful avatar change.
     */
    private void prepareDrawerHeader() {
        Logger.info(TAG, "prepareDrawerHeader");

        // The header count check stops a second header from being added when prepareDrawer runs
        // again.
        if (drawerList.getHeaderViewsCount() == 0) {
            drawerHeaderView = LayoutInflater.from(this).inflate(R.layout.view_drawer_header, drawerList, false);
            drawerList.addHeaderView(drawerHeaderView);

            avatarView = drawerHeaderView.findViewById(R.id.view_drawer_header_avatar);
            presenceView = drawerHeaderView.findViewById(R.id.textview_my_presence);

            // Tapping the avatar opens the profile screen.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(ProfileActivity.createIntent(BaseDrawerActivity.this));
                }
            });
            Logger.debug(TAG, "avatar uri: " + App.getInstance().profile.getAvatarUri());
        }

        // avatarView and presenceView stay null until the header block above has run once, which
        // is why they are null-checked here and in the presence event handler.
        if (avatarView != null) {
            avatarView.setAvatarUrl(App.getInstance().profile.getAvatarFileName());
            avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
        }
        if (presenceView != null) {
            presenceView.setText(App.getInstance().profile.getPresenceStatusDisplay());
            // The text color comes from the presence status code, mapped to a color resource by
            // ExtensionPresence.
            presenceView.setTextColor(ContextCompat.getColor(this, ExtensionPresence.getStatusColorFor(App.getInstance().profile.getPresenceStatusCode())));
        }

        // These lookups assume drawerHeaderView was inflated by the block above during this or an
        // earlier call.
        TextView nameTextView = drawerHeaderView.findViewById(R.id.view_drawer_header_name);
        TextView letterView = drawerHeaderView.findViewById(R.id.view_drawer_header_letter);
        TextView extTextView = drawerHeaderView.findViewById(R.id.view_drawer_header_ext);

        nameTextView.setText(App.getInstance().profile.getName());
        extTextView.setText(App.getInstance().profile.getExtension());

        // The letter view shows the upper-cased first character of the name. For example, "zed"
        // gives "Z". With an empty name the letter view keeps its previous text.
        if (!TextUtils.isEmpty(App.getInstance().profile.getName())) {
            letterView.setText(nameTextView.getText().toString().substring(0, 1).toUpperCase());
        }
    }

    /**
     * Requests the initial permissions.
     */
    private void requestPermissions() {
        // Requests the initial permission set under request code 99, which
        // onRequestPermissionsResult matches.
        Logger.info(TAG, "requestPermissions");

        // RECORD_AUDIO is deliberately first in both arrays, because onRequestPermissionsResult
        // reads grantResults[0] as the audio result.
        String perm[] = new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS
        };

        // The same set plus READ_PHONE_NUMBERS, used above API 26. This shifts WRITE_CONTACTS and
        // READ_CONTACTS one index later than in perm.
        String permEight[] = new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS
        };

        // The SDK check here matches the one in checkAudioPermission, so the permissions that are
        // checked are the ones that are requested.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT > 26 ? permEight : perm, 99);
    }

    private void resizeImage(final Uri imageUri) {
        // A null URI, for example when no crop output was recorded, ends the flow with a toast and
        // no upload.
        if (imageUri == null) {
            Toast.makeText(this, R.string.cant_use_selected_image, Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.info(TAG, "resizeImage imageUri=" + imageUri.toString());

        // The dialog cannot be cancelled, so it stays up until the compressor reports success or
        // an error.
        final ProgressDialog dialog = new ProgressDialog(this, R.style.MyDialogTheme);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.resizing_image));
        dialog.show();

        // On success the compressed image's URI string becomes the upload source. On error only a
        // toast is shown, using the application context.
        ImageCompressor.compressImage(this, imageUri, new ImageCompressor.CompressListener() {
            @Override
            public void onSuccess(Uri info) {
                dialog.dismiss();
                uploadAvatar(info.toString());
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();
                Toast.makeText(App.getInstance(), R.string.error_processing_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadAvatar(String imageUrl) {
        // The progress dialog opened here is closed by the AvatarChangeResponse handler, whichever
        // way the upload ends.
        showProgressDialog(getString(R.string.uploading_new_avatar));
        // The upload request is posted on the bus, and the actual upload is done by whichever
        // subscriber handles ChangeAvatar.
        eventBus.post(new PwEvents.ChangeAvatar(imageUrl));
    }

    /**
     * Pressing OK returns to the callback tip dialog. Because the tip's More button opens this
     * dialog, the two can alternate until the user picks another button.
     */
    private void showCallbackInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.callback);
        builder.setMessage(Html.fromHtml(getString(R.string.about_callback)));
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                showCallbackTipDialog();
            }
        });
        builder.show();
    }

    private void showMiuiPermissionDialog() {
        // Returns early when there is no base context, since the message text is built from it.
        Context context = getBaseContext();

        if (context == null) {
            return;
        }

        // The message embeds the app name and is rendered from HTML markup in the string resource.
        String msg = context.getString(R.string.miui_permission_message, context.getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.permission_needed);
        builder.setMessage(Html.fromHtml(msg));
        builder.setPositiveButton(R.string.open_permissions, (dialog, which) -> {
            openMiuiPermissionEditor(dialog, which);
        });
        // Remind me later stores the current time. shouldShowMiuiPermission passes it to
        // TimeFormatter.isDue to decide when the prompt may return.
        builder.setNeutralButton(R.string.remind_me_later, (dialog, which) -> {
            dialog.dismiss();
            long timestamp = System.currentTimeMillis();
            SharedPreferences.Editor edit = App.getInstance().preferences.edit();
            edit.putLong("MIUI_PERMISSION_TIMESTAMP", timestamp);
            edit.apply();
        });
        // Do not show again sets the same flag as opening the editor, which suppresses the prompt
        // from then on.
        builder.setNegativeButton(R.string.do_not_show_again, (dialog, which) -> {
            SharedPreferences.Editor edit = App.getInstance().preferences.edit();
            edit.putBoolean("MIUI_PERMISSION_IS_DISPLAYED", true);
            edit.apply();
        });
        Dialog dialog = builder.create();
        // The dialog cannot be cancelled or dismissed by an outside tap, so the user must pick one
        // of the three buttons, and each button records a choice.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Offers to turn call forwarding off from the banner.
     */
    private void showCallForwardingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.call_forwarding_enabled);
        builder.setMessage(R.string.call_forwarding_enabled);
        builder.setPositiveButton(R.string.disable_call_forwarding, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog stays up until the CallForwardingSettingsUpdated handler
                // dismisses it.
                showProgressDialog(getString(R.string.updating_call_forwarding_settings));
                // The local dashboard flag is cleared before the server request is posted, so the
                // next banner rebuild no longer selects the forwarding state.
                App.getInstance().dashboard.setCallForwardingEnabled(false);
                EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(false));
                SettingsChangedEvent settingsChanged = new SettingsChangedEvent();
                EventBus.getDefault().post(settingsChanged);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Informational only, because this combined state offers no single action to take.
     */
    private void showCallerIdBlockedForwardingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.caller_id_blocked_call_forwarding_enabled);
        builder.setMessage(R.string.caller_id_blocked_and_call_forwarding_enabled);
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Offers to disable caller ID blocking.
     */
    private void showCallerIdBlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.caller_id_blocked);
        builder.setMessage(R.string.caller_id_blocked);
        builder.setPositiveButton(R.string.disable_caller_id_blocking, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed by the CallerIdSettingsUpdated handler.
                showProgressDialog(getString(R.string.updating_caller_id_settings));
                // The local flag is cleared first, as in the forwarding dialog, and then the
                // BlockCallerId request is posted with both arguments false.
                App.getInstance().dashboard.setCallerIdBlocked(false);
                EventBus.getDefault().post(new PwEvents.BlockCallerId(false, false));

                SettingsChangedEvent settingsChanged = new SettingsChangedEvent();
                EventBus.getDefault().post(settingsChanged);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Offers to turn DND off.
     */
    private void showDndDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.dnd_enabled);
        builder.setMessage(R.string.dnd_enabled);
        builder.setPositiveButton(R.string.disable_dnd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(getString(R.string.updating_dnd_settings));
                // Unlike the caller ID and forwarding dialogs, this goes straight to the service
                // rather than posting a PwEvents request.
                App.getInstance().pwService.setDndStatus(false);

                SettingsChangedEvent settingsChanged = new SettingsChangedEvent();
                EventBus.getDefault().post(settingsChanged);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Static so it can be shown over any activity. It cannot be cancelled, and OK exits the app by
     * setting appQuit, posting QuitEvent and finishing the given activity.
     */
    public static void showEditionNotAllowedDialog(final Activity activity, String message) {
        Logger.info(TAG, "showEditionNotAllowedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_login_error)
                .setIcon(R.drawable.ic_error_24dp)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // quit anyway
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("appQuit", true).apply();
                        EventBus.getDefault().post(new QuitEvent());
                        activity.finish();
                    }
                });
        builder.show();
    }

    private void showChatSyncFailedDialog() {
        // Skips showing the dialog while the activity is finishing, since that window is on its
        // way out.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getApplicationContext().getString(R.string.chat_sync_failed_title));
        builder.setMessage(getApplicationContext().getString(R.string.chat_sync_failed_body));
        // Retry asks the service to sync chat files again only when the service exists.
        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            if (App.getInstance().pwService != null) {
                App.getInstance().pwService.syncChatFiles();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * The only way out of this non-cancelable dialog is OK, which logs out through the App.
     */
    public static void showIncompatibleVersionsDialog(final Activity activity, String message) {
        Logger.info(TAG, "showIncompatibleVersionsDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_login_error)
                .setIcon(R.drawable.ic_error_24dp)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(R.string.ok, (dialog, which) -> App.getInstance().logoutAsync(activity));
        builder.show();
    }

    /**
     * Takes a Context rather than an Activity. OK only closes the dialog.
     */
    public static void showMaxConnectionsReachedDialog(final Context context, String message) {
        Logger.info(TAG, "showMaxConnectionsReachedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.login_error)
                .setIcon(R.drawable.ic_error_24dp)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Runs only on API 23 and later. Both callers check the SDK level before calling
     * checkNotificationPolicyAccess, which opens this dialog.
     */
    @TargetApi(23)
    private void showNotifAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setCancelable(false);
        builder.setTitle(R.string.permission_needed);
        builder.setMessage(Html.fromHtml(getString(R.string.notif_access_policy_, getString(R.string.app_name))));
        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Opens the system screen where the user grants do-not-disturb policy access.
                // Devices without that screen are handled by the catch below.
                final Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.warn(TAG, "showNotifAccesDialog: No activity found to handle intent ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Shown after a failed login.
     */
    public static void showPwConnectionErrorDialog(final Activity activity, String message) {
        Logger.info(TAG, "showPwConnectionErrorDialog");

        // Informational and cannot be cancelled. The empty OK listener means the button just
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(activity.getString(R.string.pw_connection_error));
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * Asks AccountManager to add an account of the given type, passing no features or options,
     * with this activity as the source of any authenticator UI.
     */
    private void addAccount2(String accountType, String authTokenType) {
        final AccountManager accountManager = AccountManager.get(this);
        // The handler argument is null, so AccountManager runs the callback on the main thread.
        accountManager.addAccount(accountType, authTokenType, null, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result;
                try {
                    // getResult throws if the request was cancelled or failed. Such errors are
                    // only printed, and success is only logged.
                    result = future.getResult();
                    Logger.info(TAG, "addAccount result: " + result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Not cancelable; it offers Quit, Sign out or Cancel.
     */
    public static void showQuitDialog(final Activity activity) {
        Logger.info(TAG, "showQuitDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_quit)
                .setCancelable(false)
                .setMessage(R.string.dialog_message_quit)
                .setPositiveButton(R.string.dialog_button_quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Logger.info(TAG, "*** Quitting application ***");
                        // appQuit is saved first so that screens checking finishIfLoggedOut close
                        // as well.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("appQuit", true).apply();

                        // StopNotifications is posted right away, while stopping the service and
                        // posting QuitEvent wait 1000 ms. That leaves a second between the two
                        // steps.
                        EventBus.getDefault().post(new PwEvents.StopNotifications());

                        App.getInstance().mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The service may already be gone when the delayed task runs,
                                // hence the null check.
                                if (App.getInstance().pwService != null) {
                                    App.getInstance().pwService.stopAll();
                                }

                                EventBus.getDefault().post(new QuitEvent());
                            }
                        }, 1000);
                        // This activity finishes immediately without waiting for the delayed
                        // shutdown.
                        activity.finish();
                    }
                })
                .setNeutralButton(R.string.dialog_button_sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Logger.info(TAG, "*** Signing out ***");
                        App.getInstance().logoutAsync(activity);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * The prompt may show only when the user has neither opened the editor nor chosen do not show
     * again, and isDue accepts the stored timestamp. The timestamp defaults to 0 when remind me
     * later was never chosen.
     */
    private boolean shouldShowMiuiPermission() {
        boolean isDisplayed = App.getInstance().preferences.getBoolean("MIUI_PERMISSION_IS_DISPLAYED", false);
        boolean isDue = TimeFormatter.isDue(App.getInstance().preferences.getLong("MIUI_PERMISSION_TIMESTAMP", 0));
        return !isDisplayed && isDue;
    }

    /**
     * Shown from the drawer quit button while calls are active, so quitting is refused for now.
     */
    public static void showQuitDisabledDialog(Context context) {
        Logger.info(TAG, "showQuitDisabledDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_quit)
                .setCancelable(false)
                .setMessage(R.string.dialog_message_quit_defered)
                .setNeutralButton(R.string.dialog_button_ok, null);
        builder.show();
    }

    @TargetApi(23)
    private void checkNotificationPolicyAccess() {
        // isNotificationPolicyAccessGranted needs API 23, which the @TargetApi annotation and the
        // callers' SDK checks cover.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean hasAccess = notificationManager.isNotificationPolicyAccessGranted();
        Logger.info(TAG, "ACCESS_NOTIFICATION_POLICY: " + hasAccess);
        if (!hasAccess) {
            showNotifAccessDialog();
        }
    }

    /**
     * Toggles drawer.
     */
    private void toggleDrawer() {
        // Used for the hardware menu key. The home button in onOptionsItemSelected repeats the
        // same open or close logic.
        if (drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.closeDrawer(drawerContainer);
        } else {
            drawerLayout.openDrawer(drawerContainer);
        }
    }

    private View createServerNotConnectedView() {
        // All three builders inflate with the banner as parent but attachToRoot false, so
        // updateConnectionStatusNotification decides when the view is added.
        View waitingView = LayoutInflater.from(this).inflate(R.layout.view_waiting, notificationArea, false);
        TextView message = waitingView.findViewById(R.id.view_waiting_message);
        message.setText(R.string.chat_server_is_not_connected);
        return waitingView;
    }

    private View createSyncInProgressView() {
        View waitingView = LayoutInflater.from(this).inflate(R.layout.view_waiting, notificationArea, false);
        TextView message = waitingView.findViewById(R.id.view_waiting_message);
        message.setText(R.string.chat_sync_in_progress);
        return waitingView;
    }

    /**
     * The only banner builder here with an action. Its button opens the timed-out dialog, which
     * offers to retry the file sync.
     */
    private View createSyncTimedOutView() {
        View errorView = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
        TextView message = errorView.findViewById(R.id.view_error_with_message_message);
        final ImageView action = errorView.findViewById(R.id.view_error_with_message_action);
        message.setText(R.string.chat_sync_timed_out);
        action.setOnClickListener(view -> {
            showChatSyncTimedOutDialog(view);
        });
        return errorView;
    }

    protected void dismissConnectingDialog() {
        // Safe to call before any connecting dialog exists. update and the LoginResponse handler
        // both rely on this.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    public void dismissProgressDialog() {
        // Safe to call when no progress dialog was ever created, since the many event handlers
        // call it without knowing whether one is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Finishes the activity when the user is logged out or the app is quitting.
     */
    protected void finishIfLoggedOut() {
        // Requires prefs, so it must run after prepareDrawer. It finishes when the profile is
        // logged out or when any quit path has set appQuit.
        if (App.getInstance().profile.isLoggedOut() || prefs.getBoolean("appQuit", false)) {
            Logger.info(TAG, "finishIfLoggedOut finishing");
            finish();
        }
    }

    /**
     * Setups toggle for drawer menu.
     */
    protected void setupDrawerToggle() {
        // Colors the status bar area behind the drawer with the primary color.
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary));
        drawerList.setClipToPadding(false);
        // Passing 0 for both content description resource ids leaves the toggle without open and
        // close accessibility labels.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                Logger.info(TAG, "onDrawerClosed");
                super.onDrawerClosed(view);
                // Invalidating the menu on open and close lets onCreateOptionsMenu and
                // onPrepareOptionsMenu rebuild the action bar for the new drawer state.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                Logger.info(TAG, "onDrawerOpened");
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerToggle.setDrawerIndicatorEnabled(true);
        // The toggle is added as a listener next to this activity, which prepareDrawer registers,
        // so both receive drawer callbacks.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
    }

    /**
     * Creates and populates drawer with items.
     *
     * @param activeSection stored as the currently active drawer item
     */
    protected void prepareDrawer(int activeSection) {
        Logger.info(TAG, "prepareDrawer currentActive=" + activeSection);
        // Stored so that later rebuilds without a caller-supplied section can reuse it.
        currentActive = activeSection;

        prepareDrawerHeader();
        // The list is cleared after the header refresh, and navAdapter keeps pointing at this same
        // list.
        navItems.clear();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Logger.info(TAG, "drawer nav items count: " + App.getInstance().navSettings.getSideItems().size());

        for (NavItem navItem : App.getInstance().navSettings.getSideItems()) {
            // The icon resource name is the item's icon name with "_blue" appended. For example,
            // icon "x" resolves the drawable named "x_blue".
            DrawerItem di = new DrawerItem(navItem.type, navItem.getTitle(), AppUtils.getDrawableResId(this, navItem.iconName + "_blue"));
            // Item types 3, 8 and 10 show badges from the profile's voicemail, fax and recording
            // counts. A count of 0 or less leaves the item without a badge.
            if (navItem.type == 3 && App.getInstance().profile.getVoicemailCount() > 0) {
                di.setNotifCount(App.getInstance().profile.getVoicemailCount());
            }
            if (navItem.type == 8 && App.getInstance().profile.getFaxCount() > 0) {
                di.setNotifCount(App.getInstance().profile.getFaxCount());
            }
            if (navItem.type == 10 && App.getInstance().profile.getRecordingCount() > 0) {
                di.setNotifCount(App.getInstance().profile.getRecordingCount());
            }
            navItems.add(di);
        }

        // Three fixed entries always follow the configured items. Their ids 6, 9 and 5 are the
        // ones onItemClick handles itself instead of passing to onDrawerItemSelected.
        navItems.add(new DrawerItem(6, getString(R.string.edit_bottom_nav), R.drawable.sht_ic_edit_blue));
        navItems.add(new DrawerItem(9, getString(R.string.presence), R.drawable.sht_ic_person_outline_blue_24dp));
        navItems.add(new DrawerItem(5, getString(R.string.settings), R.drawable.sht_ic_settings_blue));

        // The adapter is created once. Later calls just signal that the shared list has changed.
        if (navAdapter == null) {
            navAdapter = new DrawerAdapter(this, navItems);
            drawerList.setAdapter(navAdapter);
        } else {
            navAdapter.notifyDataSetChanged();
        }

        // Re-registering on each rebuild keeps this activity as the item click and drawer
        // listener.
        drawerList.setOnItemClickListener(this);
        drawerLayout.addDrawerListener(this);

        // The layout must contain view_main_drawer_quit; its clicks go to onClick.
        findViewById(R.id.view_main_drawer_quit).setOnClickListener(this);
    }

    /**
     * Renders the banner right away, so a screen that attaches its area late still shows the
     * current state.
     */
    public void setNotificationArea(FrameLayout notificationArea) {
        this.notificationArea = notificationArea;
        updateConnectionStatusNotification();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // these activities inflate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Shown when the connection to the server failed.
     */
    public void showCouldntConnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getString(R.string.couldnt_connect_to_server));
        builder.setCancelable(false);
        // The message is the last error text kept by the App's connectionStatus.
        builder.setMessage(App.getInstance().connectionStatus.getPwErrorMessage());
        builder.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The logout starts in the background, and the login screen opens 500 ms later
                // through the header view's Handler.
                App.getInstance().logoutAsync(BaseDrawerActivity.this);
                drawerHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent loginIntent = new Intent(BaseDrawerActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                }, 500);
            }
        });
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Quit marks appQuit, posts QuitEvent to finish subscribed screens, and finishes
                // this one.
                prefs.edit().putBoolean("appQuit", true).apply();

                eventBus.post(new QuitEvent());
                finish();
            }
        });
        builder.show();
    }

    protected void showCallbackFailedDialog(PwEvents.CallbackFailed event) {
        // The builder is created only for the first event. Later events change its message and
        // show it again, and a message equal to "failure" in any letter case is not copied.
        if (callbackFailedDialog != null) {
            // The message is read from the event without a null check.
            String message = event.message;
            if (!message.equalsIgnoreCase("failure")) {
                callbackFailedDialog.setMessage(message);
            }
            callbackFailedDialog.show();
        } else {
            callbackFailedDialog = new AlertDialog.Builder(this, R.style.AlertDialog);
            callbackFailedDialog.setTitle(getString(R.string.callback_failed));
            callbackFailedDialog.setIcon(R.drawable.ic_report_24dp);
            callbackFailedDialog.setCancelable(false);
            String message = event.message;
            callbackFailedDialog.setMessage(message);
            callbackFailedDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            callbackFailedDialog.show();
        }
    }

    /**
     * Shows a tip about setting up callback.
     */
    protected void showCallbackTipDialog() {
        // Explains that callback needs setup. Open settings goes to the country and phone screen,
        // and More opens showCallbackInfoDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.callback_tip);
        builder.setMessage(R.string.setup_callback_first);
        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(BaseDrawerActivity.this, CountryAndPhoneActivity.class));
            }
        });
        builder.setNegativeButton(R.string.later, null
        );
        builder.setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                showCallbackInfoDialog();
            }
        });
        builder.show();
        // The shown flag is saved when the dialog appears, not when a button is pressed.
        App.getInstance().preferences.edit().putBoolean("CALLBACK_TIP_SHOWN", true).apply();
    }

    protected void showConnectingDialog() {
        // A fresh dialog is built on each call and replaces the field, even if it is not shown
        // below.
        connectingDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        connectingDialog.setMessage(getString(R.string.connecting));
        connectingDialog.setCancelable(false);
        // The listener does nothing; clicking the button only closes the dialog, as AlertDialog
        // buttons do by default.
        connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The dialog is not shown while the activity is finishing, to avoid showing on a closing
        // window.
        if (isFinishing()) {
            return;
        }
        connectingDialog.show();
    }

    void showLoginFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.login_failed);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_amber_24dp);
        builder.setMessage(R.string.credentials_changed);
        // Exit is the only button. It marks appQuit, sets the profile as logged out and saves it,
        // so the logged-out state outlasts the process, then posts QuitEvent and finishes.
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                prefs.edit().putBoolean("appQuit", true).apply();

                Profile profile = App.getInstance().profile;
                profile.setLoggedOut(true);
                profile.saveToPreferences();

                eventBus.post(new QuitEvent());
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through to super without any image handling.
        Logger.info(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        if (resultCode == RESULT_OK) {
            // The log label marks 111 as the take-photo request. The captured file is read from
            // currentPhotoPath and sent to the cropper.
            if (requestCode == 111) {
                Logger.debug(TAG, "REQUEST_TAKE_PHOTO mCurrentPhotoPath=" + currentPhotoPath);
                cropImage(Uri.parse("file://" + currentPhotoPath));
            }

            // For 112 the selected content URI from the result Intent is prepared by
            // ImageCompressor first, and the returned path is then cropped.
            if (requestCode == 112) {

                final ProgressDialog processingImageDialog = new ProgressDialog(this, R.style.MyDialogTheme);
                processingImageDialog.setCancelable(false);
                processingImageDialog.setMessage(getString(R.string.processing_image));
                processingImageDialog.show();

                ImageCompressor.prepareImage(this, data.getData(), new ImageCompressor.PrepareListener() {
                    @Override
                    public void onPrepared(Uri path) {
                        // The processing dialog closes only in onPrepared, since the listener has
                        // no error callback here.
                        processingImageDialog.cancel();
                        cropImage(path);
                    }
                });
            }

            // This branch resizes and uploads the file that cropImage set as the crop output.
            if (requestCode == 203) {
                resizeImage(cropOutputUri);
            }
        }

        // super always runs, so fragments and the framework still see every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen.
        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_main_drawer_quit) {
            // With no running service, the quit button starts it rather than offering to quit.
            if (App.getInstance().pwService == null) {
                PwService.moveToStartedState(this);
                return;
            }
            // Quitting is offered only when there are no calls. Otherwise the deferred-quit notice
            // is shown.
            if (App.getInstance().pwService.getCallCount() == 0) {
                showQuitDialog(BaseDrawerActivity.this);
            } else {
                showQuitDisabledDialog(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four observer registrations route App state changes into update, and onDestroy
        // removes each one so a destroyed activity is not notified.
        App.getInstance().addConnectionStatusObserver(this);
        App.getInstance().addPwServiceObserver(this);
        App.getInstance().addChatObserver(this);
        App.getInstance().addPresenceObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Removes the observers added in onCreate.
        super.onDestroy();
        App.getInstance().removePwServiceObserver(this);
        App.getInstance().removeConnectionStatusObserver(this);
        App.getInstance().removeChatObserver(this);
        App.getInstance().removePresenceObserver(this);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // The action is posted to the drawer's queue rather than run inline, and is cleared so it
        // runs once per click.
        if (pendingDrawerAction != null) {
            drawerLayout.post(pendingDrawerAction);
            pendingDrawerAction = null;
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        Logger.info(TAG, "onDrawerOpened");
        // Refreshes name, avatar and presence each time the drawer opens, so the header reflects
        // changes made while it was closed.
        prepareDrawerHeader();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginFailed event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        // Closes any pending progress dialog before showing the credentials-changed dialog.
        dismissProgressDialog();
        showLoginFailedDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header added through addHeaderView(view) has no data object, so tapping it yields
        // null and is ignored.
        final DrawerItem item = (DrawerItem) parent.getItemAtPosition(position);

        if (item == null) {
            return;
        }

        // Settings, presence and edit navigation are handled here. Every other id is passed to
        // onDrawerItemSelected once the drawer closes.
        if (item.getId() == 5) {
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    startActivity(SettingsActivity.createIntent(BaseDrawerActivity.this));
                }
            };
        } else if (item.getId() == 9) {
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    // The presence dialog fragment is skipped if the activity began finishing
                    // before the drawer closed.
                    if (!isFinishing()) {
                        PresenceDialogFragment pddf = PresenceDialogFragment.newInstance();
                        pddf.show(BaseDrawerActivity.this.getSupportFragmentManager(), "fragment_edit_presence");
                    }
                }
            };
        } else if (item.getId() == 6) {
            // start edit nav activity
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(BaseDrawerActivity.this, BottomNavEditActivity.class);
                    // Only MainActivity supplies the maximum bottom item count to the editor.
                    if (BaseDrawerActivity.this instanceof MainActivity) {
                        intent.putExtra("KEY_MAX_BOTTOM_ITEMS_COUNT", ((MainActivity) BaseDrawerActivity.this).getMaxBottomItemsCount());
                    }
                    startActivity(intent);
                }
            };
        } else {
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    onDrawerItemSelected(item.getId());
                }
            };
        }
        // Closing the drawer triggers onDrawerClosed, which runs the pending action.
        drawerLayout.closeDrawer(3);
    }

    /**
     * Subclasses override this to act on configured items. The id is the DrawerItem id, which
     * equals the NavItem type.
     */
    protected void onDrawerItemSelected(int id) {
        // override in subclasses
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer, and the search key posts SearchKeyEvent for whatever
        // subscribes. Both consume the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            eventBus.post(new BaseDrawerActivity.SearchKeyEvent());
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.info(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            // The home button opens or closes the drawer the same way toggleDrawer does and
            // consumes the click.
            case android.R.id.home:
                Logger.debug(TAG, "android.R.id.home");
                if (drawerLayout.isDrawerOpen(drawerContainer)) {
                    drawerLayout.closeDrawer(drawerContainer);
                } else {
                    drawerLayout.openDrawer(drawerContainer);
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        Logger.info(TAG, "onRequestPermissionsResult " + requestCode + "perm " + permission);

        if (requestCode == 99) {

            Logger.info(TAG, "onRequestPermissionsResult REQUEST_INITIAL_PERMISSIONS");

            // grantResults[0] is the RECORD_AUDIO answer because it comes first in both request
            // arrays. When it is denied and no rationale is due, a flag is saved through
            // PermissionUtils.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                PermissionUtils.putFlag(this, "don't ask again record audio", true);
            }

            // the position of WRITE_CONTACTS depends on the requested permission set
            int writeContactsIndex = Arrays.asList(permission).indexOf(Manifest.permission.WRITE_CONTACTS);
            if (writeContactsIndex >= 0 && grantResults.length > writeContactsIndex
                    && grantResults[writeContactsIndex] == PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "onRequestPermissionsResult addNewAccount");
                // A granted WRITE_CONTACTS leads to adding an account of this app's type through
                // addAccount2.
                addAccount2("com.telcoswitch.callswitchcommunicator6", "Full access");
            }

            // the position of READ_CONTACTS depends on the requested permission set
            int readContactsIndex = Arrays.asList(permission).indexOf(Manifest.permission.READ_CONTACTS);
            // The indexOf lookup gives 3 for the five-item set and 2 for the four-item set, so the
            // matching result is read in either case. A granted READ_CONTACTS refreshes recent
            // call avatars when the service is running.
            if (readContactsIndex >= 0 && grantResults.length > readContactsIndex
                    && grantResults[readContactsIndex] == PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "onRequestPermissionsResult: Permission.READ_CONTACTS granted");
                if (App.getInstance().pwService != null) {
                    App.getInstance().pwService.updateRecentCallsAvatars();
                }
            }

            // The policy access check runs whatever the permission results were.
            if (Build.VERSION.SDK_INT >= 23) {
                // notification policy access
                checkNotificationPolicyAccess();
            }
        }
    }

    public void showProgressDialog(String message) {
        // One dialog is reused. Dismissing and showing it again replaces the message, for example
        // when a second update begins before the first has finished.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void showCouldntConnectRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getString(R.string.couldnt_connect_to_server));
        builder.setCancelable(false);
        builder.setMessage(App.getInstance().connectionStatus.getPwErrorMessage());

        // Error code 110 offers changing credentials instead of a retry, which matches the
        // LoginResponse handler sending 110 to showCouldntConnectDialog.
        if (App.getInstance().connectionStatus.getPwErrorCode() == 110) {
            builder.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    App.getInstance().logoutAsync(BaseDrawerActivity.this);
                    drawerHeaderView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent loginIntent = new Intent(BaseDrawerActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }
                    }, 500);
                }
            });
        } else {
            final BaseDrawerActivity activity = this;
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // If the service is not running, it is started. Otherwise a RetryLogin event
                    // asks it to log in again. Either way the connecting dialog is shown and is
                    // closed later by update or the LoginResponse handler.
                    if (!AppUtils.isServiceRunning(PwService.class, false)) {
                        // start if service is not running
                        PwService.moveToStartedState(activity);
                    } else {
                        eventBus.post(new PwEvents.RetryLogin());
                    }
                    showConnectingDialog();
                }
            });
        }

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    protected void checkAudioPermission() {
        Logger.info(TAG, "checkAudioPermission");

        // Audio, phone state and contact writing are required everywhere. READ_PHONE_NUMBERS is
        // also required above API 26, the same cutoff requestPermissions uses.
        boolean recordAudio = PermissionUtils.isGranted(this, Manifest.permission.RECORD_AUDIO);

        boolean getPhoneNumberAllowed = true;
        if (Build.VERSION.SDK_INT > 26) {
            getPhoneNumberAllowed = PermissionUtils.isGranted(this, Manifest.permission.READ_PHONE_NUMBERS);
        }

        boolean readPhoneState = PermissionUtils.isGranted(this, Manifest.permission.READ_PHONE_STATE);
        boolean writeContacts = PermissionUtils.isGranted(this, Manifest.permission.WRITE_CONTACTS);
        Logger.info(TAG, "recordAudio=" + recordAudio + " readPhoneState=" + readPhoneState);

        // When every required permission is already granted, it goes straight to the notification
        // policy check. Otherwise it requests the full set, and the check runs later from
        // onRequestPermissionsResult.
        if (recordAudio && readPhoneState && writeContacts && getPhoneNumberAllowed) {
            if (Build.VERSION.SDK_INT >= 23) {
                // notification policy access
                checkNotificationPolicyAccess();
            }
        } else {
            // request permissions
            requestPermissions();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void update(Observable observable, Object data) {
        Logger.info(TAG, "update from " + observable.getClass().getSimpleName() + " what=" + data);
        // Observable callbacks may arrive on any thread, so the banner and dialog work is moved to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dismiss dialogs after one second
                drawerContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        dismissConnectingDialog();
                    }
                }, 1000);
                // The banner is rebuilt immediately, without waiting for the dialog delay.
                updateConnectionStatusNotification();
            }
        });
    }

    protected void checkMiuiPermission() {
        try {
            // SystemProperties is not public API, so it is reached through reflection. Any
            // reflection failure is caught and the prompt is skipped.
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getMethod("get", new Class[] {String.class});
            // get is static, so the object passed as receiver is ignored. The call returns the
            // MIUI UI version name, or an empty string on other systems.
            String miuiVersionName = (String) method.invoke(spClz, new Object[] {"ro.miui.ui.version.name"});
            // Matches by substring, so a version name containing "11" or "12" passes and others do
            // not. The stored prompt preferences must also allow it.
            if (miuiVersionName != null && (miuiVersionName.contains("11") || miuiVersionName.contains("12")) && shouldShowMiuiPermission()) {
                showMiuiPermissionDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSipNotRegisteredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.softphone_not_registered);
        builder.setCancelable(false);
        builder.setMessage(App.getInstance().connectionStatus.getSipErrorMessage());

        final BaseDrawerActivity context = this;
        // sipOverMobile defaults to true, so the mobile-specific layout appears only after the
        // user has turned SIP over mobile data off.
        boolean sipOverMobile = prefs.getBoolean("sipOverMobile", true);
        if (App.getInstance().isOnMobileNetwork() && !sipOverMobile) {
            builder.setMessage(R.string.sip_disabled_on_mobile);
            // The custom view holds two checkboxes. Each one writes its own preference as soon as
            // it is toggled, before OK is pressed.
            View customView = LayoutInflater.from(this).inflate(R.layout.view_sip_status_dialog, null);
            final CheckBox dontShowAgain = customView.findViewById(R.id.view_sip_status_dont_show_again);
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean("SHOW_SIP_OVER_MOBILE_WARNING", dontShowAgain.isChecked()).apply();
                }
            });
            // The don't-show-again box is hidden, so only the enable box is offered.
            dontShowAgain.setVisibility(View.GONE);
            final CheckBox enableCheckBox = customView.findViewById(R.id.view_sip_status_enable);
            enableCheckBox.setVisibility(View.GONE);
            enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean("sipOverMobile", enableCheckBox.isChecked()).apply();
                }
            });
            enableCheckBox.setVisibility(View.VISIBLE);
            builder.setView(customView);
            // OK re-registers only when the enable box has just turned sipOverMobile back on.
            // Otherwise it only closes the dialog.
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (prefs.getBoolean("sipOverMobile", true)) {
                        try {
                            if (App.getInstance().pwService == null) {
                                PwService.moveToStartedState(context);
                            } else {
                                // reAddAccount can throw PjSipException. In that case
                                // showConnectingDialog on the next line is skipped and the error
                                // is only printed.
                                App.getInstance().pwService.reAddAccount();
                            }
                            showConnectingDialog();
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Outside the mobile-data case, Retry starts the service or re-adds the SIP account
            // and then shows the connecting dialog.
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (App.getInstance().pwService == null) {
                            PwService.moveToStartedState(context);
                        } else {
                            App.getInstance().pwService.reAddAccount();
                        }
                        showConnectingDialog();
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    public void updateConnectionStatusNotification() {

        Logger.info(TAG, "--- updateConnectionStatusNotification ---");

        // Nothing is drawn until a screen hands over its banner container through
        // setNotificationArea.
        if (notificationArea == null) {
            Logger.warn(TAG, "not updating notif area, null");
            return;
        }

        // The banner holds at most one view. It is cleared first, and each branch below adds at
        // most one.
        notificationArea.removeAllViews();

        View notifView = null;

        // Without a network, the plain waiting layout is shown with its default text and every
        // other check is skipped.
        if (!App.getInstance().isNetworkAvailable()) {
            notifView = LayoutInflater.from(this).inflate(R.layout.view_waiting, notificationArea, false);
            notificationArea.addView(notifView);
            return;
        }

        final String callerIdNumber = App.getInstance().preferences.getString("CALLER_ID_NUMBER", "");
        boolean showSipOverMobileWarning = prefs.getBoolean("SHOW_SIP_OVER_MOBILE_WARNING", true);

        boolean callerIdBlocked = false;
        // Each dashboard flag counts only when the PBX config enables that service and dashboard
        // data has arrived. Otherwise it stays false.
        if (PbxwareConfig.getInstance(this).isServiceEnabled("callerid") && App.getInstance().dashboard != null) {
            callerIdBlocked = App.getInstance().dashboard.isCallerIdBlocked();
        }

        boolean forwardingEnabled = false;
        if (PbxwareConfig.getInstance(this).isServiceEnabled("call_forward") && App.getInstance().dashboard != null) {
            forwardingEnabled = App.getInstance().dashboard.isCallForwardingEnabled();
        }

        boolean dndEnabled = false;
        if (PbxwareConfig.getInstance(this).isServiceEnabled("dnd") && App.getInstance().dashboard != null) {
            dndEnabled = App.getInstance().dashboard.isDndEnabled();
        }

        Logger.debug(TAG, "Connection status: " + App.getInstance().connectionStatus);
        // The branches form a priority chain and the first match wins. Server connection comes
        // first, then chat states (only on a chat screen), SIP registration, caller ID number
        // override, disabled push notifications, and finally caller ID, forwarding and DND. For
        // example, with both servers connected, caller ID blocked and DND on, only the caller ID
        // banner appears.
        if (App.getInstance().connectionStatus.isPwConnecting()) {
            Logger.debug(TAG, "Showing pw registering...");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_waiting, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_waiting_message);
            message.setText(getString(R.string.pw_registering));
        } else if (!App.getInstance().connectionStatus.isPwConnected()) {
            Logger.debug(TAG, "Showing pw not registered");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_error_with_message_message);
            View action = notifView.findViewById(R.id.view_error_with_message_action);
            message.setText(getString(R.string.couldnt_connect_to_server));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCouldntConnectRetryDialog();
                }
            });
        } else if (isPwSyncing() && isChatScreenShown()) {
            notifView = createServerNotConnectedView();
        } else if (isChatSyncInProgress() && isChatScreenShown()) {
            notifView = createSyncInProgressView();
        } else if (isChatSyncFailed() && isChatScreenShown()) {
            notifView = createSyncTimedOutView();
        } else if (App.getInstance().connectionStatus.isSipConnecting()) {
            Logger.debug(TAG, "Showing sip registering...");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_waiting, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_waiting_message);
            message.setText(R.string.sip_registering);
        } else if (!App.getInstance().connectionStatus.isSipConnected() && showSipOverMobileWarning) {
            Logger.debug(TAG, "Showing sip not registered");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_error_with_message_message);
            View action = notifView.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.softphone_not_registered);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSipNotRegisteredDialog();
                }
            });
        } else if (!TextUtils.isEmpty(callerIdNumber)
                && App.getInstance().preferences.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            View errorWithMsg = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView errorTextView = errorWithMsg.findViewById(R.id.view_error_with_message_message);
            View fixCallerIdNumberView = errorWithMsg.findViewById(R.id.view_error_with_message_action);
            errorTextView.setText(getString(R.string.caller_id_changed_to, callerIdNumber));
            fixCallerIdNumberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseDrawerActivity.this, R.style.AlertDialog);
                    builder.setTitle(getString(R.string.caller_id_number_changed));
                    builder.setMessage(getString(R.string.caller_id_number_set_to, callerIdNumber));
                    builder.setPositiveButton(getString(R.string.disable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disabling clears the enabled flag, rebuilds the banner at once so
                            // this branch no longer matches, and announces the settings change.
                            App.getInstance().preferences.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
                            updateConnectionStatusNotification();

                            SettingsChangedEvent settingsChanged = new SettingsChangedEvent();
                            EventBus.getDefault().post(settingsChanged);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
            });
            notificationArea.addView(errorWithMsg);

            // This branch and the one above add their view directly and return, skipping the
            // shared add at the end.
            return;
        } else if (!App.getInstance().preferences.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)) {

            View errorWithMsg = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView errorTextView = errorWithMsg.findViewById(R.id.view_error_with_message_message);
            View fixCallerIdNumberView = errorWithMsg.findViewById(R.id.view_error_with_message_action);
            errorTextView.setText(R.string.push_notifications_disabled);
            fixCallerIdNumberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseDrawerActivity.this, R.style.AlertDialog);
                    builder.setTitle(R.string.push_notifications_disabled);
                    builder.setMessage(R.string.push_notifications_disabled_msg);
                    builder.setPositiveButton(R.string.enable_notifications, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Turning notifications back on stores the flag, rebuilds the banner
                            // and announces the settings change, as the caller ID branch does.
                            App.getInstance().preferences.edit().putBoolean("PUSH_NOTIFICATIONS_ENABLED", true).apply();
                            updateConnectionStatusNotification();

                            SettingsChangedEvent settingsChanged = new SettingsChangedEvent();
                            EventBus.getDefault().post(settingsChanged);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
            });
            notificationArea.addView(errorWithMsg);

            return;
        } else if (callerIdBlocked && forwardingEnabled) {
            Logger.debug(TAG, "Showing caller ID blocked and call forwarding enabled");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_error_with_message_message);
            View action = notifView.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.caller_id_blocked_call_forwarding_enabled);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallerIdBlockedForwardingDialog();
                }
            });
        } else if (callerIdBlocked) {
            Logger.debug(TAG, "Showing caller ID blocked");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_error_with_message_message);
            View action = notifView.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.caller_id_blocked);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallerIdBlockedDialog();
                }
            });
        } else if (forwardingEnabled) {
            Logger.debug(TAG, "Showing call forwarding enabled");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_error_with_message_message);
            View action = notifView.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.call_forwarding_enabled);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallForwardingDialog();
                }
            });
        } else if (dndEnabled) {
            Logger.debug(TAG, "Showing DND enabled");
            notifView = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = notifView.findViewById(R.id.view_error_with_message_message);
            View action = notifView.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.dnd_enabled);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDndDialog();
                }
            });
        }

        // notifView stays null when no branch matched, which leaves the banner empty.
        if (notifView != null) {
            notificationArea.addView(notifView);
        }
    }

    public void updateDrawerNotifications() {
        Logger.info(TAG, "updateDrawerNotifications");
        // Rebuilds the whole drawer, header included, to pick up new badge counts, keeping the
        // current section.
        prepareDrawer(currentActive);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        // A successful login closes the progress dialog and refreshes the banner for the new
        // connection state.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        Logger.debug(TAG, "new vm count: " + App.getInstance().profile.getVoicemailCount());
        // Rebuilds the drawer so the voicemail item's badge shows the updated count.
        prepareDrawer(currentActive);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MaxConnectionsReached event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        showMaxConnectionsReachedDialog(this, event.message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginResponse response) {
        Logger.info(TAG, "onEvent " + response);

        dismissConnectingDialog();

        if (!response.isSuccessful()) {
            switch (response.getErrorCode()) {
                // Codes -13, 163 and 164 all show the incompatible versions dialog, whose OK logs
                // out.
                case -13:
                    showIncompatibleVersionsDialog(this, response.getErrorMessage());
                    break;
                case 163:
                case 164:
                    showIncompatibleVersionsDialog(this, response.getErrorMessage());
                    break;
                case 110:
                    showCouldntConnectDialog();
                    break;
                case 102:
                    showEditionNotAllowedDialog(this, response.getErrorMessage());
                    break;
                // Code 103 only logs, so no dialog interrupts the user while the login timeout
                // runs.
                case 103:
                    Logger.warn(TAG, "waiting for login timeout to expire to try again...");
                    break;
                default:
                    showPwConnectionErrorDialog(this, response.getErrorMessage());
                    break;
            }

            // After any failure the drawer and banner are refreshed so they reflect the failed
            // state.
            prepareDrawer(currentActive);
            updateConnectionStatusNotification();
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarChangeResponse response) {
        Logger.info(TAG, "onEvent " + response.getClass().getSimpleName());
        dismissProgressDialog();
        // On success the header is rebuilt so the avatar view loads the profile's new avatar file.
        // On failure the server's error text is included in the toast.
        if (response.successful) {
            Toast.makeText(this, R.string.toast_avatar_changed, Toast.LENGTH_SHORT).show();
            prepareDrawerHeader();
        } else {
            Toast.makeText(this, getString(R.string.toast_avatar_change_failed, response.errorMessage), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QuitEvent event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        // Every subscribed drawer activity closes its progress dialog and finishes when any quit
        // path posts QuitEvent.
        dismissProgressDialog();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DrawerNotificationsChangedEvent event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        // Rebuilds the drawer badges when another part of the app reports a change.
        updateDrawerNotifications();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatFileSyncFailed event) {
        Logger.info(TAG, "[onEvent PwEvents.ChatFileSyncFailed: " + event + " ]");

        // The handler shows the dialog, which then checks isFinishing before displaying.
        showChatSyncFailedDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallbackFailed event) {
        Logger.info(TAG, "[onEvent PwEvents.CallbackFailed: " + event + " ]");

        // Reuses the single stored builder after the first failure, as showCallbackFailedDialog
        // describes.
        showCallbackFailedDialog(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallerIdSettingsUpdated event) {
        Logger.info(TAG, "[onEvent PwEvents.CallerIdSettingsUpdated]");

        // Closes the progress dialog opened by the caller ID dialog and redraws the banner from
        // the updated dashboard.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallForwardingSettingsUpdated event) {
        Logger.info(TAG, "[onEvent PwEvents.CallForwardingSettingsUpdated]");

        // Same as the caller ID case, closing the dialog opened by the forwarding dialog.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.EnhancedServicesUpdated event) {
        Logger.info(TAG, "[onEvent PwEvents.EnhancedServicesUpdated]");

        // Service availability from the PBX config gates the caller ID, forwarding and DND
        // banners, so the banner is redrawn when it changes.
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DashboardDataFetched event) {
        Logger.info(TAG, "onEvent " + event);
        // New dashboard data can change the caller ID, forwarding and DND flags the banner reads.
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusChangedEvent event) {
        Logger.info(TAG, "onEvent " + event);
        // Connection changes can also arrive through update; both paths redraw the banner the same
        // way.
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyExtensionPresenceUpdated event) {
        Logger.info(TAG, "[onEvent MyExtensionPresenceUpdated]");
        // Only presence icon, label and color are updated here. Both views are null until the
        // header has been built, and then nothing changes.
        if (avatarView != null) {
            avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
        }
        if (presenceView != null) {
            presenceView.setText(App.getInstance().profile.getPresenceStatusDisplay());
            presenceView.setTextColor(ContextCompat.getColor(this, ExtensionPresence.getStatusColorFor(App.getInstance().profile.getPresenceStatusCode())));
        }
    }
}
