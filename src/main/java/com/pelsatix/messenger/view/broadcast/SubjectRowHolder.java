/*
 * Caches the name, message, timestamp and image views of a subject row in the row view's tag.
 * Later binds of the same view then reuse them.
 */
package com.pelsatix.messenger.view.broadcast;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;

final class SubjectRowHolder {

    View rowParent;

    TextView name;

    TextView message;

    TextView timestamp;

    ImageView image;

    static SubjectRowHolder from(View convertView) {

        SubjectRowHolder holder;

        // タグに保持済みのホルダーがあれば再利用し、なければ新しく作る。
        Object view = convertView.getTag();

        if (view == null) {
            holder = create(convertView);

        } else {
            // The tag is assumed to hold only a SubjectRowHolder; any other object would fail this
            // cast.
            holder = (SubjectRowHolder) view;
        }
        return holder;
    }

    private static SubjectRowHolder create(View convertView) {
        SubjectRowHolder holder = new SubjectRowHolder();

        holder.rowParent = convertView.findViewById(R.id.rowSubject);
        holder.name = convertView.findViewById(R.id.rowSubjectName);
        holder.message = convertView.findViewById(R.id.rowSubjectMessege);
        holder.timestamp = convertView.findViewById(R.id.rowSubjectTimestamp);
        holder.image = convertView.findViewById(R.id.rowSubjectImage);

        // Setting the tag is what lets from() find this holder on the next call with the same
        // view.
        convertView.setTag(holder);
        return holder;
    }
}
