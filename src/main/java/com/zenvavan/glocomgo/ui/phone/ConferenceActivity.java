/*
 * Looks up a conference by the uid passed in the intent and shows it under its name, with
 * ConferenceFragment in the container. The lookup runs once, in onCreate, over the router's static
 * conferences and then its dynamic ones. If nothing matches, the activity finishes before any UI
 * is filled in. The fragment is added only on a fresh start, because the fragment manager restores
 * it after recreation.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.ui.phone.call.ConferenceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One conference of the conferences list, found by its uid: its name and its participants
 * (ConferenceFragment, with no call of ours in it).
 */
public class ConferenceActivity extends AppCompatActivity {

    public static void start(Activity activity, String conferenceUid) {
        Intent intent = new Intent(activity, ConferenceActivity.class);
        intent.putExtra("EXTRA_CONFERENCE_UID", conferenceUid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        // The action bar is present here because the toolbar was set as the action bar two lines
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The match is taken once at creation. Later changes to the router's lists do not reach
        // this screen.
        Conference conference = findConference(getIntent().getStringExtra("EXTRA_CONFERENCE_UID"));
        if (conference == null) {
            finish();
            return;
        }
        setTitle(conference.getName());
        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_conference_container, ConferenceFragment.newInstance(conference.getNumber(), -1))
                    .commit();
        }
    }

    private static Conference findConference(String uid) {
        // The static list is copied so that adding the dynamic conferences leaves the router's
        // list untouched. Static conferences come first, so if a uid appears in both lists the
        // static one wins.
        List<Conference> conferences = new ArrayList<>(App.getInstance().pwEventRouter.getStaticConferences());
        conferences.addAll(App.getInstance().pwEventRouter.getDynamicConferences());
        for (Conference conference : conferences) {
            // TextUtils.equals treats two nulls as equal. A missing uid extra would therefore
            // match a conference whose uid is null.
            if (TextUtils.equals(uid, conference.getUid())) return conference;
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes this screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
