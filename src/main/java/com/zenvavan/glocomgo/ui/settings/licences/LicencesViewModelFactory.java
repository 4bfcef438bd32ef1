/*
 * Builds LicencesViewModel instances from the asset manager and Gson it was given.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import android.content.res.AssetManager;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

public final class LicencesViewModelFactory implements ViewModelProvider.Factory {
    private final AssetManager assetManager;
    private final Gson gson;

    public LicencesViewModelFactory(AssetManager assetManager, Gson gson) {
        this.assetManager = assetManager;
        this.gson = gson;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is not checked, so any requested class receives a LicencesViewModel through
        // an unchecked cast.
        return (T) new LicencesViewModel(this.assetManager, this.gson);
    }
}
