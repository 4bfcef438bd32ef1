/*
 * Resolves which call to show in onCreate, from saved state, from a number to dial, or from a call
 * id to show or answer. That callId then stays fixed and is written to saved state. Pages are
 * rebuilt from the callFragment and conferenceFragment fields each time the pager asks, so
 * showConference only needs to set a field and notify. Service callbacks and EventBus events are
 * received only between onResume and onPause, and each one is passed on only to fragments that are
 * currently added.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.bus.events.NetworkStateEvent;
import com.zenvavan.glocomgo.events.IpChangeEvent;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.CallRecordingResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-call screen. Started to place a call (SIP, or a callback through the server), to show a
 * call that is already up, or to answer an incoming one. Its first tab is the call itself
 * (OngoingCallFragment); a conference call adds a participants tab (ConferenceFragment). It
 * hands the service's call state, call updates, recording results and network changes on to them.
 */
public class OngoingCallActivity extends AppCompatActivity implements PwService.CallStateListener {

    public static final String TAG = OngoingCallActivity.class.getSimpleName();

    /** Set while a screen opened from here may change the conference; the tabs are rebuilt on return. */
    public static boolean forceTabsRefresh;

    /** What the call screen is told about recording: state changes and failed requests. */
    public interface CallRecordingListener {
        void onRecordingStateUpdated(PwEvents.CallRecordingStateUpdatedEvent event);

        void onRecordingError(String description, int statusCode);
    }

    /**
     * -1 means no call. It stays -1 when a show intent carries no call id.
     */
    private int callId = -1;
    /**
     * A fresh fragment is created in every onCreate, but after recreation the pager adapter swaps
     * in the instance the fragment manager restored.
     */
    private OngoingCallFragment callFragment;
    /**
     * Null until showConference. Its presence alone decides whether the pager has one page or two.
     */
    private ConferenceFragment conferenceFragment;
    private String conferenceNumber;
    /**
     * Used only in the participants tab title.
     */
    private int participantCount;
    private CallPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    /**
     * With callback true, onCreate places no SIP call; it posts a callback request and closes.
     */
    public static Intent createMakeCallIntent(Context context, String number, String name, boolean callback) {
        Intent intent = new Intent(context, OngoingCallActivity.class);
        intent.putExtra("EXTRA_NUMBER", number);
        intent.putExtra("EXTRA_NAME", name);
        intent.putExtra("EXTRA_CALLBACK", callback);
        return intent;
    }

    public static Intent createShowCallIntent(Context context, int callId) {
        Intent intent = new Intent(context, OngoingCallActivity.class);
        intent.putExtra("EXTRA_CALL_ID", callId);
        return intent;
    }

    /** The call notification's intent: the same screen as createShowCallIntent. */
    public static Intent createIntent(Context context, int callId) {
        return createShowCallIntent(context, callId);
    }

