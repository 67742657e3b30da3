/*
 * Lets the student pick a time filter from a single-choice list, with the current one checked.
 * A pick hands a new TimeFilterState to the listener and closes the dialog.
 */
package edu.evbetra.wrongbook.widget.timefilter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import edu.evbetra.wrongbook.R;

public class TimeFilterDialog extends DialogFragment {

    public interface OnFilterSelectedListener {
        void onFilterSelected(TimeFilterState timeFilter);
    }

    /**
     * onCreateDialog uses context, timeFilter and listener without null checks, so all three
     * setters must be called before the dialog is shown. Each setter returns this so the calls can
     * be chained.
     */
    private Context context;
    private OnFilterSelectedListener listener;
    private TimeFilterState timeFilter;

    public TimeFilterDialog setContext(Context context) {
        this.context = context;
        return this;
    }

    public TimeFilterDialog setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public TimeFilterDialog setTimeFilter(TimeFilterState timeFilter) {
        this.timeFilter = timeFilter;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The labels follow the order of TimeFilterState.LABELS, so list position i stands for
        // type i + 1.
        String[] labels = new String[TimeFilterState.LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = context.getString(TimeFilterState.LABELS[i]);
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.time_filter_title)
                .setSingleChoiceItems(labels, timeFilter.getType() - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh state is built instead of changing the one passed in; tapping
                        // the second row (which = 1) gives type 2.
                        TimeFilterState state = new TimeFilterState();
                        state.setType(which + 1);
                        listener.onFilterSelected(state);
                        // Closing after the listener call means one tap both applies the filter
                        // and dismisses the list.
                        dismiss();
                    }
                })
                .create();
    }
}
