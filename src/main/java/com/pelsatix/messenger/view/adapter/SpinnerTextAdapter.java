/*
 * Feeds a spinner with contact cards, led by a header entry that carries the group chat name. The
 * constructor inserts the header into the caller's list, so position 0 is the header and the
 * caller's entry k sits at position k + 1. getView centres position 0, left-aligns the rest, and
 * colours each row's text by the style value stored in the card's job title.
 */
package com.pelsatix.messenger.view.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.ContactCard;

import java.util.List;

public final class SpinnerTextAdapter extends BaseAdapter {

    private Context context;

    private List<ContactCard> items;

    private int layoutRes;

    private LayoutInflater inflater;

    static class SpinnerViewHolder {

        TextView textView;
    }

    /**
     * The list must accept add at index 0. The header is added to it in place, so the caller sees
     * the extra entry too. A list of 3 cards yields a count of 4.
     */
    public SpinnerTextAdapter(@NonNull Context context, int layoutRes, @NonNull List<ContactCard> items, String groupChatName) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.inflater = LayoutInflater.from(context);

        // Header entry inserted at the top of the passed list
        ContactCard contactCard = new ContactCard();
        contactCard.setDisplayName(groupChatName);
        // The job title field carries a style value rather than a title. getView reads it back to
        // pick the text colour.
        contactCard.setJobTitle(MessageAction.Style.DEFAULT.getValue());
        items.add(0, contactCard);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {

        final SpinnerViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with a null parent means layout params from the row's XML root are not
            // applied.
            convertView = inflater.inflate(layoutRes, null);

            viewHolder = new SpinnerViewHolder();
            viewHolder.textView = convertView.findViewById(R.id.spinnerText);
            // The holder is stored as the view's tag so that recycled views skip findViewById.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (SpinnerViewHolder) convertView.getTag();
        }

        // A recycled view may come from any position, so gravity is set in both branches on every
        // call.
        if(position == 0) {
            viewHolder.textView.setGravity(Gravity.CENTER);
        } else {
            viewHolder.textView.setGravity(Gravity.START);
        }

        ContactCard contactCard = items.get(position);
        viewHolder.textView.setText(contactCard.getDisplayName());

        // Styles other than DANGER, INFO and SUCCESS, such as the header's DEFAULT, fall to gray.
        switch (MessageAction.Style.getByValue(contactCard.getJobTitle())) {
            case DANGER:
                viewHolder.textView.setTextColor(context.getColor(R.color.red_500));
                break;
            case INFO:
                viewHolder.textView.setTextColor(context.getColor(R.color.blue_500));
                break;
            case SUCCESS:
                viewHolder.textView.setTextColor(context.getColor(R.color.green_500));
                break;
            default:
                viewHolder.textView.setTextColor(context.getColor(R.color.gray_500));
        }
        return convertView;
    }
}
