/*
 * Shows an AlertDialog with an optional message and one text field. It hands the trimmed text to a
 * ConfirmListener once an optional InputValidator accepts it. Callers create it through the static
 * factories, which store the title, message, initial value and required flag as arguments.
 * onCreateDialog reads them back, resolves the listener and validator, and builds the dialog.
 * onResume then replaces the positive button's click handling so that a validation error keeps the
 * dialog open. setInputType takes effect only if it is called before the dialog is created.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telcoswitch.callswitchcommunicator6.R;

/**
 * Single-value input dialog.
 */
public class InputDialogFragment extends DialogFragment {

    private TextView messageView;
    private EditText inputView;

    /**
     * Filled from the arguments in onCreateDialog and compared with the trimmed input to decide
     * whether anything changed.
     */
    private String originalValue = null;
    /**
     * When true, confirmation fires even if the input equals originalValue.
     */
    private Boolean required = false;
    /**
     * -1 leaves the layout's own input type. The value lives only in this field, not in the
     * arguments, so an instance re-created by the framework falls back to -1.
     */
    private int inputType = -1;

    private ConfirmListener confirmListener;
    private InputValidator validator;

    /**
     * Creates new fragment instance.
     *
     * @param title of the dialog.
     * @param message information.
     * @param value of the input.
     * @return fragment instance.
     */
    public static InputDialogFragment newInstance(String title, String message, String value) {
        return newInstanceWithRequired(title, message, value, false);
    }

    /**
     * The "treq" key holds the required flag, which onCreateDialog reads with false as the
     * default.
     */
    public static InputDialogFragment newInstanceWithRequired(String title, String message, String value, Boolean required) {
        InputDialogFragment frag = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("value", value);
        args.putBoolean("treq", required);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The positive button exists only once the dialog is shown, so its handler is set here
        // rather than in onCreateDialog. Setting it directly on the button bypasses AlertDialog's
        // automatic dismiss, so the dialog closes only through the explicit dismiss below.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newValue = inputView.getText().toString().trim();

                        // Clear previously set error, if any
                        inputView.setError(null);

                        // Confirmation happens only when a listener exists and the value changed
                        // or is required. Example: with original "abc" and input " abc ", the
                        // input trims to "abc", so with required false nothing is confirmed and
                        // the dialog just closes. A null original never equals the input, so it
                        // always confirms. The validator runs only inside this branch.
                        if (confirmListener != null && (!newValue.equals(originalValue) || required)) {

                            if (validator != null) {

                                String validationError = validator.validate(newValue);

                                // A non-null result is a rejection: it is shown on the field, and
                                // the early return leaves the dialog open.
                                if (validationError != null) {
                                    inputView.setError(validationError);
                                    inputView.requestFocus();

                                    return;
                                }
                            }

                            confirmListener.onConfirm(newValue);
                        }

                        if (d != null && d.isShowing()) {
                            d.dismiss();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // For both interfaces, getTargetFragment() is checked before getActivity(), and the first that implements the
        // interface is used. If neither does, the field stays null.
        if (this.getTargetFragment() != null && this.getTargetFragment() instanceof ConfirmListener) {
            confirmListener = (ConfirmListener) this.getTargetFragment();
        } else if (this.getActivity() != null && this.getActivity() instanceof ConfirmListener) {
            confirmListener = (ConfirmListener) this.getActivity();
        }

        if (this.getTargetFragment() != null && this.getTargetFragment() instanceof InputValidator) {
            validator = (InputValidator) this.getTargetFragment();
        } else if (this.getActivity() != null && this.getActivity() instanceof InputValidator) {
            validator = (InputValidator) this.getActivity();
        }

        // Requires arguments set as newInstance or newInstanceWithRequired set them.
        String title = this.getArguments().getString("title", null);
        String message = this.getArguments().getString("message", null);
        originalValue = this.getArguments().getString("value", null);
        required = this.getArguments().getBoolean("treq", false);

		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit, null);
        messageView = dialogView.findViewById(R.id.text_view_edit_fragment_message);

        inputView = dialogView.findViewById(R.id.edit_text_edit_fragment_value);
        if (inputType != -1) {
            inputView.setInputType(inputType);
        }

        // Set message to displays
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        if (originalValue != null) {
            inputView.setText(originalValue);
        }

        if (originalValue != null) {
            inputView.setSelection(originalValue.length());
        }

        AlertDialog inputDialog = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null && ((AlertDialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();

        // Asks for the soft keyboard to be shown with the dialog; onViewCreated sets the same
        // mode.
        inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return inputDialog;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * Listener that is called when the OK button is pressed.
     */
    public interface ConfirmListener {

        void onConfirm(String newValue);
    }

    /**
     * Interface for validating input before confirmation.
     */
    public interface InputValidator {
        String validate(String newValue);
    }
}
