/*
 * Callbacks a lookup task uses to report status text and completion.
 */
package com.mirorio.qrzlookup;

public interface TaskListener {
    void onTaskFinished();

    void onTaskProgress(String message);
}
