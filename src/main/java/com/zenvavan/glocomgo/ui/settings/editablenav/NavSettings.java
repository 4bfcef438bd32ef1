package com.zenvavan.glocomgo.ui.settings.editablenav;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation settings are stored by splitting the items between
 * bottom menu items and side menu items.
 */
public class NavSettings {

    /**
     * The getters return the live lists, so callers that clear or add to them change these
     * settings directly. The setters replace the lists by reference.
     */
    private List<NavItem> bottomItems = new ArrayList<>();
    private List<NavItem> sideItems = new ArrayList<>();

    public List<NavItem> getSideItems() {
        return this.sideItems;
    }

    public List<NavItem> getBottomItems() {
        return this.bottomItems;
    }

    public void setSideItems(List<NavItem> sideItems) {
        this.sideItems = sideItems;
    }

    public void setBottomItems(List<NavItem> bottomItems) {
        this.bottomItems = bottomItems;
    }
}
