/*
 * Transfers the ongoing call named by the source call id to a target that is typed in or picked
 * through PickContactsActivity (request 1). A direct transfer posts a TransferEvent with the
 * formatted number on EventBus and closes at once. A supervised transfer opens
 * SupervisedCallTransferActivity (request 2) and closes only when that returns RESULT_OK. The
 * direct and supervised buttons stay disabled and gray until a number is typed or a pick comes
 * back.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.events.TransferEvent;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.main.PhoneNumber;
import com.zenvavan.glocomgo.ui.phone.call.transfer.SupervisedCallTransferActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumbers;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.telcoswitch.callswitchcommunicator6.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TransferActivity extends AppCompatActivity implements View.OnClickListener
{
    public final static String TAG = TransferActivity.class.getSimpleName();

    /**
     * -1 when the extra is missing. onNewIntent overwrites it when the screen is reused for
     * another call.
     */
    private int sourceCallId = -1;

    private TextView selectedContactNameView;
    private TextView selectedContactNumberView;
    private View selectedContactWrapper;
    private View numberWrapper;
    private EditText numberInput;
    private ImageView selectedContactAvatar;
    private Button directButton;
    private Button supervisedButton;

    public static Intent createIntent(Context context, int callId)
    {
        Intent intent = new Intent(context, TransferActivity.class);
        // REORDER_TO_FRONT moves an existing instance forward instead of creating a new one, so
        // its typed number or picked contact stays in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("EXTRA_SOURCE_CALL_ID", callId);
        return intent;
    }

    //Handles and formats the phone number according to user preferences and validations.
    private String formatNumber(String number)
    {
        // Formatting is off unless the preference is set. Only numbers longer than the own
        // extension and not starting with "*" are checked for the country. For example, with
        // extension "212", "2125550100" qualifies, while "555" or "*1234567" are normalized. A valid
        // number with dialing format 0 is returned exactly as typed, without normalizing.
        if (App.getInstance().preferences.getBoolean("AUTO_NUMBER_FORMATTING", false))
        {
            boolean longNumber = number.length() > App.getInstance().profile.getExtension()
                                                                            .length() && !number.startsWith("*");
            if (longNumber && PhoneNumbers.isValidForCountry(number, App.getInstance().profile.getCountryCode()))
            {
                if (App.getInstance().profile.getPbxCountryPrefix() != 0)
                {
                    number = PhoneNumbers.formatForCountry(number, App.getInstance().profile.getCountryCode(),
                            App.getInstance().profile.getPbxCountryPrefix());
                }
                // Logged only on the country-format branch. Normalized numbers are not logged.
                Logger.debug(TAG,  "Formatted number: " + number);
            }
            else
            {
                number = PhoneNumbers.normalize(number);
            }
        }
        else
        {
            number = PhoneNumbers.normalize(number);
        }
        return number;
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(TAG, "onActivityResult requstCode=" + requestCode + " resultCode=" + resultCode);

        // Non-OK results, such as backing out of the picker, leave the screen as it was.
        if (resultCode == RESULT_OK)
        {
            // Handle activity result after supervised call transfer ends
            if (requestCode == 2)
            {
                finish();
            }
            // Handle selected contacts or extensions
            if (requestCode == 1)
            {
                List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");
                List<Contact> contacts = data.getParcelableArrayListExtra("EXTRA_SELECTED_CONTACTS");
                List<PhoneNumber> numbers = data.getParcelableArrayListExtra("EXTRA_SELECTED_NUMBERS");

                Logger.log(TAG, "extensions=" + extensions + " contacts=" + contacts);

                // The picked-item lists are read in a fixed priority: extensions, then contacts,
                // then plain numbers, and only the first item of the first non-empty list is used.
                // For example, two extensions and one contact show the first extension. If all are
                // null or empty, "N/A" stays as name and number.
                List<Extension> allPickedItems = new ArrayList<>();

                String contactName = "N/A";
                String contactNumber = "N/A";
                String contactAvatar = "";
                Object remoteAvatar = null;

                if (extensions != null && extensions.size() > 0)
                {
                    contactName = extensions.get(0).getName();
                    contactNumber = extensions.get(0).getExtension();
                    // Only extensions give a Glide URL object. Contacts give a URL string, and
                    // plain numbers give null, which leaves the placeholder.
                    remoteAvatar = AppUtils.getAvatarGlideUrl(extensions.get(0).getAvatar());
                }
                else if (contacts != null && contacts.size() > 0)
                {
                    contactName = contacts.get(0).getName();
                    contactNumber = contacts.get(0).getNumber();
                    contactAvatar = contacts.get(0).getAvatarUrl();
                }
                else if (numbers != null && numbers.size() > 0)
                {
                    contactName = numbers.get(0).getName();
                    contactNumber = numbers.get(0).getFormattedNumber();
                    contactAvatar = null;
                }

                selectedContactWrapper.setVisibility(View.VISIBLE);
                numberWrapper.setVisibility(View.GONE);

                // Clearing the input fires afterTextChanged with empty text, which disables and
                // grays both buttons. The re-enable and re-tint below must come after this line.
                // The empty input also makes onClick fall back to the picked number.
                numberInput.setText("");

                androidx.core.view.ViewCompat.setBackgroundTintList(directButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.sht_green));
                androidx.core.view.ViewCompat.setBackgroundTintList(supervisedButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.sht_blue));

                directButton.setEnabled(true);
                supervisedButton.setEnabled(true);

                selectedContactNameView.setText(contactName);
                selectedContactNumberView.setText(contactNumber);
                // A non-null remoteAvatar wins. Otherwise the contact URL string is loaded,
                // cropped to a circle and faded in.
                GlideUtils.with(this).load(remoteAvatar==null?contactAvatar:remoteAvatar)
                    .placeholder(R.drawable.ic_profile)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().circleCrop())
                    .into(selectedContactAvatar);
            }
        }
    }

    // Handles clicks on the transfer screen's buttons.
    @Override
    public void onClick(View v)
    {
        // Typed text takes priority. When the input is empty, the number shown for the picked
        // contact is used instead.
        String number = numberInput.getText().toString();
        if (number.isEmpty())
        {
            number = selectedContactNumberView.getText().toString();
        }
        switch (v.getId())
        {
            case R.id.activity_transfer_select_contact_wrapper:
                // The source call id goes to the picker, which returns to onActivityResult with
                // request code 1.
                startActivityForResult(PickContactsActivity.createPickerIntent(this, sourceCallId),1);
                break;
            case R.id.activity_transfer_selected_contact_delete:
                // Returns to typing mode. The buttons stay disabled until text is entered, which
                // triggers afterTextChanged.
                selectedContactWrapper.setVisibility(View.GONE);
                numberWrapper.setVisibility(View.VISIBLE);
                directButton.setEnabled(false);
                supervisedButton.setEnabled(false);
                break;
            case R.id.activity_transfer_direct:
                // The transfer itself happens in the EventBus subscriber. This screen closes right
                // after posting and does not wait for a result.
                EventBus.getDefault().post(new TransferEvent(formatNumber(number), sourceCallId));
                finish();
                break;
            case R.id.activity_transfer_supervised:
                // Request code 2 makes onActivityResult close this screen when the supervised flow
                // returns RESULT_OK. The empty string is passed as the last argument as it stands.
                startActivityForResult(SupervisedCallTransferActivity.createIntent(this, sourceCallId, formatNumber(number), ""), 2);
                break;
        }
    }

    /** Brought back to the front for another call, the screen transfers that call. */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        sourceCallId = intent.getIntExtra("EXTRA_SOURCE_CALL_ID", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        sourceCallId  = intent.getIntExtra("EXTRA_SOURCE_CALL_ID", -1);

        setContentView(R.layout.activity_transfer);
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        // The support action bar is non-null here because the toolbar was set on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        selectedContactWrapper = findViewById(R.id.activity_transfer_selected_contact_wrapper);
        selectedContactNameView = findViewById(R.id.activity_transfer_selected_contact_name);
        selectedContactNumberView = findViewById(R.id.activity_transfer_selected_contact_number);

        numberInput = findViewById(R.id.activity_transfer_number);
        numberWrapper = findViewById(R.id.activity_transfer_number_wrapper);
        selectedContactAvatar = findViewById(R.id.activity_transfer_selected_contact_avatar);
        directButton = findViewById(R.id.activity_transfer_direct);
        supervisedButton = findViewById(R.id.activity_transfer_supervised);

        numberInput.clearFocus();

        findViewById(R.id.activity_transfer_select_contact_wrapper).setOnClickListener(this);
        findViewById(R.id.activity_transfer_selected_contact_delete).setOnClickListener(this);
        findViewById(R.id.activity_transfer_direct).setOnClickListener(this);
        findViewById(R.id.activity_transfer_supervised).setOnClickListener(this);

        // Starting state: no picked contact is shown, and both buttons are disabled and gray until
        // input or a pick arrives.
        selectedContactWrapper.setVisibility(View.GONE);

        directButton.setEnabled(false);
        supervisedButton.setEnabled(false);

        androidx.core.view.ViewCompat.setBackgroundTintList(directButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.gray_divider));
        androidx.core.view.ViewCompat.setBackgroundTintList(supervisedButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.gray_divider));

        numberInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any non-empty text enables both buttons, tinting direct green and supervised
                // blue. Deleting all text reverses this.
                if (s.length() > 0)
                {
                    directButton.setEnabled(true);
                    supervisedButton.setEnabled(true);
                    androidx.core.view.ViewCompat.setBackgroundTintList(directButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.sht_green));
                    androidx.core.view.ViewCompat.setBackgroundTintList(supervisedButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.sht_blue));
                }
                else
                {
                    directButton.setEnabled(false);
                    supervisedButton.setEnabled(false);
                    androidx.core.view.ViewCompat.setBackgroundTintList(directButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.gray_divider));
                    androidx.core.view.ViewCompat.setBackgroundTintList(supervisedButton, ContextCompat.getColorStateList(TransferActivity.this, R.color.gray_divider));
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the menu shows no items and only the up
        // button acts.
        return true;
    }

    // Closes the screen when the toolbar's up button is pressed.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.log(TAG, "onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.log(TAG, "onStop");
    }
}
