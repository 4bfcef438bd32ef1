package com.zenvavan.glocomgo.ui.main;

/**
 * Lets baseContacts hold different item kinds through a shared name and type code.
 */
public interface BaseContact {
    String getName();

    int getType();
}
