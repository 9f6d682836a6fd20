/*
 * Binds one page of menu entries to a grid, picks one of two row layouts per entry, and forwards
 * taps to a listener. getItemViewType and onCreateViewHolder choose the layout from the entry's
 * region, and the holder looks up the image view only for the image layout. onBindViewHolder sets
 * the address as the label and wires the button click. When a region is present, it asks the
 * ResourceImageService from the application component to load that image into the row.
 */
package com.pelsatix.messenger.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Profile3;
import com.pelsatix.messenger.service.ResourceImageService;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.List;

/**
 * Grid of menu entries. Entries with a region use the image layout, and all others use the
 * text-only layout.
 */
public final class TalkMenuAdapter extends RecyclerView.Adapter<TalkMenuAdapter.TalkMenuViewHolder> {

    private static final TaggedLogger logger = TaggedLogger.forClass(TalkMenuAdapter.class);

    public static class TalkMenuViewHolder extends RecyclerView.ViewHolder {
        public View menuButton;
        private TextView textView;
        /**
         * Stays null for text-only rows, so only bind code guarded by a non-empty region may touch
         * it.
         */
        private ImageView imageView;
        public ProgressBar progressBar;
        /**
         * Must equal the adapter's viewTypeImage, because onCreateViewHolder passes the adapter's
         * view type straight to this constructor. A mismatch would leave imageView null for image
         * rows.
         */
        private final int viewTypeImage = 0;

        public TalkMenuViewHolder(View itemView, int viewType) {
            super(itemView);

            menuButton = itemView.findViewById(R.id.menuButton);
            textView = itemView.findViewById(R.id.gridText);
            progressBar = itemView.findViewById(R.id.gridProgressBar);

            // Only the image layout contains an image view
            if (viewType == viewTypeImage) {
                imageView = itemView.findViewById(R.id.gridImage);
            }
        }
    }

    private final int viewTypeImage = 0;

    private final int viewTypeText = 1;

    private Context context;

    private List<Profile3> entries;

    private ResourceImageService imageLoader;

    private MenuClickListener listener;

    /**
     * Receives the tapped entry together with its holder, so the caller can reach the holder's
     * public menuButton and progressBar.
     */
    public interface MenuClickListener {
        void onMenuClick(Profile3 action, TalkMenuViewHolder holder);
    }

    public TalkMenuAdapter(Context context, List<Profile3> entries, MenuClickListener listener) {
        this.context = context;
        this.entries = entries;
        this.listener = listener;
        // The application context must be an App, or this cast throws. The service is fetched once
        // per adapter, and PagerAdapter creates a new adapter on every page bind.
        this.imageLoader = ((App) context.getApplicationContext()).getComponent().getService(ResourceImageService.class);
    }

    @Override
    public int getItemViewType(int position) {
        Profile3 entry = entries.get(position);
        // A non-empty region selects the image layout. onBindViewHolder repeats this test.
        if (!StringUtils.isEmpty(entry.getRegion())) {
            return viewTypeImage;
        }
        return viewTypeText;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no rows are requested.
        return entries == null ? 0 : entries.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final TalkMenuViewHolder holder, int position) {
        final Profile3 entry = entries.get(position);

        holder.textView.setText(entry.getAddress());
        // A fresh listener is attached on every bind, so a recycled button reports the entry bound
        // now and not the one it showed before.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick(entry, holder);
            }
        });

        // Text-only rows have no image view, so binding stops at the label and click for them.
        if (!StringUtils.isEmpty(entry.getRegion())) {
            // Any exception from the loader is discarded, and the image view is made visible
            // either way.
            try {
                imageLoader.displayProfileImage(context, entry.getRegion(), holder.imageView);
                holder.imageView.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
            holder.imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @NonNull
    public TalkMenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one. attachToRoot is false
        // because RecyclerView attaches the row itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        if (viewType == viewTypeImage) {
            itemView = inflater.inflate(R.layout.grid_row_talk_menu, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.grid_row_talk_menu_only_text, parent, false);
        }
        return new TalkMenuViewHolder(itemView, viewType);
    }
}
