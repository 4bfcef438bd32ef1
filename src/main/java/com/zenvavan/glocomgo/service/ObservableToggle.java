/*
 * Observable boolean that notifies observers each time setFlag is called, whether or not the value
 * changes.
 */
package com.zenvavan.glocomgo.service;

import java.util.Observable;

public final class ObservableToggle extends Observable {

    private boolean flag;

    public final boolean getFlag() {
        return flag;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
        setChanged();
        notifyObservers();
    }
}
