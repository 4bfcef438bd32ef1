package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

/**
 * Serves a fixed list of page fragments with titles for the first three positions.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private Context context;

    public MainPagerAdapter(Context contextParam, FragmentManager fm, List<Fragment> dataParam) {
        super(fm);
        // The order of the list must match the titles in getPageTitle(): directory, contacts, favorites.
        fragments = dataParam;
        context = contextParam;
    }

    List<Fragment> fragments;

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /** Keeps the page that the manager shows in the list, also one it restored from before. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public String getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.directory);
            case 1:
                return context.getString(R.string.contacts);
            case 2:
                return context.getString(R.string.favorites);
        }

        // Positions past 2 get an empty title.
        return "";
    }
}
