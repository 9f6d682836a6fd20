/*
 * Caches the views of one answer row in the row view's tag, so binding a recycled row skips the
 * findViewById lookups. from returns the cached holder when the tag has one and otherwise calls
 * create. create looks up all nine views once and stores the holder as the tag. The fields are
 * package-private and read directly by SafetyAnswerFragment's adapter.
 */
package com.pelsatix.messenger.view.safety;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsatix.messenger.R;

public class SafetyAnswerHolder {

    TextView title;

    TextView questionText;

    LinearLayout choiceGroup;

    LinearLayout submitArea;

    LinearLayout commentRow;

    TextView commentText;

    View locationContainer;

    LinearLayout locationInfoArea;

    Button submitButton;

    static SafetyAnswerHolder from(View view) {
        // The tag must be null or a SafetyAnswerHolder; any other tag object makes this cast throw
        // ClassCastException.
        SafetyAnswerHolder holder = (SafetyAnswerHolder) view.getTag();
        if (holder != null) {
            return holder;
        }

        return create(view);
    }

    private static SafetyAnswerHolder create(View view) {
        SafetyAnswerHolder holder = new SafetyAnswerHolder();
        holder.title = (TextView) view.findViewById(R.id.safetyConfirmationTitle);
        holder.questionText = (TextView) view.findViewById(R.id.questionText);
        holder.choiceGroup = (LinearLayout) view.findViewById(R.id.choiceGroup);
        holder.submitArea = (LinearLayout) view.findViewById(R.id.answer_submit_area);
        holder.commentRow = (LinearLayout) view.findViewById(R.id.rowEditComment);
        holder.commentText = (TextView) view.findViewById(R.id.textEditComment);
        holder.locationContainer = view.findViewById(R.id.wholeLocation);
        holder.locationInfoArea = (LinearLayout) view.findViewById(R.id.subLocationInfoTextArea);
        holder.submitButton = (Button) view.findViewById(R.id.buttonSubmit);
        view.setTag(holder);
        return holder;
    }
}
