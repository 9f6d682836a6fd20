/*
 * Keeps one process-wide RxJava CompositeDisposable, created on first use, that collects
 * subscriptions so they can all be disposed together.
 */
package com.pelsatix.messenger.util;

public final class DisposableManager {

    private static io.reactivex.disposables.CompositeDisposable disposables;

    private DisposableManager() {
    }

    public static void add(@io.reactivex.annotations.NonNull final io.reactivex.disposables.Disposable disposable) {
        getDisposables().add(disposable);
    }

    public static io.reactivex.disposables.CompositeDisposable getDisposables() {
        if (disposables == null) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        return disposables;
    }

    /**
     * clear() disposes every added Disposable while leaving the composite usable, so later add
     * calls still work.
     */
    public static void clearDisposables() {
        getDisposables().clear();
    }
}
