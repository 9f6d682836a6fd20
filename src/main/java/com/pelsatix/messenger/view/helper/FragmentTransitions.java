/*
 * Gives a fragment a slide-in enter transition chosen by a direction constant. RIGHT slides in
 * from the end edge with an accelerate-decelerate curve, and LEFT slides in from the start edge.
 * NONE, or any other value, leaves the fragment's enter transition unchanged.
 */
package com.pelsatix.messenger.view.helper;

import android.transition.Slide;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class FragmentTransitions {

    public static final int DIRECTION_NONE = 0;

    public static final int DIRECTION_RIGHT = 1;

    public static final int DIRECTION_LEFT = 2;

    /**
     * One interpolator instance is shared by every right slide that this class creates.
     */
    private static final AccelerateDecelerateInterpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private FragmentTransitions() {

    }

    public static void setEnterSlide(FragmentTransaction fragmentTransaction, Fragment fragment, int slideDirection) {
        Slide enterSlide = new Slide();
        switch (slideDirection) {
            case DIRECTION_RIGHT:
                enterSlide.setSlideEdge(Gravity.END);
                enterSlide.setInterpolator(INTERPOLATOR);
                fragment.setEnterTransition(enterSlide);
                break;
            case DIRECTION_LEFT:
                enterSlide.setSlideEdge(Gravity.START);
                fragment.setEnterTransition(enterSlide);
                break;
        }
    }
}
