/*
 * Binds a LicenceObservable to the licence detail layout, writing its name, type, link and licence
 * text into four TextViews. setLicence registers the licence as observed field 0, and each
 * property change reported through onFieldChange sets one bit in dirtyFlags. requestRebind later
 * runs executeBindings, which snapshots and clears the bits and refreshes only the views whose
 * masks they hit; bits 0x1 and 0x20 refresh all four.
 */
package com.zenvavan.glocomgo.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.zenvavan.glocomgo.ui.settings.licences.LicenceObservable;
import com.telcoswitch.callswitchcommunicator6.R;

public class LicenceDetailBinding extends LicenceDetailBase  {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Slots 0 to 4 hold the root and the four TextViews found by their binding tags, which the
     * constructor clears; this table adds six views found by id at slots 5 to 10, eleven slots in
     * all.
     */
    private static final SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.licenceDetailFragmentNameConstraintLayout, 5);
        viewsWithIds.put(R.id.textView6, 6);
        viewsWithIds.put(R.id.licenceDetailFragmentTypeConstraintLayout, 7);
        viewsWithIds.put(R.id.textView1, 8);
        viewsWithIds.put(R.id.licenceDetailFragmentLinkConstraintLayout, 9);
        viewsWithIds.put(R.id.textView2, 10);
    }
    private final ConstraintLayout rootLayout;

    /**
     * Starts with every bit set so nothing reads as clean before the first bind; invalidateAll in
     * the constructor then narrows it to 0x20.
     */
    private  long dirtyFlags = 0xffffffffffffffffL;
    public LicenceDetailBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, includes, viewsWithIds));
    }
    private LicenceDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 covers the single observed LicenceObservable.
        super(bindingComponent, root, 1
            , (TextView) bindings[3]
            , (TextView) bindings[1]
            , (TextView) bindings[4]
            , (TextView) bindings[2]
            , (ConstraintLayout) bindings[9]
            , (ConstraintLayout) bindings[5]
            , (ConstraintLayout) bindings[7]
            , (TextView) bindings[8]
            , (TextView) bindings[10]
            , (TextView) bindings[6]
            );
        this.nameView.setTag(null);
        this.typeView.setTag(null);
        this.linkView.setTag(null);
        this.detailView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Only local field 0, the registered licence, is handled; a true result makes the framework
     * schedule a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLicence((LicenceObservable) object, fieldId);
        }
        return false;
    }
    // Each observed licence property sets its own dirty flag
    private boolean onChangeLicence(LicenceObservable Licence, int fieldId) {
        // fieldId 0 sets 0x1, which every view mask includes; each other id sets a bit only one
        // mask covers, for example fieldId 2 sets 0x8, matched only by the name mask 0x29.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 4) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLicence(LicenceObservable Licence) {
        // updateRegistration swaps the object observed at local field 0, so property changes of
        // the new licence, not the old one, reach onFieldChange; setting 0x1 then makes all four
        // views refresh.
        updateRegistration(0, Licence);
        this.mLicence = Licence;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing under the lock means a change arriving while views are being set
        // marks a fresh bit for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String licenceName = null;
        String licenceType = null;
        String licenceLink = null;
        String licenceDetails = null;
        LicenceObservable licence = this.mLicence;

        // 0x3f is the union of all six bits, and each mask joins its property bit with 0x1 and
        // 0x20; after fieldId 4 only 0x4 is set, so only the 0x25 test passes and only the licence
        // text is reread. A null licence leaves the strings null, clearing each refreshed view.
        if ((dirtyFlags & 0x3fL) != 0) {


            if (((dirtyFlags & 0x29L) != 0)) {
                    if (licence != null) {
                        licenceName = licence.getName();
                    }
            }
            if (((dirtyFlags & 0x31L) != 0)) {
                    if (licence != null) {
                        licenceLink = licence.getLink();
                    }
            }
            if (((dirtyFlags & 0x23L) != 0)) {
                    if (licence != null) {
                        licenceType = licence.getType();
                    }
            }
            if (((dirtyFlags & 0x25L) != 0)) {
                    if (licence != null) {
                        licenceDetails = licence.getLicenceText();
                    }
            }
        }
        if ((dirtyFlags & 0x29L) != 0) {
            TextViewBindingAdapter.setText(this.nameView, licenceName);
        }
        if ((dirtyFlags & 0x23L) != 0) {
            TextViewBindingAdapter.setText(this.typeView, licenceType);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            TextViewBindingAdapter.setText(this.linkView, licenceLink);
        }
        if ((dirtyFlags & 0x25L) != 0) {
            TextViewBindingAdapter.setText(this.detailView, licenceDetails);
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigning rather than OR-ing is enough because every view mask contains 0x20.
            dirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 5 is the licence variable, the id setLicence notifies.
        if (variableId == 5) {
            setLicence((LicenceObservable) variable);
            return true;
        }
        return false;
    }
}
