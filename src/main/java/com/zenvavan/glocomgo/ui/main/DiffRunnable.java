/*
 * Computes a list diff off the main thread, then posts the result to the main-thread executor so
 * the adapter applies it and takes over the new list there.
 */
package com.zenvavan.glocomgo.ui.main;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvavan.glocomgo.App;

import java.util.List;

class DiffRunnable implements Runnable
{
    final ExtensionAdapter adapter;

    @NonNull
    final List oldList;
    @NonNull
    final List newList;

    DiffRunnable(ExtensionAdapter adapter, @NonNull List oldList, @NonNull List newList)
    {
        this.adapter = adapter;
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public void run()
    {
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ExtensionAdapter.DiffCallback(oldList, newList));
        // The result goes to DispatchRunnable, which reads the adapter and new list back from this
        // runnable's fields.
        App.getInstance().getAppExecutors().getMainThreadExecutor().execute(new DispatchRunnable(this, result));
    }
}
