/*
 * Caches the child views of a broadcast message row in that row view's tag, so a reused row skips
 * the findViewById lookups. getHolder returns the cached holder, or builds one and stores it.
 */
package com.pelsatix.messenger.view.broadcast;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsatix.messenger.R;

import java.util.UUID;

/**
 * ListViewの行の構成を保持するView Holder.
 */
final class BroadcastRowHolder {

    View rowParent;

    LinearLayout messageBody;

    TextView messageText;

    TextView timestamp;

    LinearLayout imageParent;

    public ImageView stampView;

    public ProgressBar progressBar;

    LinearLayout openGraphList;

    /**
     * Not set by createHolder; it stays null until a caller assigns it.
     */
    UUID uuid;

    static BroadcastRowHolder getHolder(Activity activity, View convertView) {
        // Any existing tag is cast to BroadcastRowHolder, so the tag must hold only such a holder.
        Object view = convertView.getTag();
        final BroadcastRowHolder holder;
        if (view == null) {
            holder = createHolder(activity, convertView);
        } else {
            holder = (BroadcastRowHolder) view;
        }
        return holder;
    }

    private static BroadcastRowHolder createHolder(Activity activity, View convertView) {
        BroadcastRowHolder holder = new BroadcastRowHolder();

        holder.rowParent = convertView.findViewById(R.id.messageParent);
        holder.messageBody = convertView.findViewById(R.id.messageBody);
        // The broadcast background is set only when the holder is first built, not on reuse.
        holder.messageBody.setBackgroundResource(R.drawable.message_view_broadcast);
        holder.messageText = convertView.findViewById(R.id.rowMessageText);
        holder.timestamp = convertView.findViewById(R.id.rowMessageTimestamp);

        // 以下、画像・OpenGraph関連のViewオブジェクト
        holder.imageParent = convertView.findViewById(R.id.imageViewParent);
        holder.stampView = convertView.findViewById(R.id.stampViewContent);
        holder.progressBar = convertView.findViewById(R.id.progressBar);
        holder.openGraphList = convertView.findViewById(R.id.openGraphListParent);

        // Storing the holder in the tag is what lets getHolder reuse it for this view.
        convertView.setTag(holder);
        return holder;
    }
}