    /**
     * The same as a show intent plus a flag, so onCreate answers the call before building the
     * screen.
     */
    public static Intent createAnswerIntent(Context context, int callId) {
        Intent intent = createShowCallIntent(context, callId);
        intent.putExtra("EXTRA_ANSWER", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ongoing_call);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String number = intent.getStringExtra("EXTRA_NUMBER");
        PwService pwService = App.getInstance().pwService;
        // On recreation only the saved id is restored. Because this branch comes first, rotating
        // the screen never dials the number a second time.
        if (savedInstanceState != null) {
            callId = savedInstanceState.getInt("EXTRA_CALL_ID", -1);
        } else if (number != null) {
            // The callback is checked before the service, so it is posted even when pwService is
            // null.
            if (intent.getBooleanExtra("EXTRA_CALLBACK", false)) {
                // The server rings my phone, then connects it to the number: no SIP call here.
                EventBus.getDefault().post(new PwEvents.InitiateCallback(number));
                Toast.makeText(this, R.string.callback, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            try {
                // A missing service is thrown as a PjSipException so that it shares the single
                // error path: log, toast, finish.
                if (pwService == null) throw new PjSipException(-1, getString(R.string.cant_make_call_when_logged_out));
                callId = pwService.makeCall(number);
            } catch (PjSipException e) {
                Logger.warn(TAG, "makeCall " + number + " failed: " + e.getMessage());
                Toast.makeText(this, getString(R.string.call_error_, number, e.getMessage()), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            // When the service is null, the call is shown without being answered and no error is
            // raised.
            if (intent.getBooleanExtra("EXTRA_ANSWER", false) && pwService != null) {
                try {
                    pwService.answerCall(callId);
                } catch (PjSipException e) {
                    Logger.warn(TAG, "answerCall " + callId + " failed: " + e.getMessage());
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }
        String name = intent.getStringExtra("EXTRA_NAME");
        // Uses the name if it is non-empty, then the number, then an empty string. A show or
        // answer intent carries neither, so its title starts empty.
        setTitle(TextUtils.isEmpty(name) ? (number != null ? number : "") : name);

        callFragment = OngoingCallFragment.newInstance(callId);
        pagerAdapter = new CallPagerAdapter();
        ViewPager viewPager = findViewById(R.id.activity_ongoing_call_pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.activity_ongoing_call_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs stay hidden while there is only the call page, until showConference adds the second
        // one.
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the id. The fragments themselves are restored by the fragment manager.
        outState.putInt("EXTRA_CALL_ID", callId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These registrations are paired with the unregistrations in onPause. Events and call
        // states that arrive while paused are not delivered to this screen.
        EventBus.getDefault().register(this);
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.registerCallStateListener(this);
        }
        // The flag is static, so any screen can set it. It is cleared here so that the rebuild
        // happens once per return.
        if (forceTabsRefresh) {
            forceTabsRefresh = false;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.unregisterCallStateListener(this);
        }
    }

    /** Adds the participants tab for the conference the call joined, once. */
    public void showConference(String number) {
        // Repeat calls for the same conference keep the existing tab. A different number replaces
        // the fragment.
        if (conferenceFragment != null && TextUtils.equals(number, conferenceNumber)) return;
        conferenceNumber = number;
        // The fragment gets this screen's callId, so it can refer to the live call.
        conferenceFragment = ConferenceFragment.newInstance(number, callId);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setVisibility(View.VISIBLE);
    }

    public void updateParticipantsTab(int count) {
        // The count is stored first, because notifying makes the tab layout ask getPageTitle
        // again.
        participantCount = count;
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCallInfo(CallInfo callInfo) {
        // Each fragment is told only while it is added, since state can arrive before it is
        // attached or after it has been removed.
        if (callFragment.isAdded()) callFragment.onCallStateChanged(callInfo);
        if (conferenceFragment != null && conferenceFragment.isAdded()) conferenceFragment.onCallStateChanged(callInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallUpdatedEvent event) {
        if (callFragment.isAdded()) callFragment.onCallUpdated(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallRecordingStateUpdatedEvent event) {
        // callFragment must implement CallRecordingListener, or this cast throws.
        if (callFragment.isAdded()) ((CallRecordingListener) callFragment).onRecordingStateUpdated(event);
    }

    /** The server's answer to a recording request; only a failure is shown. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallRecordingResponse response) {
        // A successful response is ignored, because the state change arrives as a separate
        // CallRecordingStateUpdatedEvent.
        if (!response.isSuccessful() && callFragment.isAdded()) {
            ((CallRecordingListener) callFragment).onRecordingError(response.getErrorMessage(), response.getErrorCode());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangeEvent event) {
        if (callFragment.isAdded()) callFragment.onIpChange(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkStateEvent event) {
        if (callFragment.isAdded()) callFragment.onNetworkStateChanged(event);
    }

    /** A number invited into the call that the server could not add (PwService names it and the reason). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ErrorAddingIntoCall event) {
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
    }

    /** The service posts the phone's call state as a string when a GSM call goes off hook. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String phoneCallState) {
        // This subscribes to every String posted on the bus. Only the exact text
        // "CALL_STATE_OFFHOOK" is acted on.
        if ("CALL_STATE_OFFHOOK".equals(phoneCallState) && callFragment.isAdded()) {
            callFragment.onPhoneCallStateChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Other calls, held or ringing, are reached through the active-calls list.
        menu.add(Menu.NONE, R.id.activity_ongoing_call_active_calls, Menu.NONE, R.string.active_calls);
        // The item is added in code, so onPrepareOptionsMenu can always find it by id.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stays 0 when the service is missing or getCalls throws, and 0 hides the item.
        int calls = 0;
        try {
            if (App.getInstance().pwService != null) calls = App.getInstance().pwService.getCalls().size();
        } catch (PjSipException e) {
            Logger.warn(TAG, "getCalls: " + e.getMessage());
        }
        // The item is shown only with two or more calls. With just this one call there is nothing
        // to switch to.
        menu.findItem(R.id.activity_ongoing_call_active_calls).setVisible(calls > 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activity_ongoing_call_active_calls) {
            new ActiveCallsFragment().show(getSupportFragmentManager(), ActiveCallsFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Derives its pages from the activity's fields on every call instead of holding its own list.
     */
    private class CallPagerAdapter extends FragmentPagerAdapter {
        CallPagerAdapter() {
            super(getSupportFragmentManager());
        }

        private List<Fragment> pages() {
            List<Fragment> pages = new ArrayList<>();
            pages.add(callFragment);
            if (conferenceFragment != null) pages.add(conferenceFragment);
            return pages;
        }

        @Override
        public Fragment getItem(int position) {
            return pages().get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation FragmentPagerAdapter reuses the fragment it finds by tag and never
            // calls getItem. The restored call page is therefore adopted here, so that events
            // reach the fragment actually on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0 && fragment instanceof OngoingCallFragment) callFragment = (OngoingCallFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return pages().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position other than 0 is the participants tab, titled with the last count
            // passed to updateParticipantsTab.
            return position == 0 ? getString(R.string.call) : getString(R.string.participants_, participantCount);
        }
    }
}
