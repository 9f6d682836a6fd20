/*
 * Spinner that reports every programmatic setSelection to an extra listener, even when the
 * position is unchanged and the standard listener would stay silent.
 */
package com.pelsatix.messenger.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {

    AdapterView.OnItemSelectedListener itemSelectedListener;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (null != itemSelectedListener) {
            // Passes 0 as the row id instead of the adapter's id for that position.
            itemSelectedListener.onItemSelected(this, getSelectedView(), position, 0);
        }
    }
}
