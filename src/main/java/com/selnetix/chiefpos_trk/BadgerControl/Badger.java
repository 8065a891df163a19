package com.selnetix.chiefpos_trk.BadgerControl;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * <p> Badger Interface
 * <p> 改變APP Icon badger.
 */


public interface Badger {
    /**
     * Sets badgeCount on the launcher icon of mainCompName and reports failure as
     * ShortcutBadgeException.
     */
    void executeBadge(Context context, ComponentName mainCompName, int badgeCount) throws ShortcutBadgeException;

    List<String> getSupportLaunchers();
}
