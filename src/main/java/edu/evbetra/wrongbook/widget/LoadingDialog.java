/*
 * Progress dialog for the upload of what was kept offline. The caller sets how many tasks run;
 * each task calls finishTask once, and the dialog closes when the last one has finished.
 */
package edu.evbetra.wrongbook.widget;

import android.app.ProgressDialog;
import android.content.Context;

import edu.evbetra.wrongbook.R;

public class LoadingDialog extends ProgressDialog {
    private int taskCount;
    private int finishedCount;

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.sync_uploading));
        setCancelable(false);
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public void finishTask() {
        finishedCount++;
        if (finishedCount >= taskCount) {
            dismiss();
        }
    }
}
