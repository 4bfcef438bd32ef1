package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telcoswitch.callswitchcommunicator6.R;

/**
 * A key of the dialpad: its digit (android:text) over an optional icon (android:src), such as
 * the voicemail sign on the 1 key. The icon is view_keypad_button_icon, which the in-call keypad
 * hides.
 */
public class KeypadButton extends LinearLayout {

    public KeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        setFocusable(true);
        TextView digitView = new TextView(context);
        digitView.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView iconView = new ImageView(context);
        iconView.setId(R.id.view_keypad_button_icon);
        addView(digitView);
        addView(iconView);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        iconView.setImageDrawable(a.getDrawable(0));
        digitView.setText(a.getText(1));
        a.recycle();
    }
}
