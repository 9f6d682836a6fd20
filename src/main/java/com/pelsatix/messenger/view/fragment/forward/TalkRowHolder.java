/*
 * Caches the child views of a talk row in the row's tag, so rebinding a recycled row skips
 * repeated findViewById lookups. of returns the cached holder or builds one through create. create
 * also turns off swiping on the row's swipe area and stores the holder in the tag.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.pelsatix.messenger.R;

public class TalkRowHolder {

    View container;
    ImageView image;
    LinearLayout textGroup;
    TextView name;
    TextView body;
    TextView timestamp;

    static TalkRowHolder of(View convertView) {
        // The cast expects the tag to be either null or a TalkRowHolder.
        TalkRowHolder h = (TalkRowHolder) convertView.getTag();

        if (h == null) {
            h = create(convertView);
        }
        return h;
    }

    private static TalkRowHolder create(View convertView) {
        TalkRowHolder h = new TalkRowHolder();
        h.container = convertView.findViewById(R.id.rowTalk);
        h.image = (ImageView) convertView.findViewById(R.id.rowTalkImage);
        h.textGroup = (LinearLayout) convertView.findViewById(R.id.rowTalkTextGroup);
        h.name = (TextView) convertView.findViewById(R.id.rowTalkName);
        h.body = (TextView) convertView.findViewById(R.id.rowTalkBody);
        h.timestamp = (TextView) convertView.findViewById(R.id.rowTalkTimestamp);

        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipeArea);
        // Swiping is turned off only once, when the holder is first built for a view.
        swipeLayout.setSwipeEnabled(false);
        convertView.setTag(h);

        return h;
    }
}
