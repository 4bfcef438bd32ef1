/*
 * Runs on the main thread after a diff is computed and passes the new list and diff result to the
 * adapter's dispatchDiffResult.
 */
package com.zenvavan.glocomgo.ui.main;

import androidx.recyclerview.widget.DiffUtil;

class DispatchRunnable implements Runnable
{
        final DiffRunnable diffRunnable;
        final DiffUtil.DiffResult diffResult;

        DispatchRunnable(DiffRunnable diffRunnable, DiffUtil.DiffResult diffResult)
        {
            this.diffRunnable = diffRunnable;
            this.diffResult = diffResult;
        }

        @Override
        public void run()
        {
            // The adapter and list come from the DiffRunnable that computed this diff.
            diffRunnable.adapter.dispatchDiffResult(diffRunnable.newList, diffResult);
        }
    }
