/*
 * Exposes the repository's licences and remembers which one was picked, by index into that same
 * list.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import android.content.res.AssetManager;

import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;

import java.util.List;

public final class LicencesViewModel extends ViewModel {
    private final LicencesRepository repository;
    private int selectedIndex;

    public LicencesViewModel(AssetManager assetManager, Gson gson) {
        this.repository = new LicencesRepository(assetManager, gson);
    }

    public final List<LicenceModel> getLicences() {
        return this.repository.getLicences();
    }

    public final LicenceModel getSelectedLicence() {
        // The index defaults to 0. An index outside the list, including any index on an empty
        // list, throws IndexOutOfBoundsException.
        return this.repository.getLicences().get(this.selectedIndex);
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
