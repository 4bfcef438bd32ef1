/*
 * Reads the selected licence from the LicencesViewModel that is shared through the activity, wraps
 * it in a LicenceObservable for data binding, and passes its name to the host as the title. The
 * host activity must implement LicenceDetailCallback. A licence must already be selected before
 * this view is created.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.databinding.LicenceDetailBase;

/**
 * The licence selected in the shared LicencesViewModel: name, type, link and text. Its name
 * becomes the activity's title.
 */
public class LicenceDetailFragment extends Fragment {

    /** Told the title to show while the detail is up. */
    public interface LicenceDetailCallback {
        void showLicenceText(String appBarTitle);
    }

    /**
     * The private constructor makes this the only Factory instance.
     */
    public static final Factory FACTORY = new Factory();

    public static final class Factory {
        private Factory() {
        }

        public LicenceDetailFragment newInstance() {
            return new LicenceDetailFragment();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LicenceDetailBase binding = DataBindingUtil.inflate(inflater, R.layout.fragment_licence_detail, container, false);
        // A null selection would throw when its name is read below, so LicencesFragment must set
        // the index before the detail is shown.
        LicenceModel selected = LicencesFragment.viewModel(this).getSelectedLicence();
        LicenceObservable licence = new LicenceObservable();
        licence.setLicence(selected);
        binding.setLicence(licence);
        ((LicenceDetailCallback) requireActivity()).showLicenceText(selected.getName());
        return binding.getRoot();
    }
}
