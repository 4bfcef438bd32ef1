package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Android-Image-Cropper's crop screen: crops the source image to the requested
 * aspect ratio around its centre, writes it as a JPEG to the output uri and returns RESULT_OK
 * (RESULT_CANCELED when the image can't be read or written).
 */
public class CropImageActivity extends Activity {

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library lets the user place the crop window; this stub crops at once, with no UI.
        Uri source = getIntent().getParcelableExtra(EXTRA_SOURCE);
        Uri output = getIntent().getParcelableExtra(EXTRA_OUTPUT);
        int x = getIntent().getIntExtra(EXTRA_ASPECT_X, 1);
        int y = getIntent().getIntExtra(EXTRA_ASPECT_Y, 1);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (getIntent().getBooleanExtra(EXTRA_FIX_ASPECT_RATIO, false)) {
                width = Math.min(width, height * x / y);
                height = width * y / x;
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                    (bitmap.getHeight() - height) / 2, width, height);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The library also sends back a result intent; here only the code is set.
            setResult(RESULT_OK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
