/*
 * Checks the current PIN as the first step of changing it. An entered PIN goes through
 * fragment.verifyPin. A match clears the errors and slides the input out while the fragment
 * prepares the next stage. A miss records a failure, shows a toast and shows how many tries
 * remain. When the fragment reports that the password is required, both setup and a miss switch to
 * the password screen instead of clearing the pad.
 */
package com.pelsatix.messenger.view.fragment.pin.stage;

import android.animation.Animator;
import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.fragment.pin.PinputView;
import com.pelsatix.messenger.view.helper.ToastUtils;

/**
 * ****************************************************************
 * Change PinStage Event Class
 * _____________________________________________
 */
public class ChangePinStage extends PinStage {

    public ChangePinStage(PinFragment fragment, View rootView) {
        super(fragment, rootView);
    }

    private void clearErrorText() {
        errorText.setText("");
    }

    private void showMismatchError() {

        // The remaining tries shown are the storage quota minus the miss count, so a quota of 5
        // with 2 misses shows 3; with no misses the error text is left as it is.
        int failedAttempts = fragment.getPinController().getAppSetting().getPinMissCount();
        int maxAttempts = fragment.getPinConfig().getStorageQuota();

        if (failedAttempts > 0) {

            String message = fragment.getString(R.string.message_error_pin_mismatch, maxAttempts - failedAttempts);
            errorText.setText(message);
        }
    }

    private void onPinMismatch() {
        // The failure is recorded before showMismatchError reads the miss count, so the message
        // reflects whatever recordFailure stored for this attempt.
        fragment.recordFailure();
        ToastUtils.show(fragment.getContext(), R.string.toast_pin_mismatch);
        showMismatchError();
        if (fragment.isPasswordRequired()) {
            fragment.showPasswordScreen();
        } else {
            input.clear();
        }
    }

    private void onPinMatched() {

        // clear any error messages
        fragment.clearPinError();

        // clear the error text before sliding out
        clearErrorText();
        // The animator is built from this stage's input before prepareNextStage runs, and it is
        // only started afterwards.
        Animator slideOut = slideOutAndReset(input, input);
        fragment.prepareNextStage();
        slideOut.start();
    }

    @Override
    void setupViews() {
        header.setText(R.string.subtitle_change_pin);
        showMismatchError();
        if (fragment.isPasswordRequired()) {
            fragment.showPasswordScreen();
        }
    }

    @Override
    PinputView.PinInputListener createListener() {
        return new PinputView.PinInputListener() {
            @Override
            public void onPinEntered(PinputView pinputView, String s) {
                onPinSubmitted(s);
            }
        };
    }

    protected void onPinSubmitted(String enteredPin) {
        onPinResult(fragment.verifyPin(enteredPin));
    }

    private void onPinResult(boolean matches) {
        if (matches) {
            onPinMatched();
        } else {
            onPinMismatch();
        }
    }
}
