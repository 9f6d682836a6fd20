/*
 * First step of creating a PIN: the entered value is handed to the fragment through setNewPin, and
 * the input slides out and comes back cleared.
 */
package com.pelsatix.messenger.view.fragment.pin.stage;

import android.animation.Animator;
import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.fragment.pin.PinputView;

/**
 * ****************************************************************
 * Create PinStage Event Class
 * _____________________________________________
 */
public class CreatePinStage extends PinStage {

    public CreatePinStage(PinFragment fragment, View rootView) {
        super(fragment, rootView);
    }

    @Override
    void setupViews() {
        header.setText(R.string.subtitle_create_pin);
    }

    @Override
    PinputView.PinInputListener createListener() {
        return new PinputView.PinInputListener() {
            @Override
            public void onPinEntered(PinputView pinputView, String s) {
                // The animator is built before setNewPin and started after it, so the slide runs
                // on the input this stage was bound to.
                Animator slideOut = slideOutAndReset(input, input);
                fragment.setNewPin(s);
                slideOut.start();
            }
        };
    }
}
