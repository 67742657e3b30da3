/*
 * Single-method callback that delivers one result of type T to its caller.
 */
package edu.evbetra.wrongbook.callback;

public interface Callback<T> {
    void onResult(T t);
}
