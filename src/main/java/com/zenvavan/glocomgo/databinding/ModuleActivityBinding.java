/*
 * Binds a layout whose root is an AppBarLayout holding a toolbar and a notification wrapper
 * FrameLayout. Local field count 0 means nothing is observed, so onFieldChange reports no change
 * and setVariable accepts no id. The only state is dirtyFlags: invalidateAll sets 0x1 and
 * schedules a rebind, hasPendingBindings reports true until then, and executeBindings just clears
 * the flags since there are no expressions to evaluate.
 */
package com.zenvavan.glocomgo.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.telcoswitch.callswitchcommunicator6.R;

public class ModuleActivityBinding extends AppBarBinding  {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new SparseIntArray();
        // The root is slot 0; the toolbar and wrapper are found by id at slots 1 and 2 of the
        // three given to mapBindings.
        viewsWithIds.put(R.id.activity_module_toolbar, 1);
        viewsWithIds.put(R.id.notif_wrapper, 2);
    }

    private  long dirtyFlags = 0xffffffffffffffffL;
    public ModuleActivityBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }
    private ModuleActivityBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Toolbar) bindings[1]
            , (AppBarLayout) bindings[0]
            , (FrameLayout) bindings[2]
            );
        this.appBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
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
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }
}
