/*
 * Shows a list of stamps as images, decoding each stamp's thumbnail bytes into a bitmap when its
 * cell is bound. updateStamps replaces the list and redraws every cell; a null list counts as
 * empty.
 */
package com.pelsatix.messenger.view.fragment.stamp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.List;

public final class StampImageAdapter extends RecyclerView.Adapter<StampImageAdapter.StampImageViewHolder> {

    private static final TaggedLogger logger = TaggedLogger.forClass(StampImageAdapter.class);

    private List<Stamp> stamps;

    public StampImageAdapter(List<Stamp> stamps) {
        this.stamps = stamps;
    }

    public void updateStamps(List<Stamp> stamps) {
        this.stamps = stamps;
        // Only the list reference changes, so notifyDataSetChanged is needed to rebind all cells.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return stamps == null ? 0 : stamps.size();
    }

    @Override
    public void onBindViewHolder(@NonNull StampImageViewHolder holder, int position) {
        // Decoding happens synchronously within this call, and the cell always ends with the image
        // visible and the progress bar hidden.
        holder.image.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);

        Stamp stampImage = stamps.get(position);
        byte[] bytes = stampImage.getThumbnail();
        // decodeByteArray returns null for bytes it cannot decode, which leaves the image view
        // empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        holder.image.setImageBitmap(bitmap);

        holder.progressBar.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
    }

    @Override
    @NonNull
    public StampImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.grid_stamp, parent, false);
        return new StampImageViewHolder(view);
    }

    public static class StampImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        public ProgressBar progressBar;

        public StampImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.stampImage);
            progressBar = (ProgressBar) itemView.findViewById(R.id.gridProgressBar);
        }
    }
}
