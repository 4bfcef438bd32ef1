/*
 * Abstract binding that exposes a layout's app bar and toolbar as public final fields; a subclass
 * such as ModuleActivityBinding maps these views from its layout and hands them to this
 * constructor.
 */
package com.zenvavan.glocomgo.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarBinding extends ViewDataBinding {
    public final AppBarLayout appBar;
    public final Toolbar toolbar;
    protected AppBarBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Toolbar toolbar, AppBarLayout appBar, FrameLayout notifWrapper) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.toolbar = toolbar;
    }
}
