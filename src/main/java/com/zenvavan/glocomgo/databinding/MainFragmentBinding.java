/*
 * Binds the main fragment layout: a LinearLayout root that includes the default app bar layout and
 * holds a FragmentContainerView. It has no variables or expressions of its own, so its work is
 * delegation to the included app bar binding: executeBindings runs that binding,
 * hasPendingBindings consults it, and invalidateAll invalidates it before scheduling this
 * binding's own rebind.
 */
package com.zenvavan.glocomgo.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.telcoswitch.callswitchcommunicator6.R;

public class MainFragmentBinding extends FragmentBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewsWithIds;
    static {
        // Three slots: setIncludes records that the root at index 0 includes view_default_app_bar,
        // whose binding lands in slot 1, while fragment_container is mapped to slot 2 by id.
        includes = new ViewDataBinding.IncludedLayouts(3);
        includes.setIncludes(0, new String[] {"view_default_app_bar"}, new int[]
                {1}, new int[] {R.layout.view_default_app_bar});
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.fragment_container, 2);
    }
    private final LinearLayout rootLayout;

    private  long dirtyFlags = 0xffffffffffffffffL;
    public MainFragmentBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }
    private MainFragmentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (AppBarBinding) bindings[1]
                , (FragmentContainerView) bindings[2]
        );
        // Registering the included binding as contained routes its rebind requests through this
        // binding, so both bind in the same pass.
        setContainedBinding(this.defaultAppBar);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeDefaultAppBar((AppBarBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Bit 0x1 marks a change reported for the app bar; bit 0x2 is the one invalidateAll sets.
     */
    private boolean onChangeDefaultAppBar(AppBarBinding DefaultAppBar, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
        // The flags are cleared first, then the included binding applies its own pending changes.
        executeBindingsOn(this.defaultAppBar);
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        if (defaultAppBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x2L;
        }
        defaultAppBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }
}
