/*
 * Holds a country's display name, dial code and flag drawable resource id, set in the constructor
 * and read through getters.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

public class Country {
    private int flagResId;
    private String name;
    private String dialCode;

    public Country(String name, String dialCode, int flagResId) {
        this.name = name;
        this.flagResId = flagResId;
        this.dialCode = dialCode;
    }

    public String getDialCode() {
        return dialCode;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public String getName() {
        return name;
    }
}
