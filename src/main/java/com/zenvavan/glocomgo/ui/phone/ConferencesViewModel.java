/*
 * Exposes the router's live dynamic-conference list to the conferences screen; it is read once
 * when the view model is created, and the same LiveData is returned on every call.
 */
package com.zenvavan.glocomgo.ui.phone;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;

import java.util.ArrayList;

public class ConferencesViewModel extends ViewModel {
    private LiveData<ArrayList<Conference>> conferences = App.getInstance().pwEventRouter.getDynamicConferencesLive();

    public LiveData<ArrayList<Conference>> getConferences() {
        return conferences;
    }
}
