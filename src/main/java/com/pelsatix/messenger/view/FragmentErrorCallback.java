/*
 * Delivers an async failure to handleError only while the wrapped fragment is resumed. A failure
 * that arrives while the fragment is paused, stopped or detached is dropped, not queued.
 */
package com.pelsatix.messenger.view;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.util.ArgumentValidator;

/**
 * A failure callback that handles an error with its fragment
 * resumed state.
 */
public abstract class FragmentErrorCallback implements FailureListener  {
    private final Fragment fragment;

    public FragmentErrorCallback(	Fragment fragment) {
        ArgumentValidator.checkNotNull(fragment, "fragment");
        this.fragment = fragment;
    }

    /**
     * Final so no subclass can skip the resumed check; subclasses put their handling in
     * handleError instead.
     */
    @Override
    public final void onFailure(Throwable e)   {
        if (fragment.isResumed()) {
            handleError(e);
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    protected abstract void handleError(Throwable error);
}
