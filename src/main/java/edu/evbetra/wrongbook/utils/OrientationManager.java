/*
 * Follows how the device is held through the orientation sensor, and tells its listener each time
 * the device turns between portrait (upright or upside down) and landscape.
 */
package edu.evbetra.wrongbook.utils;

import android.content.Context;
import android.view.OrientationEventListener;

import edu.evbetra.wrongbook.callback.Callback;

public class OrientationManager {

    /**
     * One shared instance; getInstance does not use its context, only start does.
     */
    private static OrientationManager instance;

    private OrientationEventListener eventListener;
    private Callback<Boolean> listener;
    /**
     * Starts as portrait, so the listener's first call comes only when the device is first seen in
     * landscape.
     */
    private boolean portrait = true;

    public static synchronized OrientationManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    public void setListener(Callback<Boolean> listener) {
        this.listener = listener;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void start(Context context) {
        // Stopping first keeps repeated start calls from leaving an older sensor listener enabled.
        stop();
        eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Degrees map as 30 → portrait, 90 → landscape, 180 → portrait (upside down), 270
                // → landscape; at the bounds 45 and 225 count as landscape, 135 and 315 as
                // portrait.
                boolean nowPortrait = orientation < 45 || orientation >= 315 || (orientation >= 135 && orientation < 225);
                // Only a change is reported, not every sensor reading.
                if (nowPortrait != portrait) {
                    portrait = nowPortrait;
                    if (listener != null) {
                        listener.onResult(portrait);
                    }
                }
            }
        };
        eventListener.enable();
    }

    /**
     * Does nothing when not started; start may be called again afterwards.
     */
    public void stop() {
        if (eventListener != null) {
            eventListener.disable();
            eventListener = null;
        }
    }
}
