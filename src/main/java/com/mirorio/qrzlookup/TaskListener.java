package com.mirorio.qrzlookup;

/**
 * Receives a task's status messages and its single finish notice.
 */
public abstract interface TaskListener {
    public abstract void onTaskFinished();

    public abstract void onTaskProgress(String message);
}
