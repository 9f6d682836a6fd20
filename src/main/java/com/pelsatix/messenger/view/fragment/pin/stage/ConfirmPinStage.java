/*
 * Second step of creating a PIN: the entry must equal the PIN handed over from the create step. A
 * match saves it through the fragment and resets the input, while a mismatch shows a toast and
 * goes back to a fresh create stage.
 */
package com.pelsatix.messenger.view.fragment.pin.stage;

import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.fragment.pin.PinputView;
import com.pelsatix.messenger.view.helper.ToastUtils;

/**
 * ****************************************************************
 * Confirm PinStage Event Class
 * _____________________________________________
 */
public class ConfirmPinStage extends PinStage {

    /**
     * Assigned only after super() returns, so setupViews and createListener, which run inside the
     * base constructor, must not read it; the listener reads it only when a PIN is entered.
     */
    private String expectedPin;

    public ConfirmPinStage(PinFragment fragment, View rootView, String expectedPin) {
        super(fragment, rootView);
        this.expectedPin = expectedPin;
    }

    private void resetInput() {
        input.setText(null);
        fragment.onPinChanged();
    }

    private void returnToCreate() {

        // The display type is static on PinFragment; the forced confirm flow returns to the forced
        // create flow, and any other type returns to plain create.
        if (PinFragment.getDisplayType() == PinFragment.PinDisplayType.FORCECONFIRM) {
            PinFragment.setDisplayType(PinFragment.PinDisplayType.FORCECREATE);
        } else {
            PinFragment.setDisplayType(PinFragment.PinDisplayType.CREATE);
        }

        fragment.setStage(new CreatePinStage(fragment, rootView));
    }

    @Override
    void setupViews() {
        header.setText(R.string.subtitle_confirm_pin);
    }

    @Override
    PinputView.PinInputListener createListener() {
        return new PinputView.PinInputListener() {
            @Override
            public void onPinEntered(PinputView pinputView, String s) {
                if (s.equals(expectedPin)) {
                    savePin(s);
                } else {
                    ToastUtils.show(fragment.getContext(), R.string.toast_pin_mismatch);
                    returnToCreate();
                    pinputView.clear();
                }
            }
        };
    }

    private void savePin(String pin) {
        fragment.savePin(pin);
        resetInput();
    }
}
