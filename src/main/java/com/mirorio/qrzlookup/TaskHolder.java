/*
 * Receives the finished or cancelled lookup task so its results can be read.
 */
package com.mirorio.qrzlookup;

public interface TaskHolder {
    void onLookupResult(QrzLookupTask task);
}
