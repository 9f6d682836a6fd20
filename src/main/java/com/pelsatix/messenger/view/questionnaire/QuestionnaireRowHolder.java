/*
 * Caches a questionnaire row's subviews in the row's tag, so the findViewById lookups happen once
 * per inflated row and later binds reuse them.
 */
package com.pelsatix.messenger.view.questionnaire;

import android.view.View;
import android.widget.TextView;

import com.pelsatix.messenger.R;

public class QuestionnaireRowHolder {
    View    rowView;
    View    textGroup;
    TextView titleView;
    TextView unansweredView;
    TextView senderView;
    TextView closingDateView;

    static QuestionnaireRowHolder bind(View rowView) {
        // The row's tag must be null or a QuestionnaireRowHolder, or this cast throws
        // ClassCastException.
        QuestionnaireRowHolder holder = (QuestionnaireRowHolder) rowView.getTag();
        if (holder == null) {
            holder = createHolder(rowView);
        }
        return holder;
    }
    private static QuestionnaireRowHolder createHolder(View rowView) {
        QuestionnaireRowHolder holder = new QuestionnaireRowHolder();
        // rowView holds the child with id "whole", not the row passed in, and the list attaches
        // its click listener to that child.
        holder.rowView = rowView.findViewById(R.id.whole);
        holder.textGroup = rowView.findViewById(R.id.rowQuestionnaireTextGroup);
        holder.titleView = (TextView) rowView.findViewById(R.id.rowQuestionnaireTitle);
        holder.unansweredView = (TextView) rowView.findViewById(R.id.unansweredSign);
        holder.senderView = (TextView) rowView.findViewById(R.id.rowQuestionnaireSender);
        holder.closingDateView = (TextView) rowView.findViewById(R.id.rowQuestionnaireClosingDate);
        // Storing the holder in the tag makes the next bind on this row skip createHolder.
        rowView.setTag(holder);
        return holder;
    }
 }
