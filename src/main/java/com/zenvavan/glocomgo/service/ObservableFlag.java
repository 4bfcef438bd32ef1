package com.zenvavan.glocomgo.service;

import java.util.Observable;

public final class ObservableFlag extends java.util.Observable {

    private boolean flag;

    public ObservableFlag(boolean flag) {
        this.flag = flag;
    }

    public final boolean getFlag() {
        return flag;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
        setChanged();
        notifyObservers();
    }
}
