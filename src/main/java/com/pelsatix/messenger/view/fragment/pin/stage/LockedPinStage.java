/*
 * Shows the PIN pad in a locked state. During setup every digit button turns gray and loses its
 * click listener, and the delete key gets gray text and also loses its listener. The reset button
 * is the only active control, and it opens the password screen in LOCKED mode. createListener
 * returns null, so the input gets no PIN listener while this stage is bound.
 */
package com.pelsatix.messenger.view.fragment.pin.stage;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.fragment.pin.PinputView;

/**
 * ****************************************************************
 * Locked PinStage Event Class
 * _____________________________________________
 */
public class LockedPinStage extends PinStage {

    /**
     * Indexed by digit, so index 3 holds the id of the 3 button. It is filled in setupViews, which
     * runs from the base constructor, so a field initializer here would run afterwards and wipe
     * the array.
     */
    private int[] numberButtonIds;

    public LockedPinStage(PinFragment fragment, View rootView) {
        super(fragment, rootView);
    }

    private void initNumberButtonIds() {

        numberButtonIds = new int[10];

        numberButtonIds[0] = (R.id.numberbutton_0);
        numberButtonIds[1] = (R.id.numberbutton_1);
        numberButtonIds[2] = (R.id.numberbutton_2);
        numberButtonIds[3] = (R.id.numberbutton_3);
        numberButtonIds[4] = (R.id.numberbutton_4);
        numberButtonIds[5] = (R.id.numberbutton_5);
        numberButtonIds[6] = (R.id.numberbutton_6);
        numberButtonIds[7] = (R.id.numberbutton_7);
        numberButtonIds[8] = (R.id.numberbutton_8);
        numberButtonIds[9] = (R.id.numberbutton_9);
    }

    private void disableNumberButtons() {

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

        for (int id : numberButtonIds) {
            TextView tv = (TextView) rootView.findViewById(id);
            tv.setBackgroundResource(R.drawable.circle_button_gray);
            tv.setTextColor(rootView.getContext().getColor(R.color.gray));
            clearClickListener(tv);
        }

        // The delete key keeps its background and only gets gray text, unlike the digit buttons.
        TextView tv = (TextView) rootView.findViewById(R.id.numberbutton_delete);
        tv.setTextColor(rootView.getContext().getColor(R.color.gray));
        clearClickListener(tv);
    }

    private void enableResetButton() {

        final TextView reset = (TextView) rootView.findViewById(R.id.numberbutton_reset);
        reset.setVisibility(View.VISIBLE);
        reset.setTextColor(rootView.getContext().getColor(R.color.pureblue));
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPasswordAuth();
            }
        });
    }

    private void openPasswordAuth() {
        // The local name shadows the field, so the hosting activity is reached through
        // this.fragment.
        AuthPasswordFragment fragment = AuthPasswordFragment.newInstance(AuthPasswordFragment.PasswordAuthType.LOCKED);
        ((MainActivity) this.fragment.getActivity()).replaceFragment(fragment, 1);
    }

    private void clearClickListener(View view) {
        view.setOnClickListener(null);
    }

    @Override
    void setupViews() {
        header.setText(R.string.subtitle_pin_locked);
        // The ids must be filled before disableNumberButtons walks them.
        initNumberButtonIds();
        disableNumberButtons();
        enableResetButton();
        fragment.onResume();
    }

    @Override
    PinputView.PinInputListener createListener() {
        // Null, so bindViews gives the input no listener while the pad is locked.
        return null;
    }

}
