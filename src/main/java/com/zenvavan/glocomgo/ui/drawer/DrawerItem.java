/*
 * Plain holder for one drawer entry: its id, label and icon resource, plus the notification count
 * and warning flag that DrawerAdapter reads to decorate the row.
 */
package com.zenvavan.glocomgo.ui.drawer;

import android.graphics.drawable.Drawable;

/**
 * Most simple imlemetation of Drawer Item
 *
 */
public class DrawerItem {
    int id = -1;
    String name = "";
    /**
     * A value of -1 makes DrawerAdapter hide the icon.
     */
    int iconResourceId;
    /**
     * Zero hides the badge in DrawerAdapter.
     */
    int notifCount;
    /**
     * Read directly by DrawerAdapter; when non-null it is shown instead of iconResourceId.
     */
    Drawable icon;
    boolean warning;

    public DrawerItem(int id, String name, int iconResourceId) {
        this.name = name;
        this.iconResourceId = iconResourceId;
        this.id = id;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNotifCount() {
        return notifCount;
    }

    public void setNotifCount(int notifCount) {
        this.notifCount = notifCount;
    }

    public boolean isWarning() {
        return warning;
    }

    @Override
    public String toString() {
        return "SimpleDrawerItem [id=" + id + ", iconResourceId=" + iconResourceId + ", name=" + name + "]";
    }
}
