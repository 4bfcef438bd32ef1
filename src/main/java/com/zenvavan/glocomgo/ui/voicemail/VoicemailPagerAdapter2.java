package com.zenvavan.glocomgo.ui.voicemail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.l_2;
import androidx.fragment.app.p_2;

import java.util.List;

public class VoicemailPagerAdapter2 extends p_2 {
    /**
     * The list is held as passed, so later changes to it change the pages and the count.
     */
    List<VoicemailPlayFragment> fragments;
    
    public VoicemailPagerAdapter2(l_2 manager, List<VoicemailPlayFragment> fragments) {
        super(manager);
        this.fragments = fragments;
    }

    @Override
    public Fragment p(int position) {
        return fragments.get(position);
    }

    @Override
    public int c() {
        return fragments.size();
    }
}
