/*
 * Builds a sorted country list from PhoneNumberUtil, preselects a country from the code it is
 * given, and keeps a live copy of the stored callback numbers from Room. Save posts that whole
 * copy plus the new number as one SetPhoneNumbers event. The screen is registered on EventBus from
 * onCreate to onDestroy, so it still receives the response while paused. On success it finishes,
 * and on failure it shows the error and keeps the typed input.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Adds one of my phone numbers: a country (preselected from the code it is given), the number and
 * a label. The number goes to the server with the numbers already stored (cmd_set_mobile_phones);
 * the screen closes when the server accepts them.
 */
public class AddPhoneNumberActivity extends AppCompatActivity {

    /**
     * Mirrors the Room table through LiveData and is empty until the first emission. Save sends
     * every stored number, not just the new one.
     */
    private final List<CallbackNumber> storedNumbers = new ArrayList<>();
    private final List<Country> countries = new ArrayList<>();
    private Spinner countrySpinner;
    private EditText numberView;
    private EditText labelView;

    public static Intent newIntent(Context context, String countryCode) {
        Intent intent = new Intent(context, AddPhoneNumberActivity.class);
        intent.putExtra("EXTRA_COUNTRY_CODE", countryCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone_number);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        countrySpinner = findViewById(R.id.activity_add_phone_number_country);
        numberView = findViewById(R.id.activity_add_phone_number_number);
        labelView = findViewById(R.id.activity_add_phone_number_label);

        // Countries by display name, each with its dialling code; the given code (a region such
        // as "US" or a dialling code such as "1") picks the first match.
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions()) {
            // Names are the region in the device's language followed by its code. For example,
            // region "FR" becomes its local display name plus " (+33)", with dial code "33".
            countries.add(new Country(new Locale("", region).getDisplayCountry() + " (+" + util.getCountryCodeForRegion(region) + ")",
                    String.valueOf(util.getCountryCodeForRegion(region)), R.drawable.ic_transparent));
        }
        // Plain String.compareTo, so the order is case-sensitive and not locale-aware.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareTo(b.getName());
            }
        });
        countrySpinner.setAdapter(new CountrySpinnerAdapter(this, countries));
        String code = getIntent().getStringExtra("EXTRA_COUNTRY_CODE");
        if (!TextUtils.isEmpty(code)) {
            // An all-digit code is taken as a dialling code; anything else is taken as a region.
            // For example, "us" becomes "US" and then "1". An unknown region yields 0, which
            // matches no country, so the spinner keeps its default.
            String dialCode = code.matches("\\d+") ? code : String.valueOf(util.getCountryCodeForRegion(code.toUpperCase(Locale.ROOT)));
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).getDialCode().equals(dialCode)) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
        }

        // Tied to this activity's lifecycle, so updates arrive only while it is started, and
        // observation stops at destroy.
        App.roomDb.getCallbackPhoneNumberDao().observeAll().observe(this, new Observer<List<? extends CallbackNumber>>() {
            @Override
            public void onChanged(List<? extends CallbackNumber> numbers) {
                storedNumbers.clear();
                storedNumbers.addAll(numbers);
            }
        });
        findViewById(R.id.activity_add_phone_number_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Paired with the unregister in onDestroy, not with onPause, so a response that arrives
        // while paused is still handled.
        EventBus.getDefault().register(this);
    }

    private void save() {
        // Keeps only the digits, so "+1 (555) 010-0100" becomes "15550100100". Leading zeros stay
        // and any typed plus sign is dropped.
        String number = numberView.getText().toString().replaceAll("[^0-9]", "");
        if (number.isEmpty()) {
            // Nothing is posted when no digits remain.
            numberView.setError(getString(R.string.label_field_neccessary));
            return;
        }
        Country country = (Country) countrySpinner.getSelectedItem();
        // The dialling code is prefixed with a plus, so "33" and "612345678" give "+33612345678".
        // With no selected country the bare digits are sent.
        String fullNumber = (country != null ? "+" + country.getDialCode() : "") + number;
        // Works on a copy, so the local mirror changes only when Room emits again, and a rejected
        // save leaves it as it was.
        List<CallbackNumber> numbers = new ArrayList<>(storedNumbers);
        numbers.add(new CallbackNumber(fullNumber, labelView.getText().toString(), R.drawable.sht_ic_phone_blue));
        EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(numbers));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetPhoneNumbersResponse event) {
        // On failure the screen stays open with its fields filled in, so the user can try again.
        if (event.successful) {
            Toast.makeText(this, R.string.settings_updated, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            AppUtils.showAlertDialog(this, getString(R.string.error), event.errorMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
