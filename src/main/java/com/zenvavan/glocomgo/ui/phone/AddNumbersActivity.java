/*
 * Gathers phone numbers typed into one text box and hands them back to the caller as a result,
 * then closes. createIntent stores the conference number as an extra, and the done button returns
 * that same number with the contacts, so the caller learns which conference the numbers belong to
 * without keeping it itself.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.contacts.Contact;

import java.util.ArrayList;

/**
 * Numbers typed by hand for a conference, separated by commas, spaces or new lines. Returns them
 * as contacts under "SELECTED_CONTACTS", with the conference number it was given.
 */
public class AddNumbersActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String conferenceNumber) {
        Intent intent = new Intent(context, AddNumbersActivity.class);
        intent.putExtra("EXTRA_CONFERENCE_NUMBER", conferenceNumber);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_numbers);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        final EditText numbersView = findViewById(R.id.activity_add_numbers_numbers);
        findViewById(R.id.activity_add_numbers_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Contact> contacts = new ArrayList<>();
                // Commas, spaces and line breaks in any run count as one separator. For example,
                // ", 123 456\n789" gives "", "123", "456" and "789". A leading separator yields an
                // empty first token, which the next line drops.
                for (String number : numbersView.getText().toString().split("[,\\s]+")) {
                    // Each token is used exactly as typed, and nothing checks that it is a valid
                    // number.
                    if (!number.isEmpty()) contacts.add(new Contact(0, null, number, number, ""));
                }
                Intent result = new Intent();
                result.putParcelableArrayListExtra("SELECTED_CONTACTS", contacts);
                result.putExtra("EXTRA_CONFERENCE_NUMBER", getIntent().getStringExtra("EXTRA_CONFERENCE_NUMBER"));
                // With no numbers the result is RESULT_CANCELED, but the intent with its empty
                // list and conference number is still attached.
                setResult(contacts.isEmpty() ? RESULT_CANCELED : RESULT_OK, result);
                finish();
            }
        });
    }
}
