/*
 * Fills one page's grid with emoticon images for a single category. The constructor copies the
 * category's map keys into a list, and each list position becomes one cell whose image is looked
 * up from its key. A click on a cell hands that key to the listener set through
 * setOnEmoticonSelectedListener. Cells appear in the map's key iteration order at construction
 * time.
 */
package com.pelsatix.messenger.view.emoticon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.EmoticonCategory;
import com.pelsatix.messenger.view.Emoticons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EmoticonGridAdapter extends RecyclerView.Adapter<EmoticonGridAdapter.EmoticonViewHolder> {
    /**
     * The keys are copied once at construction, and the positions passed to onBindViewHolder index
     * into this list, so later changes to the emoticon map are not reflected.
     */
    private final List<String> emoticonKeys;

    /**
     * This is read when a cell is clicked, not when it is bound, so whichever listener is set at
     * click time receives the key.
     */
    private EmoticonPagerAdapter.OnEmoticonSelectedListener listener;

    public EmoticonGridAdapter(EmoticonCategory category) {
        Map emoticons = Emoticons.getEmoticons(category);
        emoticonKeys = new ArrayList<>(emoticons.keySet());
    }

    @Override
    public int getItemCount() {
        return emoticonKeys.size();
    }

    @Override
    public void onBindViewHolder(@NonNull EmoticonViewHolder holder, int i) {
        String key = emoticonKeys.get(i);
        holder.emoticonImage.setImageResource(Emoticons.getResourceId(key));
        // A new click listener is attached on every bind because recycled holders move between
        // positions and must report their current key.
        holder.emoticonImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onEmoticonSelected(key);
            }
        });
    }

    @Override
    @NonNull
    public EmoticonViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.grid_emoticon, viewGroup, false);
        return new EmoticonViewHolder(view);
    }

    public void setOnEmoticonSelectedListener(EmoticonPagerAdapter.OnEmoticonSelectedListener listener) {
        this.listener = listener;
    }

    public static class EmoticonViewHolder extends RecyclerView.ViewHolder {
        private ImageView emoticonImage;
        public ProgressBar progressBar;

        public EmoticonViewHolder(View view) {
            super(view);
            // Image
            this.emoticonImage = view.findViewById(R.id.emoticonImage);
            this.progressBar = view.findViewById(R.id.gridProgressBar);
        }
    }
}
