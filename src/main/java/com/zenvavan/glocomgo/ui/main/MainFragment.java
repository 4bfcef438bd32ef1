/*
 * Hosts the main screen: a toolbar set as the activity's action bar, a right-side drawer and a
 * tabbed ViewPager with extensions, contacts and favorites pages. onCreateView inflates the
 * layout, keeps the tab, pager and drawer views and installs the toolbar. onActivityCreated, which
 * runs after it, syncs the host's drawer toggle, hands over the notification area and builds the
 * tabs using those views. refreshFirstTab and toggleRightDrawer are for use once the view exists.
 */
package com.zenvavan.glocomgo.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.contacts.ContactsFragment;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.android.material.tabs.TabLayout;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment
{
    public final static String TAG = MainFragment.class.getSimpleName();

    ViewPager viewPager;
    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    ScrollView rightDrawerView;

    MainPagerAdapter pagerAdapter;

    void setupTabs()
    {
        //List of fragments to be attached to the ViewPager
        List<Fragment> fragments = new ArrayList<>();

        // Page order sets tab order, and refreshFirstTab casts item 0 to ExtensionsFragment, so
        // the extensions page has to stay first.
        fragments.add(new ExtensionsFragment());
        fragments.add(new ContactsFragment());
        fragments.add(new FavoritesFragment());

        // The child fragment manager keeps the pages nested under this fragment.
        pagerAdapter = new MainPagerAdapter(getContext(), getChildFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);
        // With autoRefresh true, the tabs are rebuilt whenever the pager adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);

        // The typeface is applied after setupWithViewPager because the tabs only exist from that
        // point on.
        AppUtils.setTabTypeface(tabLayout, App.getInstance().regularFont);
    }

    public void refreshFirstTab()
    {
        // pagerAdapter stays null until setupTabs runs, so an earlier call does nothing.
        if (pagerAdapter != null) {
            ((ExtensionsFragment)pagerAdapter.getItem(0)).scrollToTop();
        }
    }

    public void toggleRightDrawer()
    {
        // Needs onCreateView to have run; drawerLayout is null before that.
        if (drawerLayout.isDrawerOpen(rightDrawerView)) {
            drawerLayout.closeDrawer(rightDrawerView);
        } else {
            drawerLayout.openDrawer(rightDrawerView);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Logger.log(TAG, "onActivityCreated");

        // Only a BaseDrawerActivity host gets its toggle synced and receives this view's
        // notif_wrapper as its notification area.
        if (getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity)getActivity()).drawerToggle.syncState();
            ((BaseDrawerActivity)getActivity()).setNotificationArea((FrameLayout)getView().findViewById(R.id.notif_wrapper));
        }

        setupTabs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate( R.layout.fragment_activity_main, container, false );

        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.fragment_activity_main_view_pager);

        drawerLayout = view.findViewById(R.id.fragment_main_drawer_layout);
        rightDrawerView = view.findViewById(R.id.activity_glocom_right_drawer_srcrollView);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        // The subtitle is cleared so only the app name shows.
        toolbar.setSubtitle(null);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        return view;
    }
}
