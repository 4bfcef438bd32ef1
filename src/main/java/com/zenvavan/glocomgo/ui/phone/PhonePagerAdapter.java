/*
 * Serves a fixed list of PhoneFragment pages to a ViewPager, indexing the list by position for the
 * count, each page and each tab title.
 */
package com.zenvavan.glocomgo.ui.phone;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class PhonePagerAdapter extends FragmentPagerAdapter {

    List<PhoneFragment> fragments;

    public PhonePagerAdapter(FragmentManager fm, List<PhoneFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the caller's own instances; FragmentPagerAdapter asks for a page only when the
        // fragment manager does not already hold it.
        return fragments.get(position);
    }


    @Override
    public String getPageTitle(int position) {
        return fragments.get(position).getTitle();
    }
}
