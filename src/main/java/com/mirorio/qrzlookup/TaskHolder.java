package com.mirorio.qrzlookup;

/**
 * Told when a task ends or is cancelled, so it can drop it.
 */
public abstract interface TaskHolder {
    public abstract void onLookupResult(QrzLookupTask task);
}
