/*
 * Declares a final checked exception that adds no state or behavior to Exception.
 */
package com.zenvavan.glocomgo.utils;

public final class AppException extends Exception {}
