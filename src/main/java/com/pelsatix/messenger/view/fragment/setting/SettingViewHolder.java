/*
 * Caches a settings row's child views in the row's tag so they are looked up once per view. from
 * returns the stored holder when a tag exists; otherwise createHolder finds the children, applies
 * the list selector background and tags the view with the new holder.
 */
package com.pelsatix.messenger.view.fragment.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;

public class SettingViewHolder {

    View rowView;
    TextView mainText;
    TextView subText;
    ImageView errorBadge;

    static SettingViewHolder from(View view) {
        Object tag = view.getTag();
        SettingViewHolder settingHolder;
        if (tag == null) {
            settingHolder = createHolder(view);
        } else {
            // Any non-null tag is taken to be a holder, so a tag of another type throws
            // ClassCastException here.
            settingHolder = (SettingViewHolder) tag;
        }
        return settingHolder;
    }

    private static SettingViewHolder createHolder(View view) {
        SettingViewHolder holder = new SettingViewHolder();

        holder.rowView = (View) view.findViewById(R.id.rowSetting);
        holder.mainText = (TextView) view.findViewById(R.id.settingMainText);
        holder.subText = (TextView) view.findViewById(R.id.settingSubText);
        holder.errorBadge = (ImageView) view.findViewById(R.id.rowSettingErrorBadge);

        view.setBackgroundResource(R.drawable.selector_list);

        //add tag
        view.setTag(holder);

        return holder;
    }
}
