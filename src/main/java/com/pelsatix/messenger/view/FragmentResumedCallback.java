/*
 * Runs onResumed when an async operation completes, but only if the wrapped fragment is resumed at
 * that moment. A completion that arrives while it is not resumed is discarded.
 */
package com.pelsatix.messenger.view;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.util.ArgumentValidator;

/**
 * A completion callback that executes an action with its fragment
 * resumed state.
 */
public abstract class FragmentResumedCallback implements CompletionListener {
    private final Fragment fragment;

    public FragmentResumedCallback( 	Fragment fragment) {
        ArgumentValidator.checkNotNull(fragment, "fragment");
        this.fragment = fragment;
    }

    /**
     * Final so every subclass keeps the resumed check; the actual work belongs in onResumed.
     */
    @Override
    public final void onComplete() {
        if (fragment.isResumed()) {
            onResumed();
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    protected abstract void onResumed();
}
