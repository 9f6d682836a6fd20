/*
 * Provides the pages of the emoticon picker, one for each category in a fixed list of three. Each
 * page holds a nested RecyclerView laid out as an eight-column vertical grid. Binding a page
 * creates an EmoticonGridAdapter for that page's category and passes down the listener given to
 * this adapter's constructor, so a click in any grid reaches that same listener. getIconResource
 * supplies an icon for each page position, using the same positions as the category list.
 */
package com.pelsatix.messenger.view.emoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.EmoticonCategory;

import java.util.ArrayList;
import java.util.List;

public final class EmoticonPagerAdapter extends RecyclerView.Adapter<EmoticonPagerAdapter.CategoryViewHolder> {
    private Context context;
    private OnEmoticonSelectedListener listener;
    private List<EmoticonCategory> categories;

    public EmoticonPagerAdapter(Context context, OnEmoticonSelectedListener listener) {
        this.context = context;
        this.listener = listener;

        // The page order is defined here: position 0 is SMILEY, 1 is EMOTION and 2 is OFFICE.
        // getIconResource relies on the same positions, so any reordering must change both.
        categories = new ArrayList<>(3);
        categories.add(EmoticonCategory.SMILEY);
        categories.add(EmoticonCategory.EMOTION);
        categories.add(EmoticonCategory.OFFICE);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int i) {
        EmoticonCategory category = categories.get(i);
        holder.bindCategory(category);
    }

    @Override
    @NonNull
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_grid_emoticon, viewGroup, false);
        return new CategoryViewHolder(context, view, listener);
    }

    /**
     * Returns the drawable resource of the icon for the category at the given position, or 0 if there is none.
     */
    public int getIconResource(int position) {
        // Icons are matched by position, not by category. For example, position 1 gives the
        // EMOTION page and the e_note icon, and any position outside 0 to 2 gives 0.
        switch(position){
            case 0:
                return R.drawable.e_smiley;
            case 1:
                return R.drawable.e_note;
            case 2:
                return R.drawable.e_bag;
            default:
                return 0;
        }
    }


    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        private OnEmoticonSelectedListener listener;

        private CategoryViewHolder(Context context, View itemView, OnEmoticonSelectedListener listener) {
            super(itemView);

            this.listener = listener;

            recyclerView = itemView.findViewById(android.R.id.list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 8, GridLayoutManager.VERTICAL, false));
        }

        private void bindCategory(EmoticonCategory category) {
            // A fresh grid adapter is built on every bind, so a recycled page holder drops the
            // previous category's keys and shows only the newly bound category.
            EmoticonGridAdapter adapter = new EmoticonGridAdapter(category);
            adapter.setOnEmoticonSelectedListener(listener);
            recyclerView.setAdapter(adapter);
        }
    }

    public interface OnEmoticonSelectedListener {
        void onEmoticonSelected(String emoticonKey);
    }
}
