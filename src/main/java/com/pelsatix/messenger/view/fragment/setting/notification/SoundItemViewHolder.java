/*
 * Caches a sound row's row, title and radio views in the row's view tag, so a recycled row skips
 * the view lookups. from returns the cached holder. On first use, createHolder finds the views,
 * sets the list selector background and stores the holder as the tag.
 */
package com.pelsatix.messenger.view.fragment.setting.notification;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsatix.messenger.R;

public class SoundItemViewHolder {

    View rowView;
    TextView titleView;
    RadioButton radioView;

    static SoundItemViewHolder from(View convertView) {
        Object tag = convertView.getTag();
        return (SoundItemViewHolder) ((tag == null) ? createHolder(convertView) : tag);
    }

    private static SoundItemViewHolder createHolder(View convertView) {
        SoundItemViewHolder holder = new SoundItemViewHolder();
        holder.rowView = convertView.findViewById(R.id.rowNotificationSoundItem);
        holder.titleView = (TextView) convertView.findViewById(R.id.rowNotificationSoundItemText);
        holder.radioView = (RadioButton) convertView.findViewById(R.id.rowNotificationSoundItemRadio);

        convertView.setBackgroundResource(R.drawable.selector_list);
        convertView.setTag(holder);

        return holder;
    }
}
