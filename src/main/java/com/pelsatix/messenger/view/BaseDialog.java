/*
 * Base for dialogs that wraps a single MaterialDialog created for the given activity. Subclasses
 * configure and show it through getDialog. The helpers reach the application object and its
 * component through the activity.
 */
package com.pelsatix.messenger.view;

import android.app.Activity;
import android.view.LayoutInflater;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.App;
import com.pelsatix.messenger.service.ServiceLocatorAware;
import com.pelsatix.messenger.util.ArgumentValidator;

public class BaseDialog {

    private final Activity activity;

    private final MaterialDialog dialog;

    public BaseDialog(Activity activity) {
        ArgumentValidator.checkNotNull(activity, "activity");

        this.activity = activity;
        // One dialog is built per instance, so every configuration call in a subclass works on
        // this same object.
        dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
    }

    /**
     * Service lookup goes through the application component returned by getServices.
     */
    protected final <T extends ServiceLocatorAware> T getService(Class<T> type) {
        return getServices().getService(type);
    }

    protected final Activity getActivity() {
        return activity;
    }

    protected final App getApp() {
        // The cast requires the application context to be an App; any other context class fails
        // here.
        return (App) activity.getApplicationContext();
    }

    protected final LayoutInflater getLayoutInflater() {
        return activity.getLayoutInflater();
    }

    protected MaterialDialog getDialog() {
        return dialog;
    }

    protected final TalkHost getServices() {
        return getApp().getComponent();
    }

    public void dismiss2() {
        getDialog().dismiss();
    }
}
