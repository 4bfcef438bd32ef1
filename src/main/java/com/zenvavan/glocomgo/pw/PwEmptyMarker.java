/*
 * Declares a class with no fields or methods of its own.
 */
package com.zenvavan.glocomgo.pw;

public class PwEmptyMarker {
}
