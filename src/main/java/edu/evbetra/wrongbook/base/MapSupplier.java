/*
 * Contract for objects that hand out a raw, untyped Map through getParams.
 */
package edu.evbetra.wrongbook.base;

import java.util.Map;

public interface MapSupplier {

    Map getParams();

    default Map<String, String> toParams() {
        return getParams();
    }
}
