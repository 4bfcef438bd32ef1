/*
 * Lookup table from a WorkManager WorkInfo.State ordinal to a case number: ENQUEUED 1, RUNNING 2,
 * FAILED 3, CANCELLED 4, SUCCEEDED 5. Any other state keeps Java's default 0.
 */
package com.zenvavan.glocomgo.ui.settings.feedbackform;

import androidx.work.WorkInfo;

/**
 * Maps work states to switch indices.
 */
public final class WorkStateSwitchMap {
    /**
     * Sized by the enum's value count, so every state's ordinal is a valid index.
     */
    public static final int[] $SwitchMap$androidx$work$WorkInfo$State = new int[WorkInfo.State.values().length];

    static {
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.ENQUEUED.ordinal()] = 1;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.RUNNING.ordinal()] = 2;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.FAILED.ordinal()] = 3;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.CANCELLED.ordinal()] = 4;
        $SwitchMap$androidx$work$WorkInfo$State[WorkInfo.State.SUCCEEDED.ordinal()] = 5;
    }
}
