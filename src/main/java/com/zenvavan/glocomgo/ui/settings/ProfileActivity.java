/*
 * Shows the user's profile screen (name, extension, avatar, presence and a list of info rows) and
 * lets the user replace the avatar. The avatar flow is a chain of activity results: the popup
 * starts the camera (request 111) or a gallery chooser (112), both results lead to cropImage, the
 * crop result (203) goes to resizeImage, and the compressed image is handed to uploadAvatar.
 * uploadAvatar posts a ChangeAvatar event at once when the service reports a connection. Otherwise
 * it parks the path in pendingAvatarUpload and pendingAvatarPath, and update() posts it once the
 * observed service is ready. EventBus is registered only between onResume and onPause, and the
 * service observer only between onStart and onStop, so the activity hears events and service
 * notifications only inside those windows.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.AvatarChangeEvent;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.ImageCompressor;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;
import com.telcoswitch.callswitchcommunicator6.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the change-avatar button and as an Observer of App's
 * serviceOne, whose notifications drive the deferred avatar upload.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener, Observer {

    public static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * REORDER_TO_FRONT brings an existing instance of this activity forward instead of stacking a
     * second copy on the task.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before posting GetMobilePhones means a GotMobilePhones reply delivered while
        // the activity is in front reaches onEvent, which rebuilds the info rows.
        EventBus.getDefault().register(this);

        EventBus.getDefault().post(new PwEvents.GetMobilePhones());

        updatePresenceView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume; EventBus throws on registering the same subscriber
        // twice, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for every layout this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private TextView nameView;

    private TextView extensionView;

    private ContactIconView avatarView;

    private LinearLayout infoContainer;

    /**
     * Single dialog reused by showProgress and dismissProgress for the upload; resizeImage and the
     * gallery branch of onActivityResult create their own local dialogs instead.
     */
    private ProgressDialog progressDialog;

    /**
     * Opens the presence editor; the isFinishing check keeps a fragment from being shown on an
     * activity that is already being torn down.
     */
    private View.OnClickListener presenceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (this) {
                if (!isFinishing()) {
                    PresenceDialogFragment.newInstance().show(getSupportFragmentManager(), "fragment_edit_presence");
                }
            }
        }
    };

    /**
     * Returning true marks the long click as consumed, so no ordinary click fires after it; the
     * same holds for the other copy handlers below.
     */
    private boolean copyServerOnLongClick(View view) {
        String label = getBaseContext().getString(R.string.copied);
        String copyText = App.getInstance().profile.getServerAddress();
        AppUtils.copyToClipboard(getBaseContext(), label, copyText);
        return true;
    }

    /**
     * Rebuilds the info rows from the current profile. It runs from onCreate and again on every
     * GotMobilePhones event, so the container is emptied first to keep rows from piling up. Rows
     * are inflated with attachToRoot false so their children can be set up before addView, while
     * dividers are attached directly. The order is department, each phone number, email, the
     * optional SMS number, then server, with a divider after every row except the last.
     */
    private void populateInfoEntries() {
        infoContainer.removeAllViews();

        // Department
        View entryGlocomExtension = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);

        TextView labelGlocomExtension = entryGlocomExtension.findViewById(R.id.view_my_profile_info_entry_title);
        TextView valueGlocomExtension = entryGlocomExtension.findViewById(R.id.view_my_profile_info_entry_value);
        ImageView iconGlocomExtension = entryGlocomExtension.findViewById(R.id.view_my_profile_info_entry_icon);

        // The department row shows only its value; GONE removes the title from the layout
        // entirely.
        labelGlocomExtension.setVisibility(View.GONE);

        valueGlocomExtension.setText(App.getInstance().profile.getDepartments());
        iconGlocomExtension.setImageResource(R.drawable.sht_ic_departments_blue);

        infoContainer.addView(entryGlocomExtension);
        LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);

        // Phone numbers
        for (int i = 0; i < App.getInstance().profile.getPhoneNumbers().size(); i++) {
            final PhoneNumber phoneNumber = App.getInstance().profile.getPhoneNumbers().get(i);
            View entryMp = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);

            TextView labelMp = entryMp.findViewById(R.id.view_my_profile_info_entry_title);
            TextView valueMp = entryMp.findViewById(R.id.view_my_profile_info_entry_value);
            ImageView iconMp = entryMp.findViewById(R.id.view_my_profile_info_entry_icon);

            labelMp.setText(phoneNumber.label);
            valueMp.setText(phoneNumber.phoneNumber);

            // Only the first phone row carries the phone icon. Later rows use INVISIBLE rather
            // than GONE so the icon slot keeps its space and the values stay aligned; with three
            // numbers, rows 0, 1 and 2 get icon, blank, blank.
            if (i > 0) {
                iconMp.setVisibility(View.INVISIBLE);
            } else {
                iconMp.setImageResource(R.drawable.sht_ic_phone_blue);
            }

            entryMp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a number starts an outgoing call to it through OngoingCallActivity,
                    // passing the number and its label.
                    startActivity(OngoingCallActivity.createMakeCallIntent(ProfileActivity.this, phoneNumber.phoneNumber, phoneNumber.label, false));
                }
            });

            // phoneNumber is final per iteration, so each listener captures its own row's entry
            // rather than the loop index.
            entryMp.setOnLongClickListener(view -> copyEntryOnLongClick(phoneNumber, view));

            infoContainer.addView(entryMp);
            LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);
        }

        // Email
        View entryEmail = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);

        TextView labelEmail = entryEmail.findViewById(R.id.view_my_profile_info_entry_title);
        TextView valueEmail = entryEmail.findViewById(R.id.view_my_profile_info_entry_value);
        ImageView iconEmail = entryEmail.findViewById(R.id.view_my_profile_info_entry_icon);

        labelEmail.setText(R.string.email);
        // The email comes from CredentialStore rather than the profile, and copyEmailOnLongClick
        // reads it from there again.
        valueEmail.setText(CredentialStore.UserEmailProvider.getEmail());
        iconEmail.setImageResource(R.drawable.sht_ic_email_blue);

        entryEmail.setOnLongClickListener(view -> copyEmailOnLongClick(view));
        infoContainer.addView(entryEmail);

        LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);

        // Sms
        if (App.getInstance().profile.isSmsPermissionsEnabled() && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
            View entrySms = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);

            TextView labelSms = entrySms.findViewById(R.id.view_my_profile_info_entry_title);
            TextView valueSms = entrySms.findViewById(R.id.view_my_profile_info_entry_value);
            ImageView iconSms = entrySms.findViewById(R.id.view_my_profile_info_entry_icon);

            labelSms.setText(R.string.sms_number);
            valueSms.setText(App.getInstance().profile.getFiledSmsNumber());
            iconSms.setImageResource(R.drawable.sht_ic_sms_blu);
            entrySms.setOnLongClickListener(view -> copySmsOnLongClick(view));

            infoContainer.addView(entrySms);
            LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_divider, infoContainer, true);
        }
        // Server
        View entryMoodle = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, infoContainer, false);
        TextView labelServer = entryMoodle.findViewById(R.id.view_my_profile_info_entry_title);
        TextView valueServer = entryMoodle.findViewById(R.id.view_my_profile_info_entry_value);
        ImageView iconServer = entryMoodle.findViewById(R.id.view_my_profile_info_entry_icon);
        // Turns the PBX country prefix into a region code with libphonenumber, then into a country
        // name in the device's default locale. For example, prefix 44 gives region GB, so on an
        // English device the row reads "<server address> (United Kingdom)".
        String countryCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(App.getInstance().profile.getPbxCountryPrefix());
        labelServer.setVisibility(View.GONE);
        valueServer.setText(App.getInstance().profile.getServerAddress() + " (" + new Locale("", countryCode).getDisplayCountry() + ")");
        iconServer.setImageResource(R.drawable.sht_ic_server_blue);
        entryMoodle.setOnLongClickListener(view -> copyServerOnLongClick(view));
        infoContainer.addView(entryMoodle);
    }

    /**
     * Copies the email as CredentialStore returns it at the moment of the long press, not the text
     * shown when the row was built.
     */
    private boolean copyEmailOnLongClick(View view) {
        String label = getBaseContext().getString(R.string.copied);
        String copyText = CredentialStore.UserEmailProvider.getEmail();;
        AppUtils.copyToClipboard(getBaseContext(), label, copyText);
        return true;
    }

    /**
     * Copies the raw number of the row that was long-pressed, taken from the PhoneNumber captured
     * when the row was built.
     */
    private boolean copyEntryOnLongClick(PhoneNumber phoneNumber, View view) {
        String label = getBaseContext().getString(R.string.copied);
        String copyText = phoneNumber.phoneNumber;
        AppUtils.copyToClipboard(getBaseContext(), label, copyText);
        return true;
    }

    /**
     * Re-reads the filed SMS number from the profile at long-press time.
     */
    private boolean copySmsOnLongClick(View view) {
        String label = getBaseContext().getString(R.string.copied);
        String copyText = App.getInstance().profile.getFiledSmsNumber();
        AppUtils.copyToClipboard(getBaseContext(), label, copyText);
        return true;
    }

    /**
     * Set by uploadAvatar when the service was not connected. update() posts the upload once the
     * service is ready, then clears this flag and pendingAvatarPath together.
     */
    private boolean pendingAvatarUpload;

    private String pendingAvatarPath;
    /**
     * Absolute path of the file the camera writes into. It is saved in onSaveInstanceState so that
     * the 111 result can still find it after the activity is recreated.
     */
    private String currentPhotoPath;
    /**
     * Crop destination, set in cropImage before the cropper starts and read by the 203 result; it
     * is also kept across recreation through the saved state.
     */
    private Uri cropOutputUri;
    private String resizedAvatarUri;


    /**
     * Requests the camera and external storage permissions that are not granted yet, or shows
     * a rationale first when one should be shown.
     */
    private void requestCameraPermissions() {
        boolean externalWritePermissionGranted = PermissionUtils.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean cameraPermissionGranted = PermissionUtils.isGranted(this, Manifest.permission.CAMERA);

        boolean showExternalWriteRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean showCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

        String message = "";

        // Only permissions the system wants explained contribute to the text. For example, if
        // camera was denied before and storage was never asked, only the camera rationale is
        // chosen.
        if (showCameraRationale && showExternalWriteRationale) {
            message = getString(R.string.rationale_camera_external_storage_, getString(R.string.app_name));
        } else if (showCameraRationale) {
            message = getString(R.string.rationale_camera_, getString(R.string.app_name));
        } else if (showExternalWriteRationale) {
            message = getString(R.string.rationale_external_storage_, getString(R.string.app_name));
        }

        // Show permission rationale
        if (!message.isEmpty()) {
            showPermissionRationale(message);
            return;
        }

        // There is no rationale -> Request camera and external storage permissions
        String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Narrow down permissions to only ones not granted yet!!
        if (externalWritePermissionGranted || cameraPermissionGranted) {
            if (!cameraPermissionGranted) {
                permissions = new String[]{Manifest.permission.CAMERA};
            } else if (!externalWritePermissionGranted) {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
        }

        ActivityCompat.requestPermissions(this, permissions, 102);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult");
        if (requestCode == 102) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePictureUsingCamera();
            }
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                takePictureUsingCamera();
            }
        }
    }

    /**
     * Compresses the cropped image under a non-cancelable progress dialog and passes the
     * compressed URI to uploadAvatar. A null URI ends with a toast and nothing is uploaded.
     */
    private void resizeImage(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, R.string.cant_use_selected_image, Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.debug(TAG, "resizeImage imageUri=" + imageUri.toString());

        // This local dialog is dismissed before uploadAvatar shows the shared progress dialog, so
        // the two never overlap.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.resizing_image));
        progressDialog.show();

        ImageCompressor.compress(ProfileActivity.this, imageUri, new ImageCompressor.CompressListener() {
            @Override
            public void onSuccess(Uri compressedUri) {
                progressDialog.dismiss();
                // uploadAvatar receives the URI as a string, and resizedAvatarUri keeps the same
                // string.
                uploadAvatar(compressedUri.toString());
                resizedAvatarUri = compressedUri.toString();
            }

            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                Toast.makeText(ProfileActivity.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the upload progress that the AvatarChangeResponse handler later dismisses. When the
     * service is not connected, it records the path and asks PwService to start, and update() does
     * the actual post later. Only one pending path is kept, so a second upload before then
     * replaces the first.
     */
    private void uploadAvatar(String avatarFilename) {
        showProgress(getString(R.string.uploading_new_avatar));

        if (App.getInstance().serviceOne.isPwConnected()) {
            EventBus.getDefault().post(new PwEvents.ChangeAvatar(avatarFilename));
        } else {
            pendingAvatarUpload = true;
            pendingAvatarPath = avatarFilename;
            PwService.moveToStartedState(this);
        }
    }

    /**
     * Refreshes the presence row's message, its text colour (chosen from the status code) and the
     * avatar's presence icon, all from the profile. setOnClickListener replaces any earlier
     * listener, so repeated calls do not stack listeners.
     */
    private void updatePresenceView() {
        View itemView = findViewById(R.id.linear_layout_view_my_profile_info_entry_presence);
        TextView messageTextView = itemView.findViewById(R.id.view_my_profile_info_entry_presence_msg);
        messageTextView.setText(App.getInstance().profile.getPresenceStatusMessage());
        messageTextView.setTextColor(ContextCompat.getColor(this, ExtensionPresence.getStatusColorFor(App.getInstance().profile.getPresenceStatusCode())));

        itemView.setOnClickListener(presenceClickListener);

        avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any result can arrive: if the activity was destroyed while the camera or
        // cropper was open, onActivityResult needs these two values.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
            cropOutputUri = savedInstanceState.getParcelable("cropOutputUri");
        }
        setContentView(R.layout.activity_profile);

        nameView = findViewById(R.id.activity_profile_name);
        extensionView = findViewById(R.id.activity_profile_extension);
        avatarView = findViewById(R.id.activity_profile_avatar);
        infoContainer = findViewById(R.id.activity_profile_extra);

        findViewById(R.id.activity_profile_change_avatar).setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameView.setText(App.getInstance().profile.getName());
        extensionView.setText(App.getInstance().profile.getExtension());
        avatarView.setAvatarUrl(App.getInstance().profile.getAvatarFileName());

        // Builds the rows from the cached profile right away; the GetMobilePhones request in
        // onResume can refresh them later.
        populateInfoEntries();
        // A fresh instance starts with no deferred upload; a path pending in a destroyed instance
        // is not carried over.
        pendingAvatarUpload = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read back in onCreate.
        outState.putString("currentPhotoPath", currentPhotoPath);
        outState.putParcelable("cropOutputUri", cropOutputUri);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.activity_profile_change_avatar:
                showAvatarSourcePopup(view);
                break;
            default:
                break;
        }
    }

    /**
     * Explains why the permissions are needed. OK asks for both again, while Cancel only closes
     * the dialog and no picture is taken.
     */
    private void showPermissionRationale(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);

        builder.setTitle(R.string.permission_needed);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The code must stay 102 so the result reaches onRequestPermissionsResult. Both
                // permissions are asked here, so the result has two elements.
                ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Camera goes straight to capture only when both camera and storage permissions are held;
     * otherwise the permission path runs, and capture starts from onRequestPermissionsResult.
     * Gallery needs no permission check here.
     */
    private void showAvatarSourcePopup(View anchorView) {
        Logger.debug(TAG, "showAvatarSourcePopup");
        PopupMenu popup = new PopupMenu(this, anchorView);
        popup.inflate(R.menu.popup_avatar_sources);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.popup_avatar_sources_camera:

                        boolean cameraPermissionGranted = PermissionUtils.isGranted(ProfileActivity.this, Manifest.permission.CAMERA);
                        boolean storagePermissionGranted = PermissionUtils.isGranted(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        Logger.debug(TAG, "Camera permission granted: " + cameraPermissionGranted + " storage granted: " + storagePermissionGranted);

                        if (cameraPermissionGranted && storagePermissionGranted) {
                            takePictureUsingCamera();
                        } else {
                            requestCameraPermissions();
                        }
                        break;
                    case R.id.popup_avatar_sources_gallery:
                        pickImageFromGallery();
                        break;
                }
                // Returning true marks the menu click handled for every item, including ones
                // matched by neither case.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Launches the system camera to write a full-size image into a new private file, with request
     * 111. The missing-camera case shows a toast; no handling app or a failed file creation just
     * returns without feedback.
     */
    private void takePictureUsingCamera() {
        Logger.debug(TAG, "takePictureUsingCamera");
        if (!App.getInstance().hasCamera()) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent takePictureIntent =
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // The path is stored before launch because, with EXTRA_OUTPUT set, the image is
                // written to the given file and the 111 branch reads it from this path instead of
                // from the result data.
                photoFile = ImageCompressor.createImageFile();
                currentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                Logger.error(TAG, "Error creating picture file");
                Logger.error(TAG, ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider gives the camera app a content URI for the private file;
                // getUriForFile throws IllegalArgumentException if no provider with this authority
                // is configured for the file's location.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);
                startActivityForResult(takePictureIntent, 111);
                Logger.info(TAG, "requestCode =111");
            }
        }
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 112);
    }

    /**
     * Creates an empty JPEG under files/my_avatars as the crop target and starts the cropper on
     * inputUri with a locked 1:1 frame and rotation and flipping allowed. The file name is the
     * timestamp, "_cropped_", random characters added by createTempFile, then ".jpg". If the file
     * cannot be created, the stack trace is printed and no cropper starts.
     */
    private void cropImage(Uri inputUri) {
        Logger.debug(TAG, "cropImage inputUri=" + inputUri);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_cropped_";
        File storageDir = new File(getFilesDir() + "/my_avatars");
        // createTempFile throws IOException when the directory does not exist, so it is created
        // first; mkdirs returning false for an existing directory is fine.
        storageDir.mkdirs();
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // This file URI is what the 203 branch passes to resizeImage; it is saved in
            // onSaveInstanceState in case the activity is recreated while the cropper runs.
            cropOutputUri = Uri.parse("file://" + image.getAbsolutePath());

            CropImage.ActivityBuilder cropper = CropImage.activity(inputUri);
            cropper.setGuidelines(CropImageView.Guidelines.ON);
            cropper.setAspectRatio(1, 1);
            cropper.setFixAspectRatio(true);
            cropper.setAllowRotation(true);
            cropper.setAllowFlipping(true);
            cropper.setAllowCounterRotation(true);
            cropper.setCropMenuCropButtonTitle(getString(R.string.save));
            cropper.setOutputUri(cropOutputUri);

            cropper.start(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only successful results are handled (-1 is the value of Activity.RESULT_OK), so a cancelled
     * camera, chooser or cropper leaves the avatar unchanged. The codes chain into each other: 111
     * and 112 lead to cropping, and 203 leads to resizing and upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.debug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (resultCode == -1) {

            if (requestCode == 111) {
                Logger.info(TAG, "REQUEST_TAKE_PHOTO mCurrentPhotoPath=" + currentPhotoPath);
                // The camera wrote into currentPhotoPath, so that file is cropped and the result
                // intent is not read.
                cropImage(Uri.parse("file://" + currentPhotoPath));
            }

            if (requestCode == 112) {
                final ProgressDialog progressDialog = new ProgressDialog(ProfileActivity.this, R.style.MyDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.processing_image));
                progressDialog.show();

                // resolve turns the picked content URI into one that is handed to the cropper; the
                // progress dialog is cancelled in the success callback just before cropping
                // starts.
                ImageCompressor.resolve(ProfileActivity.this, data.getData(),
                        new ImageCompressor.ResolveListener() {
                            @Override
                            public void onSuccess(Uri uri) {
                                progressDialog.cancel();
                                cropImage(uri);
                            }
                        });
            }

            if (requestCode == 203) {
                resizeImage(cropOutputUri);
            }
        }

        // The superclass still receives every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The phone list may have changed, so all info rows are rebuilt, not just the phone rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GotMobilePhones gotMobilePhones) {
        Logger.debug(TAG, "[onEvent GotMobilePhones]");
        populateInfoEntries();
    }

    /**
     * Event called when the own extension's presence is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyExtensionPresenceUpdated extensionsPresenceUpdated) {
        Logger.debug(TAG, "[onEvent MyExtensionPresenceUpdated]");

        updatePresenceView();

        avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
    }

    /**
     * Event called when all extension presence statuses are refreshed
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed extensionsPresenceRefreshed) {
        Logger.debug(TAG, "[onEvent ExtensionsPresenceRefreshed]");

        updatePresenceView();

        avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
    }

    /**
     * Reloads the avatar when the change concerns the own extension.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AvatarChangeEvent avatarChangeEvent) {
        // Changes for other extensions are ignored: the avatar reloads from the profile only when
        // the event's sender equals the own extension, and a null event or sender is skipped.
        if (avatarChangeEvent != null && avatarChangeEvent.getFrom() != null && Objects.equals(avatarChangeEvent.getFrom(), App.getInstance().profile.getExtension())) {
            avatarView.setAvatarUrl(App.getInstance().profile.getAvatarFileName());
        }
    }

    /**
     * Reuses one dialog: if it is already showing, it is dismissed and shown again with the new
     * message rather than stacking a second dialog.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the progress opened by uploadAvatar and reports the outcome; on failure the
     * response's errorMessage is inserted into the toast text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarChangeResponse avatarChangeResponse) {
        Logger.debug(TAG, "onEvent " + avatarChangeResponse.getClass().getSimpleName());
        dismissProgress();
        if (avatarChangeResponse.successful) {
            Toast.makeText(this, R.string.toast_avatar_changed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.toast_avatar_change_failed, avatarChangeResponse.errorMessage), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observing only while started means update() is not called after onStop; a pending upload
        // then goes out on the first notification after the next onStart that finds the service
        // ready.
        App.getInstance().serviceOne.addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().serviceOne.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Posts the deferred ChangeAvatar once when an upload is pending, a path is set and the
        // service is ready, then clears both so later notifications do nothing.
        if (pendingAvatarUpload && App.getInstance().serviceOne.isPwReady() && pendingAvatarPath != null) {
            EventBus.getDefault().post(new PwEvents.ChangeAvatar(pendingAvatarPath));
            pendingAvatarUpload = false;
            pendingAvatarPath = null;
        }
    }
}
