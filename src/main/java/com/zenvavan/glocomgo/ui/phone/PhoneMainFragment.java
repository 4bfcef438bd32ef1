/*
 * Hosts the phone screen: a toolbar, and a tab strip tied to a ViewPager with a dialer page and a
 * recents page at index 1. onCreateView inflates the views and installs the toolbar,
 * onActivityCreated builds the pager, and the recents tab title shows the profile's missed call
 * count. Opening the recents tab clears that count locally, or, when call history sync is on,
 * posts a MarkMissedCallSeen event. Between onResume and onStop the fragment listens on the
 * EventBus for RenderMissedCallCount and refreshes the title when it arrives.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.NotificationHelper;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.phone.recent.RecentFragment;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.android.material.tabs.TabLayout;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneMainFragment extends Fragment implements SearchView.OnQueryTextListener {

    public static final String TAG = PhoneMainFragment.class.getSimpleName();

    TabLayout tabLayout;
    public ViewPager viewPager;
    PhonePagerAdapter pagerAdapter;

    public PhoneMainFragment() {
        // Required empty public constructor
    }

    /**
     * Checking first avoids the error EventBus raises when a subscriber registers a second time.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Refreshes the recents tab label from the missed call count. Example: with a count of 3, sync
     * off and recents selected, notifications are cancelled, the count is saved as 0 and the label
     * is the plain recents string. With sync on, the count stays, the label ends in " (3)" and
     * MarkMissedCallSeen is posted.
     */
    private void updateRecentsTab() {
        String title = getString(R.string.recents);
        if (App.getInstance().profile.getMissedCallCount() > 0 && !App.getInstance().profile.isCallHistorySyncEnabled() && tabLayout.getSelectedTabPosition() == 1) {
            NotificationHelper.getInstance(getContext()).cancelMissedCallNotifications();
            App.getInstance().profile.setMissedCallCount(0);
            App.getInstance().profile.saveToPreferences();
        }
        int missedCalls = App.getInstance().profile.getMissedCallCount();
        if (missedCalls > 0) {
            title += " (" + missedCalls + ")";
        }
        TabLayout.Tab recents = tabLayout.getTabAt(1);
        if (recents != null) {
            recents.setText(title);
        }
        AppUtils.applyTabColors(tabLayout, App.getInstance().themeColors);
        if (missedCalls > 0 && App.getInstance().profile.isCallHistorySyncEnabled() && tabLayout.getSelectedTabPosition() == 1) {
            EventBus.getDefault().post(new PwEvents.MarkMissedCallSeen());
        }
    }

    /**
     * Always sets EXTRA_SHOW_RECENTS, so instances made here open on the recents tab.
     */
    public static Fragment newInstance() {
        PhoneMainFragment fragment = new PhoneMainFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_SHOW_RECENTS", true);

        fragment.setArguments(args);
        return fragment;
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        // The title is refreshed before subscribing, so counts that changed while the fragment was
        // paused show on return.
        updateRecentsTab();
        registerEventBus();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing here pairs with registering in onResume; the guard lets onResume register
        // again on return.
        unregisterEventBus();
    }

    /**
     * The page order fixes the indexes used elsewhere: 0 is the dialer and 1 is recents.
     */
    void setupPager(boolean recent) {
        List<PhoneFragment> fragments = new ArrayList<>();
        fragments.add(new DialerFragment());
        fragments.add(new RecentFragment());
        pagerAdapter = new PhonePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The true flag makes the tabs follow later changes to the pager's adapter.
        tabLayout.setupWithViewPager(viewPager, true);
        AppUtils.applyTabColors(tabLayout, App.getInstance().themeColors);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Only the recents page triggers clearing; updateRecentsTab then redraws the label
                // with the new count.
                if (i == 1) {
                    Logger.log(TAG, "CLEARING MISSED CALLS NOTIFS");
                    if (!App.getInstance().profile.isCallHistorySyncEnabled()) {
                        NotificationHelper.getInstance(getContext()).cancelMissedCallNotifications();
                        Profile profile = App.getInstance().profile;
                        profile.setMissedCallCount(0);
                        profile.saveToPreferences();
                    } else {
                        EventBus.getDefault().post(new PwEvents.MarkMissedCallSeen());
                    }

                    updateRecentsTab();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Moving to page 1 fires onPageSelected on the listener just added, which clears missed
        // calls as if the user had opened recents.
        if (recent) {
            viewPager.setCurrentItem(1);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a BaseDrawerActivity gets its drawer toggle synced and receives this fragment's
        // notif_wrapper as its notification area.
        if (getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity) getActivity()).drawerToggle.syncState();
            ((BaseDrawerActivity) getActivity()).setNotificationArea((FrameLayout) getView().findViewById(R.id.notif_wrapper));
        }
        // If there are no arguments, the dialer page stays selected.
        boolean showRecents = getArguments() != null && getArguments().getBoolean("EXTRA_SHOW_RECENTS");
        Logger.log(TAG, "showRecents=" + showRecents);
        setupPager(showRecents);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RenderMissedCallCount renderMissedCallCount) {
        updateRecentsTab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_phone_main, container, false);

        tabLayout = v.findViewById(R.id.tab_layout);
        viewPager = v.findViewById(R.id.view_pager);

        // The host activity must be an AppCompatActivity, because the toolbar is installed as its
        // action bar with the home button enabled.
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.phone);
        toolbar.setSubtitle(null);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        return v;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


}
