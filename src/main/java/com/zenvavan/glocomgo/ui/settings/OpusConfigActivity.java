/*
 * Lets the user view and change Opus codec and media settings kept in the app's preferences under
 * string keys, one int per setting plus a boolean for VBR. onCreate reads each key with its
 * default into a TextView, makes the VBR checkbox write through on every toggle, and sends clicks
 * on every row and info icon to the single onClick switch. Each show*Dialog method reads the
 * current value again, offers a fixed list or a digits-only text field, saves the choice with
 * apply() and updates the matching TextView, so the screen stays in step without reloading. The
 * defaults in onCreate and in each dialog match because both read the same key. Destroying the
 * activity asks the app's service to restart pjsua.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.utils.PjSipException;

public class OpusConfigActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Value labels for each setting; the dialogs rewrite them right after saving so they match
     * what was stored.
     */
    private TextView sampleRateDesc;
    private TextView bitrateDesc;
    private TextView initialBitrateDesc;
    private TextView complexityDesc;
    private TextView packetLossDesc;
    private TextView ptimeDesc;
    private CheckBox vbr;

    /**
     * The TX and RX drop settings reuse the packet loss dialog layout and its view ids.
     */
    private TextView txDropDesc;
    private TextView rxDropDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opus_config);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        sampleRateDesc = findViewById(R.id.activity_opus_config_sample_rate_desc);
        bitrateDesc = findViewById(R.id.activity_opus_config_bitrate_desc);
        initialBitrateDesc = findViewById(R.id.activity_opus_config_initial_bitrate_desc);
        complexityDesc = findViewById(R.id.activity_opus_config_complexity_desc);
        packetLossDesc = findViewById(R.id.activity_opus_config_packet_loss_desc);
        ptimeDesc = findViewById(R.id.activity_opus_config_ptime_desc);
        vbr = findViewById(R.id.activity_opus_config_vbr);
        txDropDesc = findViewById(R.id.activity_opus_config_tx_drop_desc);
        rxDropDesc = findViewById(R.id.activity_opus_config_rx_drop_desc);

        // Concatenating with "" turns each stored int into its label text; each default here must
        // match the one the dialog for that key uses.
        sampleRateDesc.setText("" + App.getInstance().preferences.getInt("OPUS_SAMPLE_RATE", 16000));
        initialBitrateDesc.setText("" + App.getInstance().preferences.getInt("OPUS_INITIAL_BITRATE", 8000));
        complexityDesc.setText("" + App.getInstance().preferences.getInt("OPUS_COMPLEXITY", 10));
        packetLossDesc.setText("" + App.getInstance().preferences.getInt("OPUS_PACKET_LOSS", 1));
        ptimeDesc.setText("" + App.getInstance().preferences.getInt("MEDIA_PTIME", 20));
        txDropDesc.setText("" + App.getInstance().preferences.getInt("MEDIA_TX_DROP", 0));
        rxDropDesc.setText("" + App.getInstance().preferences.getInt("MEDIA_RX_DROP", 0));
        // Bitrate is read on its own because its stored sentinel is shown as a label instead of a
        // number.
        int currentBitrate = App.getInstance().preferences.getInt("OPUS_BITRATE", 48000);

        // 500000 is stored for the "Max" bitrate option
        if(currentBitrate == 500000) {
            bitrateDesc.setText(getResources().getString(R.string.max));
        } else {
            bitrateDesc.setText(String.valueOf(currentBitrate));
        }

        // The state is set before the listener is attached, so loading the saved value does not
        // trigger a write back.
        vbr.setChecked(App.getInstance().preferences.getBoolean("OPUS_VBR", true));
        vbr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Every toggle is saved at once; apply() commits in memory and writes to disk in
                // the background.
                App.getInstance().preferences.edit().putBoolean("OPUS_VBR", isChecked).apply();
            }
        });

        // Rows open the editing dialogs; all of them share this activity's onClick.
        findViewById(R.id.activity_opus_config_sample_rate).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_bitrate).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_complexity).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_packet_loss).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_initial_bitrate).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_ptime).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_tx_drop).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_rx_drop).setOnClickListener(this);

        // Info icons open a text-only dialog through showInfoDialog; VBR has an info icon but no
        // row, since its checkbox edits it in place.
        findViewById(R.id.activity_opus_config_sample_rate_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_bitrate_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_complexity_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_packet_loss_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_initial_bitrate_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_ptime_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_vbr_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_tx_drop_info).setOnClickListener(this);
        findViewById(R.id.activity_opus_config_rx_drop_info).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes this screen, which leads on to onDestroy and the pjsua restart.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Restarting on destroy is the only place this screen hands its saved settings to the
            // call stack. A PjSipException is printed and swallowed, so destruction still
            // completes.
            App.getInstance().pwService.restartPjsua(true);
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fixed title and the given string resource; the OK button has no listener because the
     * dialog dismisses itself on any button press.
     */
    private void showInfoDialog(int infoTextId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        alertDialogBuilder.setTitle(getResources().getString(R.string.info));
        alertDialogBuilder.setMessage(infoTextId);
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        alertDialogBuilder.show();
    }

    /**
     * Used after isDigitsOnly to catch all-digit strings that overflow int, e.g. "3000000000" is
     * above 2147483647, so parseInt throws and this returns false.
     */
    private static boolean isIntValue(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void showSampleRateDialog() {
        int currentSampleRate = App.getInstance().preferences.getInt("OPUS_SAMPLE_RATE", 16000);
        final List<String> option = new ArrayList<>();
        option.add("8000");
        option.add("12000");
        option.add("16000");
        option.add("24000");
        option.add("48000");
        // indexOf gives -1 when the stored rate is not one of the five, e.g. 44100, and the list
        // then opens with nothing checked.
        int selected = option.indexOf(String.valueOf(currentSampleRate));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("Sample rate (Hz)");
        dialogBuilder.setSingleChoiceItems(option.toArray(new String[option.size()]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping an item saves it and closes the dialog at once; there is no separate OK
                // step.
                App.getInstance().preferences.edit().putInt("OPUS_SAMPLE_RATE", Integer.parseInt(option.get(which))).apply();
                sampleRateDesc.setText(option.get(which));
                dialog.dismiss();
            }
        });
        // Cancel with a null listener only dismisses, leaving the stored value unchanged.
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.show();
    }

    private void showBitrateDialog() {
        int currentBitrate = App.getInstance().preferences.getInt("OPUS_BITRATE", 48000);
        final List<String> option = new ArrayList<>();
        // Builds 6000, 8000, ... 48000, which is 22 entries at indexes 0 to 21; "Max" is then
        // appended at index 22.
        for(int i = 6000; i <= 48000; i += 2000) {
            option.add(String.valueOf(i));
        }
        option.add("Max");

        // For the sentinel 500000 this is -1 because no entry is "500000", so the check below
        // points the selection at the "Max" entry instead.
        int selected = option.indexOf(String.valueOf(currentBitrate));

        if(currentBitrate == 500000) {
            selected = option.size() - 1;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("Bitrate (pbs)");
        dialogBuilder.setSingleChoiceItems(option.toArray(new String[option.size()]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // "Max" is mapped back to the stored sentinel before parsing, since parseInt would
                // throw on the label.
                String choice = option.get(which);
                if (choice.equalsIgnoreCase("max")) {
                    choice = "500000";
                }

                App.getInstance().preferences.edit().putInt("OPUS_BITRATE", Integer.parseInt(choice)).apply();
                // The label shows the option text, so picking the last entry shows "Max", not the
                // number.
                bitrateDesc.setText(option.get(which));
                dialog.dismiss();
            }
        });
        // This empty listener has the same effect as the null one used in the other dialogs: the
        // dialog closes and nothing is saved.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no-op
            }
        });
        dialogBuilder.show();
    }

    private void showInitialBitrateDialog() {
        int currentInitialBitrate = App.getInstance().preferences.getInt("OPUS_INITIAL_BITRATE", 8000);
        final List<String> option = new ArrayList<>();

        // Same 22 values as the bitrate list but without "Max", so the sentinel is never offered
        // for the initial bitrate.
        for(int i = 6000; i <= 48000; i += 2000) {
            option.add(String.valueOf(i));
        }
        int selected = option.indexOf(String.valueOf(currentInitialBitrate));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("Initial bitrate (pbs)");
        dialogBuilder.setSingleChoiceItems(option.toArray(new String[option.size()]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().preferences.edit().putInt("OPUS_INITIAL_BITRATE", Integer.parseInt(option.get(which))).apply();
                initialBitrateDesc.setText(option.get(which));
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.show();
    }

    private void showComplexityDialog() {
        int currentComplexity = App.getInstance().preferences.getInt("OPUS_COMPLEXITY", 10);
        final List<String> option = new ArrayList<>();

        // Eleven entries, 0 to 10, so the index equals the value; a stored 7 selects index 7, and
        // a value outside 0 to 10 selects nothing.
        for (int i = 0; i <= 10; i++) {
            option.add(String.valueOf(i));
        }
        int selected = option.indexOf(String.valueOf(currentComplexity));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("Complexity");
        dialogBuilder.setSingleChoiceItems(option.toArray(new String[option.size()]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().preferences.edit().putInt("OPUS_COMPLEXITY", Integer.parseInt(option.get(which))).apply();
                complexityDesc.setText(option.get(which));
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // no-op
            }
        });
        dialogBuilder.show();
    }

    private void showPacketLossDialog() {
        int currentPacketLoss = App.getInstance().preferences.getInt("OPUS_PACKET_LOSS", 1);
        // This dialog has no builder buttons; its OK and Cancel are views in the inflated layout,
        // so each must dismiss the dialog itself.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.view_dialog_packet_loss, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("Packet loss (%)");
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        // The layout was inflated above, so its children can be looked up and wired after the
        // dialog is already showing.
        dialog.show();

        final EditText text = dialogView.findViewById(R.id.view_dialog_packet_loss);
        text.setText(String.valueOf(currentPacketLoss));
        // Puts the cursor after the prefilled number so typing appends to it.
        text.setSelection(text.getText().length());

        dialogView.findViewById(R.id.view_dialog_packet_loss_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.view_dialog_packet_loss_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputNumber = text.getText().toString();
                // Rejects empty text, any non-digit (so a minus sign or decimal point fails) and
                // values too large for an int; on rejection the error is shown and the dialog
                // stays open. Any value from 0 to 2147483647 passes.
                if (TextUtils.isEmpty(inputNumber) || !TextUtils.isDigitsOnly(inputNumber) || !isIntValue(inputNumber)) {
                    text.setError("Invalid input");
                } else {
                    // parseInt here cannot throw, because isIntValue already accepted the same
                    // string.
                    App.getInstance().preferences.edit().putInt("OPUS_PACKET_LOSS", Integer.parseInt(inputNumber)).apply();
                    packetLossDesc.setText(inputNumber);
                    dialog.dismiss();
                }
            }
        });
    }

    private void showTxDropDialog() {
        int currentPacketLoss = App.getInstance().preferences.getInt("MEDIA_TX_DROP", 0);
        // Same flow as the packet loss dialog; only the key, title and label differ.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.view_dialog_packet_loss, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("TX Packet drop (%)");
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        final EditText text = dialogView.findViewById(R.id.view_dialog_packet_loss);
        text.setText(String.valueOf(currentPacketLoss));
        text.setSelection(text.getText().length());

        dialogView.findViewById(R.id.view_dialog_packet_loss_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.view_dialog_packet_loss_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputNumber = text.getText().toString();
                // Same three checks as the packet loss dialog, so a rejected value leaves
                // MEDIA_TX_DROP untouched.
                if ( TextUtils.isEmpty(inputNumber) || !TextUtils.isDigitsOnly(inputNumber) || !isIntValue(inputNumber)) {
                    text.setError("Invalid input");
                } else {
                    App.getInstance().preferences.edit().putInt("MEDIA_TX_DROP", Integer.parseInt(inputNumber)).apply();
                    txDropDesc.setText(inputNumber);
                    dialog.dismiss();
                }
            }
        });
    }

    private void showRxDropDialog() {
        // Mirrors the TX dialog for the MEDIA_RX_DROP key and rxDropDesc.
        int currentPacketLoss = App.getInstance().preferences.getInt("MEDIA_RX_DROP", 0);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.view_dialog_packet_loss, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("RX Packet drop (%)");
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        final EditText text = dialogView.findViewById(R.id.view_dialog_packet_loss);
        text.setText(String.valueOf(currentPacketLoss));
        text.setSelection(text.getText().length());

        dialogView.findViewById(R.id.view_dialog_packet_loss_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.view_dialog_packet_loss_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputNumber = text.getText().toString();
                if ( TextUtils.isEmpty(inputNumber) || !TextUtils.isDigitsOnly(inputNumber) || !isIntValue(inputNumber)) {
                    text.setError("Invalid input");
                } else {
                    App.getInstance().preferences.edit().putInt("MEDIA_RX_DROP", Integer.parseInt(inputNumber)).apply();
                    rxDropDesc.setText(inputNumber);
                    dialog.dismiss();
                }
            }
        });
    }

    private void showPtimeDialog() {
        // Ptime has its own layout with its own ids but follows the packet loss flow; the stored
        // value is read after the dialog is shown, which works because the views already exist.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.view_dialog_ptime, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        dialogBuilder.setTitle("Ptime (ms)");
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        int currentPtime = App.getInstance().preferences.getInt("MEDIA_PTIME", 20);
        final EditText text = dialogView.findViewById(R.id.view_dialog_ptime_value);
        text.setText(String.valueOf(currentPtime));
        text.setSelection(text.getText().length());

        dialogView.findViewById(R.id.view_dialog_ptime_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.view_dialog_ptime_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ptime = text.getText().toString();
                // Same checks as the other text dialogs, but the error text comes from a string
                // resource.
                if ( TextUtils.isEmpty(ptime) || !TextUtils.isDigitsOnly(ptime) || !isIntValue(ptime)) {
                    text.setError(getString(R.string.invalid_value_for_ptime));
                } else {
                    App.getInstance().preferences.edit().putInt("MEDIA_PTIME", Integer.parseInt(ptime)).apply();
                    ptimeDesc.setText(ptime);
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to an editor or an info dialog; an id not listed falls to default
        // and does nothing.
        switch (v.getId()) {
            case R.id.activity_opus_config_sample_rate:
                showSampleRateDialog();
                break;
            case R.id.activity_opus_config_bitrate:
                showBitrateDialog();
                break;
            case R.id.activity_opus_config_complexity:
                showComplexityDialog();
                break;
            case R.id.activity_opus_config_packet_loss:
                showPacketLossDialog();
                break;
            case R.id.activity_opus_config_initial_bitrate:
                showInitialBitrateDialog();
                break;
            case R.id.activity_opus_config_ptime:
                showPtimeDialog();
                break;

            case R.id.activity_opus_config_tx_drop:
                showTxDropDialog();
                break;
            case R.id.activity_opus_config_rx_drop:
                showRxDropDialog();
                break;
            // Each info icon maps to its own string resource; the order of cases has no effect.
            case R.id.activity_opus_config_sample_rate_info:
                showInfoDialog(R.string.opus_config_sample_rate_info);
                break;
            case R.id.activity_opus_config_bitrate_info:
                showInfoDialog(R.string.opus_config_bitrate_info);
                break;
            case R.id.activity_opus_config_complexity_info:
                showInfoDialog(R.string.opus_config_complexity_info);
                break;
            case R.id.activity_opus_config_initial_bitrate_info:
                showInfoDialog(R.string.opus_config_initial_bitrate_info);
                break;
            case R.id.activity_opus_config_packet_loss_info:
                showInfoDialog(R.string.opus_config_packet_loss_info);
                break;
            case R.id.activity_opus_config_ptime_info:
                showInfoDialog(R.string.config_ptime_info);
                break;
            case R.id.activity_opus_config_vbr_info:
                showInfoDialog(R.string.opus_config_vbr_info);
                break;
            case R.id.activity_opus_config_tx_drop_info:
                showInfoDialog(R.string.media_config_tx_drop_info);
                break;
            case R.id.activity_opus_config_rx_drop_info:
                showInfoDialog(R.string.media_config_rx_drop_info);
                break;
            default:
                break;
        }
    }
}
