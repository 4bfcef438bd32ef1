/*
 * newIntent packs the ids and the start position into extras, and onCreate reads them back. It
 * builds one fragment for each id in array order, hands the list to VoicemailPagerAdapter2 and
 * selects the start page. The toolbar's up arrow is the only exit handled here.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays voicemails: one VoicemailPlayFragment per voicemail of the given ids in a pager, opened at
 * the given one. Each fragment keeps its VoicemailViewModel at this activity's scope, and finishes
 * the activity once its voicemail is archived or deleted.
 */
public class VoicemailActivity extends AppCompatActivity {

    private static final String EXTRA_VOICEMAIL_IDS = "EXTRA_VOICEMAIL_IDS";
    private static final String EXTRA_POSITION = "EXTRA_POSITION";

    /**
     * Callers pass the ids in the order the pager should show them and a position within that
     * array; onCreate reads both back under these keys.
     */
    public static Intent newIntent(Context context, long[] voicemailIds, int position) {
        return new Intent(context, VoicemailActivity.class).putExtra(EXTRA_VOICEMAIL_IDS, voicemailIds).putExtra(EXTRA_POSITION, position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicemail);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.voicemail);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<VoicemailPlayFragment> fragments = new ArrayList<>();
        // Fragments are created in the array's order, so page i shows voicemailIds[i]. An empty
        // array leaves the pager empty.
        for (long id : getIntent().getLongArrayExtra(EXTRA_VOICEMAIL_IDS)) {
            fragments.add(VoicemailPlayFragment.newInstance(id));
        }
        ViewPager pager = findViewById(R.id.activity_voicemail_pager);
        pager.setAdapter(new VoicemailPagerAdapter2(getSupportFragmentManager(), fragments));
        // Without a position extra the pager opens on the first page.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the player and returns to the screen that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
