/*
 * Shows a dialog where the user types feedback and posts it as JSON to a fixed URL. onViewCreated
 * looks up the toolbar, text field, progress bar and info text, then sets up the toolbar and
 * raises the keyboard. The first toolbar menu item runs submitFeedback, which checks the network
 * and the trimmed length and only then calls sendFeedback. sendFeedback locks input, builds a
 * FeedbackRequest from the URL-encoded text, shows progress and enqueues the call. Its callbacks
 * unlock input and hide progress, and on a 200 response they also show a thank-you toast and close
 * the dialog.
 */
package com.zenvavan.glocomgo.ui.chat.feedback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.ApiProvider;
import com.telcoswitch.callswitchcommunicator6.R;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedbackDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Holds the most recently enqueued request and stays null until the first send. Each send
     * replaces it, so onDestroyView can cancel only the latest call.
     */
    Call<JsonElement> pendingCall = null;
    private Toolbar toolbar;
    private EditText feedbackEditText;
    private ProgressBar progressBar;
    private TextView infoTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Lets the dialog be cancelled, for example with the back key.
        setCancelable(true);
        return inflater.inflate(R.layout.dialog_fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first, because initViews uses the toolbar, the info text and the
        // text field.
        bindViews(view);
        initViews();
    }

    private void dismissDialog() {
        final Dialog dialog = getDialog();
        if (dialog != null)
            dialog.dismiss();
    }

    private void bindViews(View view) {
        toolbar = view.findViewById(R.id.dialog_fragment_feedback_toolbar);

        feedbackEditText = view.findViewById(R.id.dialog_fragment_feedback_edittext);

        progressBar = view.findViewById(R.id.dialog_fragment_feedback_progressbar);

        infoTextView = view.findViewById(R.id.dialog_fragment_feedback_textview);
    }

    /**
     * If UnsupportedEncodingException is thrown, the raw text is returned unencoded. For example,
     * "a b&c" becomes "a+b%26c".
     */
    private String urlEncode(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return input;
    }

    private void hideKeyboard() {
        // The field's context and window token are used, so this works while the field is attached
        // to the dialog's window.
        Context context = feedbackEditText.getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(feedbackEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void setupToolbar() {
        // Skipped when the fragment is detached, because getString needs a context.
        if (getContext() != null) {
            toolbar.setTitle(getString(R.string.feedback));
            toolbar.inflateMenu(R.menu.menu_feedback);

            // Index 0 is the send action inflated from menu_feedback just above.
            getMenuItem(0).setOnMenuItemClickListener(menuItem -> onSendMenuItemClick(menuItem));
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        }
    }

    /**
     * Returns submitFeedback's result, which is always true, so the click counts as handled.
     */
    private boolean onSendMenuItemClick(MenuItem item) {
        return submitFeedback();
    }

    private void onNavigationClick(View view) {
        closeDialog();
    }

    private void closeDialog() {
        final Dialog dialog = getDialog();
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * The checks run in order and only the first failing one is reported. Length is measured on
     * the trimmed text, but the untrimmed text is what gets sent. For example, "  short  " trims
     * to 5 characters, which is under 10, so the field shows the minimum-length error.
     */
    private boolean submitFeedback() {
        String feedback = feedbackEditText.getText().toString();
        Context c = getContext();
        // The network check comes first, so an empty field with no network shows the toast rather
        // than the field error.
        if(!App.getInstance().isNetworkAvailable()){
            showToast(getContext(),R.string.check_network_connection);
        } else if (feedback.trim().isEmpty()) {
            if (c != null)
                feedbackEditText.setError(c.getString(R.string.please_enter_feedback));
        } else if (feedback.trim().length() < 10) {
            if (c != null)
                feedbackEditText.setError(c.getString(R.string.feedback_minimal_length, 10));
        } else if (feedback.trim().length() > 10000) {
            if (c != null)
                feedbackEditText.setError(c.getString(R.string.feedback_maximum_length, 10000));
        } else {
            sendFeedback(feedback);
        }
        return true;
    }

    /**
     * Returns null when the toolbar is not bound or has no menu.
     */
    private MenuItem getMenuItem(int index) {
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            if (menu != null)
                return menu.getItem(index);
        }
        return null;
    }

    private void sendFeedback(String feedback) {
        final MenuItem menuItem = getMenuItem(0);

        // Input is locked only when the menu item exists. Both callbacks unlock under the same
        // check, so the item and the field stay in step.
        if (menuItem != null) {
            menuItem.setEnabled(false);
            feedbackEditText.setEnabled(false);
        }
        // The text is URL-encoded before it is placed in the JSON body.
        final FeedbackRequest f = new FeedbackRequest(getContext(), urlEncode( feedback));
        showProgress();
        // The keyboard is hidden so the progress bar and the later toast are not covered.
        hideKeyboard();
        // Kept so onDestroyView() can cancel it; a cancelled call is reported to onFailure.
        pendingCall = ApiProvider.getUploadApi().postToUrl("https://feedback.example/feedback", f.toJson());
        pendingCall.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                hideProgress();
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    feedbackEditText.setEnabled(true);
                }
                // Only exactly 200 counts as success. Any other code, such as 201 or 500, shows
                // the failure toast and keeps the dialog open with the text still in it.
                if (response.code() == 200) {
                    // Show toast that everything was ok and that feedback was sent
                    showToast(getContext(), R.string.thank_for_feedback);
                    dismissDialog();
                } else {
                    // Show error that feedback was not sent
                    showToast(getContext(), R.string.failed_to_send_feedback);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Also reached on network errors. The dialog stays open so the user can send
                // again.
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    feedbackEditText.setEnabled(true);
                }
                hideProgress();
                showToast(getContext(), R.string.failed_to_send_feedback);
            }
        });
    }

    private void initViews() {
        setupToolbar();
        infoTextView.setTypeface(null, Typeface.BOLD);
        // showKeyboard requests focus and sets SOFT_INPUT_STATE_VISIBLE on the dialog window, so
        // the keyboard opens with the dialog.
        showKeyboard();
    }

    private void showKeyboard() {
        feedbackEditText.requestFocus();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }

    /**
     * Callers pass getContext() unchecked; a null context silently drops the toast.
     */
    private void showToast(Context context, int resId) {
        if (context != null) {
            Toast toast = Toast.makeText(context, "" + context.getString(resId), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Resets the bar to 0 and shows it; hideProgress sets it to 100 and hides it.
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    @Override
    public void onDestroyView() {

        // Null when nothing has been sent yet.
        if (pendingCall != null)
            pendingCall.cancel();
        super.onDestroyView();
    }
}
