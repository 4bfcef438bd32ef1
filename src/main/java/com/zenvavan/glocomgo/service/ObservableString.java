/*
 * Observable text value whose setter notifies observers on every call.
 */
package com.zenvavan.glocomgo.service;

import java.util.Observable;

public class ObservableString extends Observable {
    String mText;

    public String getText() {
        return mText;
    }

    /**
     * Returns false whenever the stored text is null, even when text is also null.
     */
    public boolean matchesText(String text) {
        return mText != null && mText.equals(text);
    }

    public void setText(String text) {
        mText = text;
        setChanged();
        notifyObservers();
    }
}
