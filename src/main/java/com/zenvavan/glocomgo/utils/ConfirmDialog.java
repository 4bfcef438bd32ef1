/*
 * newInstance stores the texts in the arguments, so they survive the fragment being recreated.
 * onCreateDialog builds an AlertDialog from them and routes each button to the listener given
 * through setListener. The listener is a plain field, not an argument, so after recreation it is
 * null until setListener is called again, and until then the callbacks are skipped.
 */
package com.zenvavan.glocomgo.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and up to three buttons. The positive button confirms, the negative one
 * cancels; the neutral one, the back key or a tap outside dismiss.
 */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

    private ConfirmDialogListener listener;

    /** A null button text leaves that button out. */
    public static ConfirmDialog newInstance(String title, String message, String positive, String negative, String neutral) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("neutral", neutral);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the fragment was made without arguments, as newInstance
        // always sets them.
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"));
        if (args.getString("positive") != null) {
            // The listener is read when the button is tapped, so a listener set after the dialog
            // was built is still used.
            builder.setPositiveButton(args.getString("positive"), (d, which) -> {
                if (listener != null) listener.onConfirm();
            });
        }
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), (d, which) -> {
                if (listener != null) listener.onCancel();
            });
        }
        if (args.getString("neutral") != null) {
            builder.setNeutralButton(args.getString("neutral"), (d, which) -> {
                if (listener != null) listener.onDismiss();
            });
        }
        return builder.create();
    }

    /**
     * The back key and a tap outside arrive here rather than in a button handler. They report
     * onDismiss, so listener.onCancel comes only from the negative button.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onDismiss();
    }
}
