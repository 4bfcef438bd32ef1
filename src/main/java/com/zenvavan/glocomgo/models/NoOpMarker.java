/*
 * Empty class with no fields; only its type carries information.
 */
package com.zenvavan.glocomgo.models;

public class NoOpMarker {

    public NoOpMarker() {}
}
