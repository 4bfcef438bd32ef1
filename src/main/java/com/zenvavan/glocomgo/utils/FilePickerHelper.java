/*
 * Starts a picker for a result once external storage read permission is held: openDocumentPicker
 * launches the system open-document screen, openMediaPicker the app's MediaPickerActivity. Without
 * the permission, either method asks for it through requestPermissionWithRationale with request
 * code 105 or 106 and returns without opening a picker, so the caller must call it again after a
 * grant. The rationale dialog comes first only when the system reports one should be shown, and
 * its OK button then makes the actual request.
 */
package com.zenvavan.glocomgo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;
import com.telcoswitch.callswitchcommunicator6.R;

public final class FilePickerHelper {
    public static final void openDocumentPicker(Activity activity, int requestCode,
                                                String[] supportedMimeTypes) {
        if (!PermissionUtils.hasPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
            String string = activity.getString(R.string.rationale_external_storage_, activity.getString(R.string.app_name));
            requestPermissionWithRationale(activity, "android.permission.READ_EXTERNAL_STORAGE", 105,
                    string);
            return;
        }

        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // An empty list allows any type; otherwise the first type is set as the intent type and
        // the whole list goes in EXTRA_MIME_TYPES, so {"image/png", "application/pdf"} accepts
        // both.
        if (supportedMimeTypes.length == 0) {
            intent.setType("*/*");
        } else {
            intent.setType(supportedMimeTypes[0]);
            // Explicitly set mime types
            intent.putExtra(Intent.EXTRA_MIME_TYPES, supportedMimeTypes);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static final void openMediaPicker(Activity activity, int requestCode, @Nullable String chatName) {
        if (!PermissionUtils.hasPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
            String string = activity.getString(R.string.rationale_external_storage_, activity.getString(R.string.app_name));
            requestPermissionWithRationale(activity, "android.permission.READ_EXTERNAL_STORAGE", 106,
                    string);
            return;
        }

        Intent intent = new Intent(activity, MediaPickerActivity.class);
        // The chat name extra is added only when one is given.
        if (chatName != null) {
            intent.putExtra("EXTRA_CHAT_NAME", chatName);
        }
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        activity.startActivityForResult(intent, requestCode);
    }

    public static final void requestPermissionWithRationale(Activity activity,
                                                            String permission, int requestCode, String message) {
        boolean shouldShowWhy = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        // Builds a one-element array holding the permission, the form requestPermissions expects.
        String[] permissions = new String[1];
        int n = permissions.length;
        for (int i = 0; i < n; i++) {
            permissions[i] = permission;
        }
        if (shouldShowWhy) {
            showRationaleDialog(activity, message, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    private static final void showRationaleDialog(final Activity activity, String message,
                                                  final String[] permissions, final int requestCode) {
        new AlertDialog.Builder(activity, R.style.AlertDialog)
                .setTitle(R.string.permission_needed).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Only the OK button requests the permission; Cancel just closes the dialog, so no
                // permission result callback follows.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }
}
