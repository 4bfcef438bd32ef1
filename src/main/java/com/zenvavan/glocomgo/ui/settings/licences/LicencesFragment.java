/*
 * Lists the licences from the LicencesViewModel that is scoped to the activity. Because of that
 * scope, this list and LicenceDetailFragment share one view model and one selection. The adapter
 * reads the licence list from the view model on every bind and count. A tap stores the row's
 * position as the selected index and only then asks the host, which must implement
 * LicencesFragmentCallback, to show the detail.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.databinding.LicenceItemBinding;
import com.zenvavan.glocomgo.databinding.RecyclerBinding;

/**
 * The list of the licences the app ships (assets/licences.json). Tapping one selects it in the
 * shared LicencesViewModel and asks the activity to show its detail.
 */
public class LicencesFragment extends Fragment {

    /** Told when the user picks a licence. */
    public interface LicencesFragmentCallback {
        void onLicenceSelected();
    }

    public static final Factory FACTORY = new Factory();

    public static final class Factory {
        private Factory() {
        }

        public LicencesFragment newInstance() {
            return new LicencesFragment();
        }
    }

    /**
     * Scoped to the activity, not to this fragment. The factory, with the app's assets and its
     * Gson instance, is used only when the activity has no LicencesViewModel yet, and later
     * callers get the existing one.
     */
    static LicencesViewModel viewModel(Fragment fragment) {
        return new ViewModelProvider(fragment.requireActivity(),
                new LicencesViewModelFactory(fragment.requireContext().getAssets(), App.getInstance().gson))
                .get(LicencesViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_licences, container, false);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(new LicencesAdapter(viewModel(this)));
        return binding.getRoot();
    }

    private class LicencesAdapter extends RecyclerView.Adapter<LicenceViewHolder> {
        private final LicencesViewModel viewModel;

        LicencesAdapter(LicencesViewModel viewModel) {
            this.viewModel = viewModel;
        }

        @NonNull
        @Override
        public LicenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LicenceItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.view_item_licence, parent, false);
            return new LicenceViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull final LicenceViewHolder holder, int position) {
            // Each bind gets a fresh observable, so a recycled row never keeps the previous
            // licence.
            LicenceObservable licence = new LicenceObservable();
            licence.setLicence(viewModel.getLicences().get(position));
            holder.binding.setLicence(licence);
            // Applies the binding now, before the row is measured, rather than on the next frame.
            holder.binding.executePendingBindings();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is stored before the callback, so the detail screen reads the
                    // tapped licence. During a layout change the position can be
                    // RecyclerView.NO_POSITION (-1).
                    viewModel.setSelectedIndex(holder.getAdapterPosition());
                    ((LicencesFragmentCallback) requireActivity()).onLicenceSelected();
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null licence list gives an empty list rather than an exception.
            return viewModel.getLicences() == null ? 0 : viewModel.getLicences().size();
        }
    }

    /**
     * Holds the row's binding, so each bind sets data on it without looking views up again.
     */
    private static class LicenceViewHolder extends RecyclerView.ViewHolder {
        final LicenceItemBinding binding;

        LicenceViewHolder(LicenceItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
