/*
 * Holds one name, set at construction and read through getName.
 */
package com.zenvavan.glocomgo.models;

public class NameHolder {

    String name;

    public NameHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
