/*
 * Shows the phone's model and an identifier passed to the constructor, with an OK button that runs
 * a caller-supplied callback and a cancel button. The callback is passed to the OK button inside
 * showDialog, so setOnConfirmListener must be called first.
 */
package com.pelsatix.messenger.view.login;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.helper.DialogHelper;

import kotlin.jvm.functions.Function1;

public class SmartDeviceAuthDialog extends BaseDialog {

    /**
     * Raw callback for the OK button; it stays null if setOnConfirmListener is never called.
     */
    private Function1 confirmAction;

    private String deviceId;

    public SmartDeviceAuthDialog(Activity activity, String deviceId) {
        super(activity);
        this.deviceId = deviceId;
    }

    public void setOnConfirmListener(Function1 confirmAction) {
        this.confirmAction = confirmAction;
    }

    public void showDialog() {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_smart_device_authentication, null);

        String model = getActivity().getString(R.string.dialog_message_client_model, Build.MODEL);
        TextView textViewModel = (TextView) dialogView.findViewById(R.id.textViewModel);
        textViewModel.setText(model);

        // This local string holds the formatted text and shadows the field it is built from.
        String deviceId = getActivity().getString(R.string.dialog_message_client_deviceId, this.deviceId);
        TextView textViewDeviceId = (TextView) dialogView.findViewById(R.id.textViewDeviceId);
        textViewDeviceId.setText(deviceId);

        MaterialDialog dialog = getDialog();
        // The buttons no longer close the dialog on their own, so the confirm callback has to
        // dismiss it.
        dialog.noAutoDismiss();
        DialogCustomViewExtKt.customView(dialog, null, dialogView, false, false, true, true);
        dialog.title(Integer.valueOf(R.string.dialog_title_smart_device_authentication), (String) null);

        DialogHelper.setOkButton(dialog, confirmAction);
        DialogHelper.setCancelDismissButton(dialog);

        dialog.show();
    }
}
