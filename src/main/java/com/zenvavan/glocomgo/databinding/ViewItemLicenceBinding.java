/*
 * Binds one licence row. setLicence stores a LicenceObservable, observes it as field 0, sets a
 * dirty bit and requests a rebind. executeBindings later consumes the bits and writes the
 * licence's name, or null without a licence, into nameView.
 */
package com.zenvavan.glocomgo.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.zenvavan.glocomgo.ui.settings.licences.LicenceObservable;

/**
 * Binding of view_item_licence: the root (slot 0) and the name text (tag binding_1), which shows
 * the licence's name.
 */
public class ViewItemLicenceBinding extends LicenceItemBinding {

    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces it with 0x2.
     */
    private long dirtyFlags = 0xffffffffffffffffL;

    public ViewItemLicenceBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings collects 2 slots from the view tree: slot 0 is the root, slot 1 the tagged
        // name text.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, null));
    }

    private ViewItemLicenceBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 tells the base class there is one observed field slot, the licence registered at
        // index 0.
        super(bindingComponent, root, 1, (TextView) bindings[1]);
        ((View) bindings[0]).setTag(null);
        this.nameView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setLicence(LicenceObservable licence) {
        updateRegistration(0, licence);
        this.mLicence = licence;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // 5 is the licence variable's id, the same id setVariable accepts.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 5) {
            setLicence((LicenceObservable) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change of the observed licence (whole, or its name, id 2) rebinds the name.
        if (localFieldId == 0 && (fieldId == 0 || fieldId == 2)) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            // Bits are read and cleared in one locked step, so a change marked after this point
            // stays for the next pass. For example, invalidateAll leaves 0x2 and setLicence adds
            // 0x1, giving 0x3; that is nonzero, so the name is written once and the bits return to
            // 0.
            flags = dirtyFlags;
            dirtyFlags = 0;
        }
        if (flags != 0) {
            TextViewBindingAdapter.setText(nameView, mLicence != null ? mLicence.getName() : null);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
