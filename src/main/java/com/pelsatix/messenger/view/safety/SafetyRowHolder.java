/*
 * Caches the views of one safety list row in the row view's tag, in the same way as
 * SafetyAnswerHolder. create looks up the root, text group, broadcast date, title and answered
 * sign once and stores the holder as the tag.
 */
package com.pelsatix.messenger.view.safety;

import android.view.View;
import android.widget.TextView;

import com.pelsatix.messenger.R;

public class SafetyRowHolder {

    View root;

    View textGroup;

    TextView broadcastDate;

    TextView title;

    TextView answeredSign;

    static SafetyRowHolder from(View view) {
        // The tag must be null or a SafetyRowHolder, or this cast throws ClassCastException.
        SafetyRowHolder holder = (SafetyRowHolder) view.getTag();
        if (holder != null) {
            return holder;
        }

        return create(view);
    }

    private static SafetyRowHolder create(View view) {
        SafetyRowHolder holder = new SafetyRowHolder();
        holder.root = view.findViewById(R.id.whole);
        holder.textGroup = view.findViewById(R.id.rowSafetyTextGroup);
        holder.broadcastDate = (TextView) view.findViewById(R.id.rowSafetyBroadcastDate);
        holder.title = (TextView) view.findViewById(R.id.rowSafetyTitle);
        holder.answeredSign = (TextView) view.findViewById(R.id.answeredSign);
        view.setTag(holder);
        return holder;
    }
}
