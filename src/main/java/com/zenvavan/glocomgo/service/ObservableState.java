/*
 * Observable pair of a flag and a loading state; each setter marks the object changed and notifies
 * observers, even if the value is the same.
 */
package com.zenvavan.glocomgo.service;

import java.util.Observable;

public class ObservableState extends Observable {
    private boolean flag;
    /**
     * Starts true, and a later setLoading(true) makes isLoaded report false again.
     */
    private boolean loading = true;

    public boolean getFlag() {
        return flag;
    }

    /** False until loading was set to false. */
    public boolean isLoaded() {
        return !loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        setChanged();
        notifyObservers();
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
        setChanged();
        notifyObservers();
    }
}
