/*
 * Base class for the phone pager pages; getTitle gives the tab label unless a page overrides it.
 */
package com.zenvavan.glocomgo.ui.phone;

import androidx.fragment.app.Fragment;

public class PhoneFragment extends Fragment {
    public String getTitle() {
        return "PhoneActivityFragment";
    }
}
