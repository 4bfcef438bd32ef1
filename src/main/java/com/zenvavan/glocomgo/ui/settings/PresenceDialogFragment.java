/*
 * Builds a dialog where the user picks a presence status, an optional free-text message and an
 * expiry time, then posts a PwEvents.ChangePresence event on the default EventBus when OK is
 * pressed. onCreateDialog fills two spinners from two nested adapters. The status adapter holds
 * the four built-in codes plus the profile's custom statuses, sorted by code, and the expiry
 * adapter holds a fixed list of durations in minutes. The dialog is pre-filled from the profile's
 * current status code and message. The message field is meant for statuses that carry no preset
 * message of their own. show is overridden to add the fragment with commitAllowingStateLoss.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresenceCustomStatus;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.telcoswitch.callswitchcommunicator6.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import androidx.appcompat.view.ContextThemeWrapper;

public class PresenceDialogFragment extends DialogFragment {
    private Spinner statusSpinner;
    private EditText messageEdit;
    private TextView messageLabel;
    private Spinner expireSpinner;
    private PresenceStatusAdapter statusAdapter;
    private ExpireTimeAdapter expireAdapter;

    public static PresenceDialogFragment newInstance() {
        return new PresenceDialogFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        statusAdapter = new PresenceStatusAdapter(getContext());
        expireAdapter = new ExpireTimeAdapter(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View fragmentView = inflater.inflate(R.layout.alert_dialog_edit_presence, null);
        statusSpinner = fragmentView.findViewById(R.id.spinner_status);
        messageEdit = fragmentView.findViewById(R.id.edit_text_presence_msg);
        expireSpinner = fragmentView.findViewById(R.id.spinner_expire_time);
        messageLabel = fragmentView.findViewById(R.id.textview_alert_dialog_edit_presence_msg);

        statusSpinner.setAdapter(statusAdapter);
        expireSpinner.setAdapter(expireAdapter);

        // A status with an empty preset message needs the user's text, so the field is shown. A
        // status with a preset message hides the field, because OK sends the preset text instead.
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (statusAdapter != null) {
                    ExtensionPresenceCustomStatus item = statusAdapter.getItem(position);

                    if (item != null) {
                        if (item.getStatusMessage().equals("")) {
                            messageEdit.setVisibility(View.VISIBLE);
                            messageLabel.setVisibility(View.VISIBLE);
                        } else {
                            messageEdit.setVisibility(View.GONE);
                            messageLabel.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Pre-fill first looks for an entry equal to the profile's code and message together,
        // which a custom status with a preset message can match; that entry is selected and the
        // field is cleared. Example: for code 1 and message "In a meeting", an entry equal to (1,
        // "In a meeting") is selected if one exists. Otherwise the search falls back to the same
        // code with an empty message.
        if (App.getInstance().profile.getPresenceStatusMessage() != null) {
            ExtensionPresenceCustomStatus current = new ExtensionPresenceCustomStatus(App.getInstance().profile.getPresenceStatusCode(), App.getInstance().profile.getPresenceStatusMessage());
            int position = statusAdapter.findPosition(current);
            if (position != -1) {
                messageEdit.setVisibility(View.GONE);
                messageLabel.setVisibility(View.GONE);
                messageEdit.setText("");
                statusSpinner.setSelection(position);
            } else {
                // The same object is reused for the second search with its message blanked. If
                // that search matches, for instance the built-in entry for code 1, the profile's
                // message goes into the text field as free text.
                current.setStatusMessage("");
                position = statusAdapter.findPosition(current);
                if (position != -1) {
                    messageEdit.setVisibility(View.GONE);
                    messageLabel.setVisibility(View.GONE);
                    messageEdit.setText(App.getInstance().profile.getPresenceStatusMessage());
                    statusSpinner.setSelection(position);
                } else {
                    // No entry matched, so the spinner keeps its default selection and the message
                    // is shown for editing.
                    messageEdit.setVisibility(View.VISIBLE);
                    messageLabel.setVisibility(View.VISIBLE);
                    messageEdit.setText(App.getInstance().profile.getPresenceStatusMessage());
                }
            }
        } else {
            // With no stored message, the text field is cleared and the spinner stays at its
            // default selection.
            messageEdit.setText("");
        }

        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                .setTitle(R.string.personal_status)
                .setView(fragmentView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code falls back to 0 when no status is selected. A non-empty preset
                        // message on the chosen status overrides whatever was typed. Example: with
                        // (1, "") selected and " Lunch " typed, this sends code 1 and "Lunch".
                        // With a status whose preset message is "On leave", it sends "On leave"
                        // whatever the field holds.
                        int statusCode = 0;
                        String statusMsg = messageEdit.getText().toString().trim();
                        ExtensionPresenceCustomStatus statusItem = (ExtensionPresenceCustomStatus) statusSpinner.getSelectedItem();
                        if (statusItem != null) {
                            statusCode = statusItem.getStatusCode();
                            if (!statusItem.getStatusMessage().isEmpty()) {
                                statusMsg = statusItem.getStatusMessage();
                            }
                        }

                        // No selected expiry gives 0 minutes, the same value the "always" option
                        // carries.
                        int minutes = 0;
                        ExpireOption expireOption = (ExpireOption) expireSpinner.getSelectedItem();
                        if (expireOption != null) {
                            minutes = expireOption.getMinutes();
                        }

                        EventBus.getDefault().post(new PwEvents.ChangePresence(statusCode, statusMsg, minutes));

                        // The dialog is dismissed only while it is still showing.
                        if (dialog != null && ((AlertDialog)dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null && ((AlertDialog)dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
        // Asks for the soft keyboard on the dialog window so the message field can be typed into
        // at once; onViewCreated makes the same request.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alertDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the fragment be added even after the host's state has been
        // saved. An IllegalStateException from the transaction is swallowed, so a failed attempt
        // is silent. The transaction is not added to the back stack.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            // the dialog is simply not shown
        }
    }

    /**
     * Pairs a duration in minutes with its spinner label; 0 minutes is the value the "always"
     * option uses.
     */
    private static class ExpireOption {
        private int minutes;
        private String label;

        public ExpireOption(int minutes, String label) {
            this.minutes = minutes;
            this.label = label;
        }

        public int getMinutes() { return minutes; }
        public String getLabel() { return label; }
    }

    private static class ExpireTimeAdapter extends BaseAdapter implements SpinnerAdapter {
        private ArrayList<ExpireOption> options;
        private Context context;

        public ExpireTimeAdapter(Context context) {
            this.context = context;

            Calendar nw = Calendar.getInstance();
            long now = nw.getTimeInMillis();
            // Minutes left until midnight today, e.g. at 14:30: 1440 - 870 = 570. At 23:59 this is
            // 1, never the 0 that the "always" option uses.
            int today = (24 * 60) - ((nw.get(Calendar.HOUR_OF_DAY) * 60) + nw.get(Calendar.MINUTE));
            if (today < 0) {
                today += 1440;
            }

            // Calendar numbers SUNDAY as 1 and MONDAY as 2, so this moves to the Monday of the
            // current week, with Sunday as its last day. On a Wednesday (4) it moves by -2. On a
            // Sunday it moves by -6, so the target lands at the coming midnight.
            nw.add(Calendar.DAY_OF_MONTH, -((nw.get(Calendar.DAY_OF_WEEK) + 5) % 7));

            // Adding a week to this week's Monday gives next Monday, and the following lines set
            // it to midnight. Example: on a Wednesday at 14:30, the target is the coming Monday
            // 00:00, so thisWeek is 570 + 4 * 1440 = 6330 minutes.
            nw.add(Calendar.DAY_OF_MONTH, 7);
            nw.set(Calendar.HOUR_OF_DAY, 0);
            nw.set(Calendar.MINUTE, 0);

            // Seconds and milliseconds are left as they were in both times, so the difference is
            // whole minutes and the division by 60000 is exact.
            int thisWeek = (int) ((nw.getTimeInMillis() - now) / 60000);

            options = new ArrayList<>();

            // The order of these additions is the order shown in the spinner, so "today" is the
            // first item and the spinner's initial choice.
            options.add(new ExpireOption(today, this.context.getString(R.string.today)));
            options.add(new ExpireOption(60, this.context.getString(R.string.presence_time_hour, 1)));
            options.add(new ExpireOption(60 * 4, this.context.getString(R.string.presence_time_hours, 4)));
            options.add(new ExpireOption(60 * 8, this.context.getString(R.string.presence_time_hours, 8)));
            options.add(new ExpireOption(60 * 12, this.context.getString(R.string.presence_time_hours, 12)));
            options.add(new ExpireOption(60 * 24 * 2, this.context.getString(R.string.presence_time_days, 2)));
            options.add(new ExpireOption(60 * 24 * 5, this.context.getString(R.string.presence_time_days, 5)));

            options.add(new ExpireOption(thisWeek, this.context.getString(R.string.presence_time_this_week)));
            options.add(new ExpireOption(0, this.context.getString(R.string.presence_time_always)));
        }

        @Override
        public ExpireOption getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every call and convertView is ignored. BaseAdapter's
            // getDropDownView calls getView, so the open dropdown uses this layout too.
            View view = View.inflate(context, R.layout.simple_spinner_dropdown_item, null);
            TextView tv = view.findViewById(android.R.id.text1);
            tv.setText(options.get(position).getLabel());

            return view;
        }
    }

    private static class PresenceStatusAdapter extends BaseAdapter implements SpinnerAdapter {
        private ArrayList<ExtensionPresenceCustomStatus> statuses;
        private Context context;

        /**
         * The four built-in entries have codes 0 to 3 and empty messages, so they take their text
         * from the status code. Collections.sort is stable, so among equal codes the built-ins
         * stay ahead of the custom statuses added after them. Position 0 is therefore the code 0
         * entry unless a custom status has a lower code.
         */
        public PresenceStatusAdapter(Context context) {
            super();
            this.context = context;
            statuses = new ArrayList<>();
            statuses.add(new ExtensionPresenceCustomStatus(0, ""));
            statuses.add(new ExtensionPresenceCustomStatus(1, ""));
            statuses.add(new ExtensionPresenceCustomStatus(2, ""));
            statuses.add(new ExtensionPresenceCustomStatus(3, ""));
            if (App.getInstance().profile.getCustomStatuses() != null) {
                statuses.addAll(App.getInstance().profile.getCustomStatuses());
            }
            Collections.sort(statuses, new Comparator<ExtensionPresenceCustomStatus>() {
                @Override
                public int compare(ExtensionPresenceCustomStatus left, ExtensionPresenceCustomStatus right) {
                    return Integer.compare(left.getStatusCode(), right.getStatusCode());
                }
            });
        }

        @Override
        public ExtensionPresenceCustomStatus getItem(int position) {
            if (statuses != null) {
                return statuses.get(position);
            }
            return null;
        }

        /**
         * Matching uses ExtensionPresenceCustomStatus.equals through contains and indexOf. It
         * returns the first equal position, or -1 when none is equal; the pre-fill logic depends
         * on that -1.
         */
        public int findPosition(ExtensionPresenceCustomStatus status) {
            if (statuses.contains(status)) {
                return statuses.indexOf(status);
            }

            return -1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }



        @Override
        public int getCount() {
            if (statuses != null) {
                return statuses.size();
            }

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, R.layout.spinner_item_custom_presence_status, null);
            TextView tv = view.findViewById(R.id.textview_spinner_item_custom_presence_status);
            ImageView iv = view.findViewById(R.id.imageview_spinner_item_custom_presence_status);
            ExtensionPresenceCustomStatus status = statuses.get(position);
            if (status != null) {
                // The icon and default name come from the code. Any code other than 1, 2 or 3 gets
                // the Available look.
                switch (status.getStatusCode()) {
                    case 3:
                        iv.setImageResource(R.drawable.ic_presence_away);
                        tv.setText(context.getString(R.string.presence_away));
                        break;

                    case 1:
                        iv.setImageResource(R.drawable.ic_presence_busy);
                        tv.setText(context.getString(R.string.presence_busy));
                        break;

                    case 2:
                        iv.setImageResource(R.drawable.ic_presence_dnd);
                        tv.setText(context.getString(R.string.presence_dnd));
                        break;

                    case 0:
                    default:
                        iv.setImageResource(R.drawable.ic_presence_available);
                        tv.setText(context.getString(R.string.presence_available));
                        break;
                }

                // A preset message replaces the name but keeps the icon for the code.
                if (!status.getStatusMessage().equals("")) {
                    tv.setText(status.getStatusMessage());
                }
            }
            return view;
        }
    }
}
