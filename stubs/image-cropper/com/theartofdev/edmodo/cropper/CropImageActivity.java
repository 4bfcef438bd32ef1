// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no registry serves
// here: with no crop frame to drag, it crops the source image to the largest centred rectangle
// of the asked aspect ratio (the whole image when the ratio is not fixed), writes it as JPEG to
// the output URI and returns RESULT_OK, or RESULT_CANCELED when the image can't be read or written.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        int result = RESULT_CANCELED;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null && output != null) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
                    int ax = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
                    int ay = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
                    if (w * ay > h * ax) w = h * ax / ay; else h = w * ay / ax;
                }
                Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
                try (OutputStream out = getContentResolver().openOutputStream(output)) {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                result = RESULT_OK;
            }
        } catch (Exception e) {
            result = RESULT_CANCELED;
        }
        setResult(result);
        finish();
    }
}
