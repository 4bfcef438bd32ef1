/*
 * Relative layout that implements Checkable by keeping its own flag and copying every change into
 * the view's selected state, so selected-state drawables and colors of the item show whether it is
 * checked.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableDrawerItemLayout extends RelativeLayout implements Checkable {

    private boolean checked = false;

    public CheckableDrawerItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(this.checked);
    }

    @Override
    public void toggle() {
        this.checked = !checked;
        setSelected(this.checked);
    }
}
