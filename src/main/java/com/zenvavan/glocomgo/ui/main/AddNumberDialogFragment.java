/*
 * newInstance puts the title and message in the fragment arguments, and onCreateDialog reads them
 * back, so they survive the dialog being recreated. The positive button gets its handler only once
 * the dialog is shown, replacing the default one that would close the dialog on any press. The
 * handler trims the entry, asks the host activity to validate it, and only on a null error submits
 * and dismisses. The host activity must implement AddNumberListener, since it is cast to it on
 * each press.
 */
package com.zenvavan.glocomgo.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telcoswitch.callswitchcommunicator6.R;

/**
 * Asks for a phone number to add to a selection. The hosting activity checks the entry
 * (validate gives an error message, or null to accept) and takes it (submit); the dialog stays
 * open, with the error on the field, until an entry is accepted or it is cancelled.
 */
public class AddNumberDialogFragment extends DialogFragment {

    public interface AddNumberListener {
        String validate(String content);

        void submit(String content);
    }

    public static AddNumberDialogFragment newInstance(String title, String message) {
        AddNumberDialogFragment fragment = new AddNumberDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No parent is given because the AlertDialog supplies the container for the view.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit, null);
        ((TextView) view.findViewById(R.id.text_view_edit_fragment_message)).setText(getArguments().getString("message"));
        final EditText input = view.findViewById(R.id.edit_text_edit_fragment_value);
        // Brings up the phone keypad.
        input.setInputType(InputType.TYPE_CLASS_PHONE);

        // No listener is given here because a button listener from the builder always closes the
        // dialog; the real one is set in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                .setTitle(getArguments().getString("title"))
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                // The buttons exist only after the dialog is shown, so the click handler must be
                // replaced here.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cast at click time; a host that does not implement AddNumberListener
                        // fails here with ClassCastException.
                        AddNumberListener listener = (AddNumberListener) requireActivity();
                        // Trimmed before both validate and submit, so " 1234 " is checked and
                        // passed on as "1234".
                        String content = input.getText().toString().trim();
                        String error = listener.validate(content);
                        if (error != null) {
                            // The dialog stays open with the message on the field until a valid
                            // entry or cancel.
                            input.setError(error);
                            return;
                        }
                        listener.submit(content);
                        // Only after submit, so a validated entry is always handed over before the
                        // dialog closes.
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
