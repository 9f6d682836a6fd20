/*
 * Shows Setting entries as a reorderable list and lets the user choose which are shown.
 * onViewCreated fetches Setting and FileInfo lists from the transport service, indexes the
 * FileInfo entries by file name and sorts the settings so entries with isEnabled() false come
 * first. PageAdapter binds each Setting to its FileInfo by name for title and icon; dragging a
 * row's handle reorders the list, and tapping a row flips its enabled flag, keeping between one
 * and five entries with the flag false. onStop writes each entry's list index into its limit and
 * saves the whole list.
 */
package com.pelsatix.messenger.view.fragment.setting.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.FileInfo;
import com.pelsatix.messenger.dao.Setting;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.util.CollectionUtils;

public class WebViewPageSettingFragment extends BaseFragment {

    private static final TaggedLogger logger = TaggedLogger.forClass(WebViewPageSettingFragment.class);

    private RecyclerView recyclerView;

    private PageAdapter adapter;

    private ItemTouchHelper itemTouchHelper;

    /**
     * FileInfo by file name, filled in onViewCreated; onBindViewHolder looks up each Setting's
     * name here.
     */
    private Map<String, FileInfo> pagesById = new HashMap<>();

    @Override
    protected int getSubtitleResId() {
        return R.string.title_webview_page_setting;
    }

