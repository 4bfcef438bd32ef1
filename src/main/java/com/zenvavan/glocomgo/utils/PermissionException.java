package com.zenvavan.glocomgo.utils;

/**
 * Carries no message or cause; only the type itself signals the failure.
 */
public final class PermissionException extends Exception {
    public PermissionException() {
    }
}
