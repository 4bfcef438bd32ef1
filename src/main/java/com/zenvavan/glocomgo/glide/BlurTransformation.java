/*
 * Blurs a bitmap for Glide with a separable box blur. transform copies the pixels into an int
 * array, and blur averages each channel over a window of radius pixels along the rows into a
 * second array. A second blur pass then averages along the columns back into the first array, and
 * the result is copied into a pooled bitmap of the same size. The disk-cache key, equals and
 * hashCode all depend only on the radius, so Glide treats two instances with the same radius as
 * one transformation.
 */
package com.zenvavan.glocomgo.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Blurs an image (a box blur of the given radius, run across then down), as the SMS screen shows
 * the thumbnail of a picture or video that is not downloaded yet.
 */
public class BlurTransformation extends BitmapTransformation {

    private static final String ID = "com.zenvavan.glocomgo.glide.BlurTransformation";
    private final int radius;

    public BlurTransformation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = toTransform.getWidth(), h = toTransform.getHeight();
        int[] pixels = new int[w * h];
        toTransform.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] pass = new int[w * h];
        // The first pass runs along rows (step 1 between pixels, w between rows), the second along
        // columns (step w between pixels, 1 between columns); swapping the arrays lands the final
        // values back in pixels.
        blur(pixels, pass, w, h, 1, w);
        blur(pass, pixels, h, w, w, 1);
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** Averages each pixel with its neighbours within the radius along one direction. */
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n shrinks there: with radius 2, pixel 0
                // averages pixels 0 to 2 and n = 3. Each channel's average is truncated by integer
                // division.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[line * lineStep + k * step];
                    // p >>> 24 takes alpha unsigned; a signed shift would turn opaque pixels
                    // negative.
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
                }
                out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key is the ID followed by the radius, so radius 5 and radius 8 get separate
        // disk-cache entries; equals and hashCode follow the same rule, as Glide needs.
        messageDigest.update((ID + radius).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius;
    }
}
