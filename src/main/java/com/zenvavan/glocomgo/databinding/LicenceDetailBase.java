/*
 * Abstract binding for the licence detail screen, exposing TextViews for name, type, link and
 * detail text and keeping the bound LicenceObservable in mLicence; LicenceDetailBinding supplies
 * the views and implements setLicence.
 */
package com.zenvavan.glocomgo.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.zenvavan.glocomgo.ui.settings.licences.LicenceObservable;

public abstract class LicenceDetailBase extends ViewDataBinding {
    public final TextView nameView;
    public final TextView detailView;
    public final TextView linkView;
    public final TextView typeView;

    protected LicenceObservable mLicence;

    /**
     * Views arrive in the order name, type, link, detail, unlike the field declarations, which is
     * why LicenceDetailBinding passes binding slots 3, 1, 4 and 2 in that sequence.
     */
    protected LicenceDetailBase(Object _bindingComponent, View _root, int _localFieldCount,
                                TextView nameView, TextView typeView, TextView linkView,
                                TextView detailView, ConstraintLayout licenceDetailFragmentLinkConstraintLayout,
                                ConstraintLayout licenceDetailFragmentNameConstraintLayout,
                                ConstraintLayout licenceDetailFragmentTypeConstraintLayout,
                                TextView textView1, TextView textView2, TextView textView6) {
        super(_bindingComponent, _root, _localFieldCount);
        this.nameView = nameView;
        this.typeView = typeView;
        this.linkView = linkView;
        this.detailView = detailView;
    }

    public abstract void setLicence(LicenceObservable licence);
}
