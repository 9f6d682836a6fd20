package com.pelsatix.messenger.util;

public final class DisposableManager {

    private static io.reactivex.disposables.a disposables;

    private DisposableManager() {
    }

    /**
     * Adds to the shared container, creating it first if needed.
     */
    public static void add(@io.reactivex.annotations.e_2 final io.reactivex.disposables.b_2 disposable) {
        getDisposables().b(disposable);
    }

    /**
     * Creates the container on first use and returns the same instance after that.
     */
    public static io.reactivex.disposables.a getDisposables() {
        if (disposables == null) {
            disposables = new io.reactivex.disposables.a();
        }
        return disposables;
    }

    public static void clearDisposables() {
        getDisposables().a();
    }
}
