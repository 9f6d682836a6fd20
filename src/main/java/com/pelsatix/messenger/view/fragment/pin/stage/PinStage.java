/*
 * Base class for the PIN screen's stages. Construction and attach both bind the shared pin views
 * from a root view, let the subclass set them up through setupViews, clear the input and install
 * the subclass's listener. Because of this, those hooks run before any subclass constructor body.
 * The class also supplies slide animations that move the input off the left edge and back in from
 * the right.
 */
package com.pelsatix.messenger.view.fragment.pin.stage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.fragment.pin.PinputView;

public abstract class PinStage {

    protected PinputView input;
    protected Context context;
    protected TextView header;
    protected TextView errorText;
    protected View rootView;
    protected PinFragment fragment;


    PinStage(PinFragment fragment, View rootView) {
        this.fragment = fragment;
        // The context is taken from the activity at construction and is not refreshed by attach.
        this.context = fragment.getActivity();
        this.rootView = rootView;
        bindViews();
    }

    private void bindViews() {

        input = (PinputView) rootView.findViewById(R.id.pin_pinput);
        header = (TextView) rootView.findViewById(R.id.pin_header);
        errorText = (TextView) rootView.findViewById(R.id.pin_error);

        setupViews();

        // This runs after setupViews, so no stage can leave text in the input.
        input.setText("");
        input.setListener(createListener());
    }

    protected Animator slideIn(View view) {
        // Slides in from the root's right edge to the horizontal centre; a root 1080 wide and a
        // view 600 wide give 540 - 300 = 240.
        float startingX = rootView.getWidth();
        float targetX = startingX / 2 - view.getWidth() / 2;
        ObjectAnimator x = ObjectAnimator.ofFloat(view, "x", startingX, targetX);
        x.setDuration(150);
        x.setInterpolator(new DecelerateInterpolator());
        return x;
    }

    protected Animator slideOut(View view) {
        float currentX = view.getX();
        // Ends one full view width left of zero, which puts the view fully off screen.
        float targetX = -view.getWidth();
        ObjectAnimator x = ObjectAnimator.ofFloat(view, "x", currentX, targetX);
        x.setDuration(150);
        x.setInterpolator(new AccelerateInterpolator());
        return x;
    }

    public final void attach(View view) {
        // Rebinding calls createListener again, so the input gets a fresh listener for the new
        // root.
        this.rootView = view;
        bindViews();
    }

    /**
     * Returns the animator without starting it. When the slide out ends, the input is cleared and
     * the target slides back in; callers here pass the input as both arguments.
     */
    protected Animator slideOutAndReset(final PinputView input, final View target) {

        Animator slideOut = slideOut(input);
        slideOut.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                input.setText(null);
                target.setVisibility(View.VISIBLE);
                slideIn(target).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return slideOut;
    }

    public boolean isPinEnabled() {
        return fragment.getPinController().getAppSetting().isPinEnabled();
    }

    abstract void setupViews();
    abstract PinputView.PinInputListener createListener();


}
