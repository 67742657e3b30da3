/*
 * Observer for ApiService calls. Every answer goes to onSuccess whatever its retcode, because each
 * caller reads the retcode itself (and hides its loading view there on every outcome). Errors are
 * dropped unless onError is overridden.
 */
package edu.evbetra.wrongbook.api;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class ApiSubscriber<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    public void onSuccess(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
