package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A thumbnail that keeps the width its layout gives it, at most, and takes the height that the
 * image's aspect ratio asks for once setImageDimensions has told it the image's size.
 */
public class LimitedWidthImageView extends AppCompatImageView {
    private int imageWidth;
    private int imageHeight;

    public LimitedWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDimensions(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (imageWidth > 0 && imageHeight > 0) {
            // A narrower image keeps its own width; a wider one is limited to the layout's width.
            int width = Math.min(getMeasuredWidth(), imageWidth);
            setMeasuredDimension(width, width * imageHeight / imageWidth);
        }
    }
}
