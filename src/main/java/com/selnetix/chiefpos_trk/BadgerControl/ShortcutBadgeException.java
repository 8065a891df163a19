/*
 * Checked exception for badge updates that fail, carrying a message and optionally the exception
 * that caused it.
 */
package com.selnetix.chiefpos_trk.BadgerControl;

/**
 * <p> ShortcutBadgeException
 * <p> 例外處理.
 */

public class ShortcutBadgeException extends Exception {
    public ShortcutBadgeException(String message) {
        super(message);
    }

    public ShortcutBadgeException(String message, Exception e) {
        super(message, e);
    }
}
