/*
 * Represents a call entry that carries only a title and has no serialized field names.
 */
package com.zenvavan.glocomgo.pw.model;

public class CallHeader extends AbstractCall {
    private String title;

    public String getTitle() {
        return title;
    }
}