    // Stores the current list order as each page's position
    private void savePageOrder() {
        // When loading failed, setPages was never called, so this is null and nothing is saved.
        List<Setting> setting = adapter.getPages();
        if (setting == null) {
            return;
        }

        for (int i = 0; i < setting.size(); ++i) {
            // Example: after dragging, the list [C, A, B] gets limits 0, 1, 2, which sortPages
            // reads back on the next load.
            setting.get(i).setLimit(i);
        }

        getTransportService().saveDevices(setting);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item added so far, including any from the superclass, leaving this screen
        // without option entries.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview_page_setting, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getMainActivity());

        recyclerView = (RecyclerView) view.findViewById(R.id.webViewPageList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), layoutManager.getOrientation()));

        // Dragging is allowed up and down; the swipe flags are 0, so swiping is disabled and
        // onSwiped has nothing to do.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Positions are read when the move happens; the adapter updates its list and
                // notifies the move, and returning true tells the helper the move was accepted.
                final int fromPosition = viewHolder.getAdapterPosition();
                final int toPosition = target.getAdapterPosition();
                adapter.movePage(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { /* empty */ }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (ClickGuard.allowClick()) {
            switch (item.getItemId()) {
                // Home only leaves the screen; the order is saved by onStop, not here.
                case android.R.id.home:
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on stop covers both leaving the screen and the app going to the background.
        savePageOrder();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new PageAdapter();

        List<FileInfo> tmpList = null;
        List<Setting> tmpSetting = null;

        tmpList = getTransportService().getStatusList();
        tmpSetting = getTransportService().getDeviceList();

        // Both lists are required: without them there is nothing to show or order, so the user is
        // sent to the talk list instead.
        if (CollectionUtils.isEmpty(tmpList) || CollectionUtils.isEmpty(tmpSetting)) {
            showLoadError(R.string.toast_failed_get_webview);
            return;
        }

        // Sorted before the adapter sees it, so the first display follows the stored limits.
        sortPages(tmpSetting);

        for (FileInfo each : tmpList) {
            pagesById.put(each.getFileName(), each);
        }

        // adapter was assigned above before setPages, which notifies through that field.
        adapter.setPages(tmpSetting);
        recyclerView.setAdapter(adapter);
    }

    private final void showLoadError(int message) {
        // Shows the error and replaces this screen with a new talk list fragment through
        // MainActivity.showFragment.
        ToastUtils.show(getActivity(), message);
        TalkListFragment f = TalkListFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(f, 2);
    }

    private void loadIcon(ImageView icon, String checksum) {
        // Reads the icon bytes by checksum on the io scheduler and sets the bitmap on the main
        // thread; on error the default web view drawable is shown, and the subscription is handed
        // to DisposableManager.
        DisposableManager.add(
                Single.fromCallable(new Callable<byte[]>() {
                    @Override
                    public byte[] call() throws Exception {
                        return getSecurityService().loadResource(checksum);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<byte[]>() {
                            @Override
                            public void onSuccess(byte[] data) {
                                Bitmap bitmap = BitmapUtils.decodeSampledBytes(data, 24);
                                icon.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                icon.setImageDrawable(getContext().getDrawable(R.drawable.ic_drawer_item_web_view));
                            }
                        })
        );
    }

    // Visible pages come first; within each group pages are ordered by position
    private void sortPages(List<Setting> setting) {
        // Example: A(enabled false, limit 3), B(true, 0), C(false, 1) sorts to C, A, B: equal
        // flags compare by limit, otherwise the entry whose isEnabled() is true goes after.
        Collections.sort(setting, new Comparator<Setting>() {
            @Override
            public int compare(Setting o1, Setting o2) {
                if ((!o1.isEnabled() && !o2.isEnabled()) || (o1.isEnabled() && o2.isEnabled())) {
                    if (o1.getLimit() == o2.getLimit()) {
                        return 0;
                    }
                    return (o1.getLimit() < o2.getLimit() ? -1 : 1);
                }

                if (o1.isEnabled()) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * The pages list is the same list the fragment saves in savePageOrder, so every move here changes
     * what gets stored. hiddenCount counts the entries whose isEnabled() is true.
     */
    public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {
        /**
         * The same List object passed to setPages; movePage and moveToEnd edit it in place.
         */
        private List<Setting> pages;

        /**
         * The click handler adjusts it after each toggle to match the flags; setPages recounts
         * from scratch.
         */
        private int hiddenCount = 0;

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, so the list shows nothing before setPages.
            return CollectionChecks.isNotEmpty(pages) ? pages.size() : 0;
        }

        public List<Setting> getPages() {
            return pages;
        }

        public int getVisibleCount() {
            // Number of entries with isEnabled() false, as long as hiddenCount matches the flags.
            return getItemCount() - hiddenCount;
        }

        public void setPages(List<Setting> pages) {
            this.pages = pages;
            hiddenCount = 0;

            for (Setting page : pages) {
                if (page.isEnabled()) {
                    ++hiddenCount;
                }
            }

            // Calls through the fragment's adapter field, which onViewCreated set to this
            // instance.
            adapter.notifyDataSetChanged();
        }

        private void movePage(int position, int toPosition) {
            // Example: [A, B, C, D] with movePage(0, 2): removing A gives [B, C, D], inserting at
            // 2 gives [B, C, A, D]; toPosition counts in the list after removal, as
            // notifyItemMoved expects.
            Setting page = pages.get(position);

            pages.remove(position);
            pages.add(toPosition, page);

            adapter.notifyItemMoved(position, toPosition);
        }

        private void moveToEnd(int position) {
            Setting page = pages.get(position);

            pages.remove(position);
            pages.add(page);

            // After appending, the entry sits at the last index, size - 1.
            adapter.notifyItemMoved(position, pages.size() - 1);
        }

        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_webview_page, parent, false);

            final PageViewHolder holder = new PageViewHolder(view);
            return holder;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
            Setting setting = pages.get(position);
            FileInfo info = pagesById.get(setting.getName());

            // With no matching FileInfo the row is blanked and its listeners cleared, so a
            // recycled row keeps no handlers from an earlier entry.
            if (info == null) {
                holder.titleView.setText(null);
                holder.iconView.setImageDrawable(null);
                holder.rowView.setOnClickListener(null);
                holder.handleView.setOnTouchListener(null);
                return;
            }

            holder.titleView.setText(info.getPath());
            loadIcon(holder.iconView, info.getChecksum());

            // Entries with isEnabled() true get the inactive style.
            if (setting.isEnabled()) {
                applyInactiveStyle(holder);
            } else {
                applyActiveStyle(holder);
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting the flag is refused when this is the last entry with the flag false,
                    // so at least one such entry remains.
                    if (!setting.isEnabled()) {
                        if (adapter.getVisibleCount() <= 1) {
                            ToastUtils.show(getContext(), R.string.toast_error_page_hide_limit);
                            return;
                        }

                        applyInactiveStyle(holder);
                        setting.setEnabled(true);

                        // getAdapterPosition gives the row's current index, which may differ from
                        // the bind-time position after earlier moves.
                        moveToEnd(holder.getAdapterPosition());
                        ++hiddenCount;
                        // Rebinds every row so styles and listeners match the new positions.
                        adapter.notifyDataSetChanged();

                    } else {
                        // Clearing the flag is refused once five entries already have it false.
                        if (adapter.getVisibleCount() >= 5) {
                            ToastUtils.show(getContext(), R.string.toast_error_page_show_limit);
                            return;
                        }

                        applyActiveStyle(holder);
                        setting.setEnabled(false);

                        // Moves the entry to the first slot after the block of entries with the
                        // flag false; getVisibleCount is read before hiddenCount drops. Example:
                        // six entries, three with the flag false, this one at index 4 moves to
                        // index 3, then the count becomes four.
                        movePage(holder.getAdapterPosition(), getVisibleCount());
                        --hiddenCount;
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Pressing the handle starts dragging the row
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(holder);
                    }
                    // Returns false so the touch still reaches the button's normal handling.
                    return false;
                }
            });
        }

        private void applyActiveStyle(PageViewHolder holder) {
            holder.titleView.setTextColor(getContext().getColor(R.color.activecolor));
            holder.checkView.setVisibility(View.VISIBLE);
            // Full opacity and a visible check mark; the inactive style uses alpha 50 and
            // INVISIBLE, which keeps the check's space so rows stay aligned.
            holder.iconView.setImageAlpha(255);
        }

        private void applyInactiveStyle(PageViewHolder holder) {
            holder.titleView.setTextColor(getContext().getColor(R.color.inactivecolor));
            holder.checkView.setVisibility(View.INVISIBLE);
            holder.iconView.setImageAlpha(50);
        }

        final class PageViewHolder extends RecyclerView.ViewHolder {
            View rowView;

            ImageView iconView;

            TextView titleView;

            ImageView checkView;

            ImageButton handleView;

            /**
             * Looks up the row's subviews once per inflated view; onBindViewHolder reuses them.
             */
            private PageViewHolder(View itemView) {
                super(itemView);

                rowView = itemView.findViewById(R.id.whole);
                iconView = (ImageView) itemView.findViewById(R.id.webViewIcon);
                titleView = (TextView) itemView.findViewById(R.id.rowWebViewTitle);
                checkView = (ImageView) itemView.findViewById(R.id.check);
                handleView = (ImageButton) itemView.findViewById(R.id.handle);
            }
        }
    }
}
