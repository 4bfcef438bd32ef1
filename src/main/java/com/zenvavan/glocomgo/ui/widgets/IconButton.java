package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button made of an icon on a round background and a label under it (extension info,
 * voicemail and call screens). The layout gives the icon as android:src and the label as
 * android:text; selecting the button selects both.
 */
public class IconButton extends LinearLayout {

    private final ImageView iconView;
    private final TextView labelView;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        iconView = new ImageView(context);
        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(labelView);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        iconView.setImageDrawable(a.getDrawable(0));
        labelView.setText(a.getText(1));
        a.recycle();
    }

    public void setIconBackground(int resId) {
        iconView.setBackgroundResource(resId);
    }

    public void setIconResId(int resId) {
        iconView.setImageResource(resId);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }
}
