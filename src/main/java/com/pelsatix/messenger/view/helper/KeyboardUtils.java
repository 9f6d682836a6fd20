/*
 * Both show and hide work on the activity's current focus and use the input method manager that
 * SystemServices returns. hideKeyboard(Fragment) resolves the fragment's activity and then takes
 * the Activity path.
 */
package com.pelsatix.messenger.view.helper;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Shows and hides the soft keyboard of an activity's focused view. A null activity (a fragment
 * already detached) is ignored.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {

    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view stands in, because hideSoftInputFromWindow needs
        // only a token of the activity's window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        SystemServices.getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Fragment fragment) {
        hideKeyboard(fragment.getActivity());
    }

    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            SystemServices.getInputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            SystemServices.getInputMethodManager(activity).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }
}
