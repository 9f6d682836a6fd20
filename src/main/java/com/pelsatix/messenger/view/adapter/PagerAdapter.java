/*
 * Shows a list of pages where each page is a four-column vertical grid of menu entries. Each
 * element of rows becomes one page. onCreateViewHolder inflates a layout that holds a nested
 * RecyclerView, and onBindViewHolder gives that nested list a new TalkMenuAdapter over the page's
 * entries. The same click listener is passed to every page unchanged.
 */
package com.pelsatix.messenger.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Profile3;

import java.util.List;

public final class PagerAdapter extends RecyclerView.Adapter<PagerAdapter.PagerViewHolder> {

    /**
     * Holds one page's nested grid. The layout manager is set once here, and only the adapter
     * changes on each bind.
     */
    public static class PagerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Columns per page. A page of 6 entries fills one row of 4 and a second row of 2.
         */
        final int spanCount = 4;
        private RecyclerView recyclerView;

        private PagerViewHolder(Context context, View itemView) {
            super(itemView);

            recyclerView = itemView.findViewById(android.R.id.list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false));
        }

        /**
         * A new adapter is built on every bind, so a recycled page never keeps entries from the
         * page it showed before.
         */
        private void bind(Context context, List<Profile3> actionList, TalkMenuAdapter.MenuClickListener listener) {
            TalkMenuAdapter adapter = new TalkMenuAdapter(context, actionList, listener);
            recyclerView.setAdapter(adapter);
        }
    }

    public Context context;
    private TalkMenuAdapter.MenuClickListener listener;
    /**
     * One inner list per page. getItemCount is its size, and position indexes it directly.
     */
    private List<List<Profile3>> rows;

    // コンストラクタ
    public PagerAdapter(Context context, List<List<Profile3>> rows, TalkMenuAdapter.MenuClickListener listener) {
        this.rows = rows;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final PagerViewHolder holder, int position) {
        holder.bind(context, rows.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    @NonNull
    public PagerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout must contain a RecyclerView with id android.R.id.list, or the
        // holder's constructor fails at setHasFixedSize.
        View itemView = inflater.inflate(R.layout.recycler_grid_talk_menu, parent, false);
        return new PagerViewHolder(context, itemView);
    }
}
