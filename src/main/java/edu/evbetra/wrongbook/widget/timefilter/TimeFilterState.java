/*
 * The notebook's time filter: type 1 is all time, 2 the last 7 days, 3 the last 30 days and 4 the
 * last 90 days. Times are milliseconds, like the local time column; the range ends now.
 */
package edu.evbetra.wrongbook.widget.timefilter;

import android.content.Context;

import edu.evbetra.wrongbook.R;

public class TimeFilterState {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Days back per type, type 1 first; 0 means no lower bound. */
    private static final int[] DAYS = {0, 7, 30, 90};
    static final int[] LABELS = {R.string.time_filter_all, R.string.time_filter_week,
            R.string.time_filter_month, R.string.time_filter_quarter};

    private int type = 1;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        int days = DAYS[type - 1];
        return days == 0 ? 0 : System.currentTimeMillis() - days * DAY;
    }

    public long getEndTime() {
        return System.currentTimeMillis();
    }

    public String getLabel(Context context) {
        return context.getString(LABELS[type - 1]);
    }
}
