/*
 * Asks for the existing PIN to unlock or verify. A match clears the errors and reports success to
 * the fragment, with the callback chosen by the static display type. A miss records a failure,
 * shows the remaining tries and may switch to the password screen. A reset button opens password
 * authentication in LOCKED mode, through replaceFragment in LAUNCH mode and showFragment
 * otherwise.
 */
package com.pelsatix.messenger.view.fragment.pin.stage;

import android.view.View;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.fragment.pin.PinputView;

/**
 * ****************************************************************
 * Verify PinStage Event Class
 * _____________________________________________
 */
public class VerifyPinStage extends PinStage {


    public VerifyPinStage(PinFragment fragment, View rootView) {
        super(fragment, rootView);
    }


    private void showResetButton() {

        final TextView reset = (TextView) rootView.findViewById(R.id.numberbutton_reset);
        reset.setVisibility(View.VISIBLE);
        reset.setTextColor(rootView.getContext().getColor(R.color.pureblue));
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAuthFragment();
            }
        });
    }

    private void openAuthFragment() {

        AuthPasswordFragment authPasswordFragment = AuthPasswordFragment.newInstance(AuthPasswordFragment.PasswordAuthType.LOCKED);

        if (PinFragment.getDisplayType() == PinFragment.PinDisplayType.LAUNCH) {
            ((MainActivity) fragment.getActivity()).replaceFragment(authPasswordFragment, 1);
        }
        else {
            ((MainActivity) fragment.getActivity()).showFragment(authPasswordFragment, 1);
        }
    }

    private void showMismatchError() {

        int failedAttempts = fragment.getPinController().getAppSetting().getPinMissCount();
        // The remaining tries are the quota minus the misses, so 5 and 4 give 1; nothing is
        // written while the miss count is zero, so earlier text stays.
        int maxAttempts = fragment.getPinConfig().getStorageQuota();

        if (failedAttempts > 0) {

            String message = fragment.getString(R.string.message_error_pin_mismatch, maxAttempts - failedAttempts);
            errorText.setText(message);
        }
    }

    private void onPinMismatch() {
        // The failure is recorded before the count is read for the message; unlike the change
        // stage, no toast is shown.
        fragment.recordFailure();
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

        // VERIFY leads to onVerifySuccess; any other display type, such as LAUNCH, counts as an
        // unlock.
        if (PinFragment.getDisplayType() == PinFragment.PinDisplayType.VERIFY) {
            fragment.onVerifySuccess();
        } else {
            fragment.onUnlockSuccess();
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

    @Override
    void setupViews() {

        header.setText(R.string.subtitle_verify_pin);
        showMismatchError();
        showResetButton();
    }

    protected void onPinSubmitted(String enteredPin) {
        // Short-circuit evaluation: with the PIN disabled, verifyPin is never called and the entry
        // is handled as a mismatch, which records a failure.
        onPinResult(isPinEnabled() && fragment.verifyPin(enteredPin));
    }

    private void onPinResult(boolean matches) {
        if (matches) {
            onPinMatched();
        } else {
            onPinMismatch();
        }
    }
}
