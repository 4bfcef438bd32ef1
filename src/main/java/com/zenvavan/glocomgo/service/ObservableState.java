package com.zenvavan.glocomgo.service;

import java.util.Observable;

public class ObservableState extends Observable {
    private boolean flag;

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
        setChanged();
        notifyObservers();
    }
}
