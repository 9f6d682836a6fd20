package com.pelsatix.messenger.view.fragment.pin;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * PIN entry field. Digits come from the number buttons of the PIN screen and show masked. Once
 * PIN_LENGTH digits are in, the whole PIN goes to the listener; further digits are ignored until
 * the text is cleared.
 */
public class PinputView extends AppCompatTextView {

    public static final int PIN_LENGTH = 4;

    private PinInputListener listener;

    public PinputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * A null listener leaves the input with nobody to hand the PIN to.
     */
    public void setListener(PinInputListener listener) {
        this.listener = listener;
    }

    public void clear() {
        setText(null);
    }

    public void appendDigit(int digit) {
        String pin = getText().toString();
        if (pin.length() >= PIN_LENGTH) {
            return;
        }
        pin = pin + digit;
        setText(pin);
        if (pin.length() == PIN_LENGTH && listener != null) {
            listener.onPinEntered(this, pin);
        }
    }

    public void deleteDigit() {
        CharSequence pin = getText();
        if (pin.length() > 0) {
            setText(pin.subSequence(0, pin.length() - 1));
        }
    }

    public interface PinInputListener {

        void onPinEntered(PinputView pinputView, String s);
    }
}
