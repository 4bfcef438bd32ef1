/*
 * Abstract binding whose only exposed view is a RecyclerView field, supplied by a subclass such as
 * RecyclerFragmentBinding from its mapped root.
 */
package com.zenvavan.glocomgo.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;

    protected RecyclerBinding(Object _bindingComponent, View _root, int _localFieldCount,
        RecyclerView recyclerview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerView = recyclerview;
    }
}
