/*
 * Caches the child views of a chat message row and stores itself on the row through setTag. get
 * reuses a cached holder only when it was built for the same list position; otherwise it repeats
 * every lookup and replaces the tag.
 */
package com.pelsatix.messenger.view.tag.message;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.UUID;

final class TalkMessageRowHolder {

    View newMessagesBorderline;

    LinearLayout messageParent;

    LinearLayout messageBody;

    TextView messageText;

    TextView messageTimestamp;

    ImageView avatarIcon;

    ImageView avatarIconRight;

    TextView messageName;

    LinearLayout messageInfo;

    /**
     * Not set by create; it stays null until other code assigns it.
     */
    UUID messageId;

    ImageView tagIcon;

    ImageView taggedIcon;

    ConstraintLayout replyArea;

    TextView refMessageName;

    TextView refMessageText;

    ImageView refFileThumbnail;

    ProgressBar progressBar;

    RoundedImageView imageContent;

    LinearLayout openGraphListParent;

    LinearLayout buttonArea;

    Spinner spinner;

    RecyclerView carouselArea;

    /**
     * List position the holder was created for; get compares it with the requested position to
     * decide whether the cached lookups can be reused.
     */
    private int position;

    /**
     * Example: a view last bound at position 3 and now asked for position 7 gets a fresh holder,
     * with every findViewById run again and any values set on the old holder, such as messageId,
     * dropped; asking again for 3 returns the cached one.
     */
    static TalkMessageRowHolder get(Activity activity, View view, int position) {
        TalkMessageRowHolder holder = (TalkMessageRowHolder) view.getTag();
        if (holder == null) {
            holder = create(activity, view, position);
        } else if (holder.position != position) {
            holder = create(activity, view, position);
        }
        return holder;
    }

    private static TalkMessageRowHolder create(Activity activity, View view, int position) {
        TalkMessageRowHolder holder = new TalkMessageRowHolder();

        // Recorded first so the next get for this view can compare positions.
        holder.position = position;

        // Each lookup is by id on this row view; an id absent from the row's layout leaves its
        // field null.
        holder.newMessagesBorderline = view.findViewById(R.id.new_messages_borderline);
        holder.messageParent = (LinearLayout) view.findViewById(R.id.messageParent);

        holder.messageBody = (LinearLayout) view.findViewById(R.id.messageBody);
        holder.messageText = (TextView) view.findViewById(R.id.rowMessageText);
        holder.messageTimestamp = (TextView) view.findViewById(R.id.rowMessageTimestamp);
        holder.messageName = (TextView) view.findViewById(R.id.rowMessageName);
        holder.tagIcon = (ImageView) view.findViewById(R.id.rowTagIcon);
        holder.taggedIcon = (ImageView) view.findViewById(R.id.rowTaggedIcon);
        holder.replyArea = (ConstraintLayout) view.findViewById(R.id.replyArea);
        holder.refMessageName = (TextView) view.findViewById(R.id.rowRefMessageName);
        holder.refMessageText = (TextView) view.findViewById(R.id.rowRefMessageText);
        holder.refFileThumbnail = (ImageView) view.findViewById(R.id.rowRefFileThumbnail);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.rowSucMessageMyselfProgressBar);
        holder.imageContent = (RoundedImageView) view.findViewById(R.id.imageViewContent);
        holder.openGraphListParent = (LinearLayout) view.findViewById(R.id.openGraphListParent);

        holder.avatarIcon = (ImageView) view.findViewById(R.id.avatarIcon);
        holder.avatarIconRight = (ImageView) view.findViewById(R.id.avatarIconRight);
        holder.messageInfo = (LinearLayout) view.findViewById(R.id.rowMessageInfo);
        holder.buttonArea = (LinearLayout) view.findViewById(R.id.buttonArea);
        holder.spinner = (Spinner) view.findViewById(R.id.spinner);
        holder.carouselArea = (RecyclerView) view.findViewById(R.id.carouselArea);

        // Replaces any earlier holder on the view, so only the holder for the latest position is
        // kept.
        view.setTag(holder);

        return holder;
    }
}
