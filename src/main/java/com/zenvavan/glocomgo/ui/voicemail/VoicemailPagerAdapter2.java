/*
 * Feeds a caller-supplied list of voicemail playback fragments to a view pager: page N shows the
 * list's fragment at index N, and the page count follows the list's current size.
 */
package com.zenvavan.glocomgo.ui.voicemail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class VoicemailPagerAdapter2 extends FragmentPagerAdapter {
    List<VoicemailPlayFragment> fragments;
    
    public VoicemailPagerAdapter2(FragmentManager manager, List<VoicemailPlayFragment> fragments) {
        super(manager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
