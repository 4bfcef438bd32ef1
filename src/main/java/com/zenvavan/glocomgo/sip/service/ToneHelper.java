/*
 * Plays one ToneGenerator tone for a set time and then frees the generator. playTone creates the
 * generator, starts the tone, and posts a main-looper task that stops and releases it after the
 * same number of milliseconds. The generator field also serves as a busy flag.
 */
package com.zenvavan.glocomgo.sip.service;

import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public final class ToneHelper {
    private ToneGenerator generator;
    private final int toneType;
    private final int volume;

    /**
     * The first argument is passed to ToneGenerator as its stream type.
     */
    public ToneHelper(int toneType, int volume) {
        super();
        this.toneType = toneType;
        this.volume = volume;
    }

    /**
     * Returns without playing while an earlier tone from this instance is still waiting to be
     * released. Cleanup goes to the main looper, so callers on threads without a Looper, such as
     * InCallTonePlayer, can use it. Exceptions are printed and swallowed.
     */
    public final void playTone(final int tone, final int toneLengthMillis) {
        try {
            if (this.generator != null) {
                return;
            }
            this.generator = new ToneGenerator(this.toneType, this.volume);
            if (this.generator != null) {
                this.generator.startTone(tone, toneLengthMillis);
            }
            // Stop and release the generator once the tone has finished
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ToneGenerator current = ToneHelper.this.generator;
                    if (current != null) {
                        current.stopTone();
                    }

                    current = ToneHelper.this.generator;
                    if (current != null) {
                        current.release();
                    }

                    // Clearing the field lets the same helper play again.
                    ToneHelper.this.generator = null;
                }
            }, (long) toneLengthMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
