/*
 * Builds Snackbars anchored on the activity's fragmentPlaceholder view, or on a given view, and
 * shows them right away. Before showing, the keyboard is hidden. If the activity contains
 * talkFabMenu, the Snackbar view gets a listener that plays float_buttom_up on the menu when the
 * bar is attached and float_buttom_down when it is detached. The create methods return the shown
 * bar so callers keep a handle, while the show methods return nothing.
 */
package com.pelsatix.messenger.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.snackbar.Snackbar;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;

public class SnackbarHelper {

    private SnackbarHelper() {

    }

    /**
     * Builds a long bar with one action button, already shown when it is returned. The activity
     * must contain fragmentPlaceholder, since Snackbar.make needs a non-null view to find a
     * parent.
     */
    public static Snackbar createActionSnackbar(Activity context, int textResource, int actionTextResource, View.OnClickListener actionCallback) {
        RelativeLayout snackbarLayout = context.findViewById(R.id.fragmentPlaceholder);

        return createActionSnackbarOnView(context, snackbarLayout, textResource, actionTextResource, actionCallback);
    }

    /**
     * Uses LENGTH_LONG, while showSnackbarOnPlaceholder and showSnackbarOnView use LENGTH_SHORT.
     */
    public static Snackbar createSnackbar(Activity context, int textResource) {
        View snackbarLayout = context.findViewById(R.id.fragmentPlaceholder);

        return createSnackbarOnView(context, snackbarLayout, textResource);
    }

    /**
     * Shared path for the public show methods: a short bar, then the menu-aware or the plain show
     * step.
     */
    private static void showSnackbarAdjustingFab(Activity context, View barTargetView, int textResource) {
        Snackbar snackbar = createSnackbarForView(barTargetView, textResource);

        // The menu is looked up on every call, so the animation follows whether the current layout
        // holds the menu.
        FloatingActionsMenu fabMenu = context.findViewById(R.id.talkFabMenu);

        if (fabMenu != null) {
            showSnackbarWithMenuAnimation(context, snackbar, fabMenu);
        } else {
            showSnackbarNoMenu(context, snackbar);
        }
    }

    public static void showSnackbarOnPlaceholder(Activity context, int textResource) {
        RelativeLayout snackbarLayout = context.findViewById(R.id.fragmentPlaceholder);
        showSnackbarAdjustingFab(context, snackbarLayout, textResource);
    }

    private static Snackbar createSnackbarOnView(Activity context, View barTargetView, int textResource) {
        Snackbar snackbar = createSnackbarForResource(barTargetView, textResource);

        FloatingActionsMenu fabMenu = context.findViewById(R.id.talkFabMenu);

        if (fabMenu != null) {
            showSnackbarWithMenuAnimation(context, snackbar, fabMenu);
        } else {
            showSnackbarNoMenu(context, snackbar);
        }

        return snackbar;
    }

    public static void showSnackbarOnView(Activity context, View barTargetView, int textResource) {
        showSnackbarAdjustingFab(context, barTargetView, textResource);
    }

    private static Snackbar createActionSnackbarOnView(Activity context, View barTargetView, int textResource,
                                                       int actionTextResource, View.OnClickListener actionCallback) {
        Snackbar snackbar = createActionSnackbarForView(barTargetView, textResource, actionTextResource, actionCallback);

        FloatingActionsMenu fabMenu = context.findViewById(R.id.talkFabMenu);

        if (fabMenu != null) {
            showSnackbarWithMenuAnimation(context, snackbar, fabMenu);
        } else {
            showSnackbarNoMenu(context, snackbar);
        }

        return snackbar;
    }

    private static Snackbar createSnackbarForView(View targetView, int textResource) {
        return Snackbar.make(targetView, textResource, Snackbar.LENGTH_SHORT);
    }

    private static Snackbar createSnackbarForText(View targetView, String text) {
        return Snackbar.make(targetView, text, Snackbar.LENGTH_SHORT);
    }

    /**
     * Same as createSnackbarForView except for the long duration; createSnackbar uses it.
     */
    private static Snackbar createSnackbarForResource(View targetView, int textResource) {
        return Snackbar.make(targetView, textResource, Snackbar.LENGTH_LONG);
    }

    private static Snackbar createActionSnackbarForView(View targetView, int textResource,
                                                        int actionTextResource, View.OnClickListener actionCallback) {
        return Snackbar.make(targetView, textResource, Snackbar.LENGTH_LONG).setAction(actionTextResource, actionCallback);
    }

    /**
     * Any Activity passed here is cast to MainActivity, so callers must pass a MainActivity. A
     * context that is not an Activity skips hiding the keyboard.
     */
    private static void showSnackbarNoMenu(Context context, Snackbar snackbar) {
        if (context instanceof Activity) {
            KeyboardUtils.hideKeyboard((MainActivity) context);
        }

        snackbar.show();
    }

    private static void showSnackbarWithMenuAnimation(Context context, Snackbar snackbar, FloatingActionsMenu fabMenu) {
        if (context instanceof Activity) {
            KeyboardUtils.hideKeyboard((MainActivity) context);
        }

        // The listener is attached to this Snackbar's own view, so each bar brings its own pair of
        // menu animations, played as that view enters and leaves the window.
        snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AnimatorHelper.playAnimator(context, R.animator.float_buttom_up, fabMenu);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                AnimatorHelper.playAnimator(context, R.animator.float_buttom_down, fabMenu);
            }
        });

        snackbar.show();
    }
}
