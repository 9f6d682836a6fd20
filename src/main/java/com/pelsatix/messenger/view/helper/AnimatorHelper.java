/*
 * Inflates an animator resource, binds it to a target view and starts it at once. A null context
 * is logged and the call does nothing.
 */
package com.pelsatix.messenger.view.helper;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import com.pelsatix.messenger.util.TaggedLogger;

public class AnimatorHelper {

    private static final TaggedLogger LOG = TaggedLogger.forClass(AnimatorHelper.class);

    public static void playAnimator(final Context context, int animatorID, View target) {
        if (context == null) {
            LOG.info("Context is null.");
            return;
        }
        // The cast assumes the resource's root is an animator set. A resource holding a single
        // animator would throw ClassCastException here.
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, animatorID);
        animatorSet.setTarget(target);
        animatorSet.start();
    }
}
