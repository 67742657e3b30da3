/*
 * Source-only int annotation that limits a value to NORMAL, REFRESH or LOAD_MORE (0, 1, 2) so lint
 * can flag other ints.
 */
package edu.evbetra.library.model;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({RefreshMode.NORMAL, RefreshMode.REFRESH, RefreshMode.LOAD_MORE})
@Retention(RetentionPolicy.SOURCE)
public @interface RefreshMode {

    int NORMAL = 0;
    int REFRESH = 1;
    int LOAD_MORE = 2;

}
