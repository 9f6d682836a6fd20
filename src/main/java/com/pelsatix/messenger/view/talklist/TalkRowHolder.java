/*
 * Holds every view of one talk-list row for a RecyclerView and resolves them all once in the
 * constructor. The row has a swipe layout with pin, push and invisible buttons and their images,
 * left and right swipe areas, image and text groups, presence, push and pin icons, name, body and
 * timestamp, and several unread indicators. The fields are package-private, so code in this
 * package reads them directly instead of calling findViewById on each bind.
 */
package com.pelsatix.messenger.view.talklist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.pelsatix.messenger.R;

final class TalkRowHolder extends RecyclerView.ViewHolder {

    SwipeLayout swipeLayout;

    LinearLayout talkPinButton;

    ImageView talkPinButtonImage;

    LinearLayout pushButton;

    ImageView pushButtonImage;

    LinearLayout invisibleButton;

    ImageView invisibleButtonImage;

    LinearLayout talkLeftSwipeArea;

    LinearLayout talkRightSwipeArea;

    View imageGroup;

    ImageView talkImage;

    ImageView pushImage;

    ImageView pinImage;

    View textGroup;

    ImageView presenceImage;

    TextView nameText;

    TextView bodyText;

    TextView unreadCount;

    TextView highlightUnreadCount;

    ImageView replyUnreadCount;

    ImageView mentionUnreadCount;

    TextView timestampText;

    /**
     * Starts as null and changes only through setTalkKey; nothing here derives it from the views.
     */
    String talkKey;

    View rowView;

    /**
     * Each lookup casts to a fixed widget type, so changing a view's type in the row layout
     * without changing its cast here fails with a ClassCastException when the holder is built.
     */
    public TalkRowHolder(View itemView) {
        super(itemView);
        rowView = itemView.findViewById(R.id.rowTalk);
        swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeArea);
        talkPinButton = (LinearLayout) itemView.findViewById(R.id.talkPinButton);
        talkPinButtonImage = (ImageView) itemView.findViewById(R.id.talkPinButtonImage);
        pushButton = (LinearLayout) itemView.findViewById(R.id.pushButton);
        pushButtonImage = (ImageView) itemView.findViewById(R.id.pushButtonImage);
        invisibleButton = (LinearLayout) itemView.findViewById(R.id.invisibleButton);
        invisibleButtonImage = (ImageView) itemView.findViewById(R.id.invisibleButtonImage);
        talkLeftSwipeArea = (LinearLayout) itemView.findViewById(R.id.talkLeftSwipeArea);
        talkRightSwipeArea = (LinearLayout) itemView.findViewById(R.id.talkRightSwipeArea);
        imageGroup = itemView.findViewById(R.id.rowTalkImageGroup);
        textGroup = itemView.findViewById(R.id.rowTalkTextGroup);
        talkImage = (ImageView) itemView.findViewById(R.id.rowTalkImage);
        pushImage = (ImageView) itemView.findViewById(R.id.rowTalkPushImage);
        pinImage = (ImageView) itemView.findViewById(R.id.rowTalkPinImage);
        presenceImage = (ImageView) itemView.findViewById(R.id.rowTalkPresenceImage);
        nameText = (TextView) itemView.findViewById(R.id.rowTalkName);
        bodyText = (TextView) itemView.findViewById(R.id.rowTalkBody);
        unreadCount = (TextView) itemView.findViewById(R.id.rowUnreadCount);
        highlightUnreadCount = (TextView) itemView.findViewById(R.id.rowHighLightUnreadCount);
        replyUnreadCount = (ImageView) itemView.findViewById(R.id.rowReplyUnreadCount);
        mentionUnreadCount = (ImageView) itemView.findViewById(R.id.rowMentionUnreadCount);
        timestampText = (TextView) itemView.findViewById(R.id.rowTalkTimestamp);
    }

    /**
     * Lets the binder record the key of the talk it just bound, because RecyclerView reuses a
     * holder for different rows.
     */
    public void setTalkKey(String talkKey) {
        this.talkKey = talkKey;
    }
}
