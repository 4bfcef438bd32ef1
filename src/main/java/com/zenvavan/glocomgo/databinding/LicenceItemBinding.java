/*
 * Abstract binding for one licence list row with a single name TextView; setLicence
 * implementations store the bound LicenceObservable in mLicence, which getLicence returns.
 */
package com.zenvavan.glocomgo.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.zenvavan.glocomgo.ui.settings.licences.LicenceObservable;

public abstract class LicenceItemBinding extends ViewDataBinding {
    public final TextView nameView;

    protected LicenceObservable mLicence;

    protected LicenceItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView nameView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nameView = nameView;
    }

    public abstract void setLicence(LicenceObservable licence);

    public LicenceObservable getLicence() {
        return mLicence;
    }
}
