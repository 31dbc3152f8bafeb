/*
 * Drives one lookup task at a time behind an indeterminate, cancelable progress dialog, and hands
 * the task to the TaskHolder when it finishes or the user cancels it. startTask builds the dialog
 * before it registers itself as the listener. Registering at once reports the task's status, and
 * that first report is what shows the dialog. restoreTask reattaches to a task kept across
 * recreation, and the task then replays its status and, if it is done, its completion. The task
 * field also serves as the running flag and is cleared after each hand-off.
 */
package com.mirorio.qrzlookup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class ProgressTaskController implements DialogInterface.OnCancelListener, TaskListener {
    private ProgressDialog progressDialog;
    private QrzLookupTask task;
    private final TaskHolder taskHolder;
    private Context context;

    public ProgressTaskController(Context context, TaskHolder taskHolder) {
        this.context = context;
        this.taskHolder = taskHolder;
        this.progressDialog = null;
    }

    public void onTaskFinished() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        this.taskHolder.onLookupResult(this.task);
        this.task = null;
    }

    public void startTask(QrzLookupTask task) {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(this);
        this.task = task;
        this.task.setListener(this);
        this.task.execute();
    }

    public void restoreTask(Object instance) {
        if (instance instanceof QrzLookupTask) {
            this.task = (QrzLookupTask)instance;
            this.task.setListener(this);
        }

    }

    public void onTaskProgress(String message) {
        if (this.progressDialog != null) {
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }

            this.progressDialog.setMessage(message);
        }
    }

    public void dismissDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }


    public QrzLookupTask getTask() {
        return this.task;
    }

    public boolean isTaskRunning() {
        return this.task != null;
    }

    public void onCancel(DialogInterface dialog) {
        // The holder gets the cancelled task at once, without waiting for its background work to
        // stop.
        this.task.cancel(true);
        this.taskHolder.onLookupResult(this.task);
        this.task = null;
    }
}
