/*
 * Observable holder of a boolean flag and an unauthorized mark; both setters notify observers on
 * every call, even when the value does not change.
 */
package com.zenvavan.glocomgo.service;

import java.util.Observable;

public final class ObservableFlag extends java.util.Observable {

    private boolean flag;
    private boolean unauthorized;

    /**
     * Setting the initial value does not notify anyone; only the setters do.
     */
    public ObservableFlag(boolean flag) {
        this.flag = flag;
    }

    public final boolean getFlag() {
        return flag;
    }

    /** Set when the server refused the chat sync as unauthorized (error 169). */
    public final void setUnauthorized(boolean unauthorized) {
        this.unauthorized = unauthorized;
        setChanged();
        notifyObservers();
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
        setChanged();
        notifyObservers();
    }
}
