/*
 * Abstract binding for a screen made of an included default app bar, kept as its own nested
 * AppBarBinding, and a FragmentContainerView; MainFragmentBinding maps both and passes them up
 * here.
 */
package com.zenvavan.glocomgo.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public abstract class FragmentBinding extends ViewDataBinding {
    public final AppBarBinding defaultAppBar;
    public final FragmentContainerView fragmentContainer;
    protected FragmentBinding(Object bindingComponent, View root, int localFieldCount,
                              AppBarBinding defaultAppBar, FragmentContainerView fragmentContainer) {
        super(bindingComponent, root, localFieldCount);
        this.defaultAppBar = defaultAppBar;
        this.fragmentContainer = fragmentContainer;
    }
}
