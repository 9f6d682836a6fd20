/*
 * Builds a stamp picker in which each row is one stamp set. If the stamp service holds any stamps
 * when the adapter is constructed, an extra history row sits at position 0 and every later
 * position maps to the item at position minus one. Rows for sets the service already has show a
 * four-column grid of stamps. Other rows show a description and a download button; the button
 * opens a size dialog and then fetches the set off the main thread with RxJava, filling the row's
 * grid on success. Taps and double taps on grid cells go to the StampClickListener with the stamp
 * and its cell holder.
 */
package com.pelsatix.messenger.view.fragment.stamp;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Attachment;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.service.StampService;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

public class StampAdapter extends RecyclerView.Adapter<StampAdapter.StampViewHolder> {

    private static final TaggedLogger logger = TaggedLogger.forClass(StampAdapter.class);

    private Context context;
    private List<Attachment> items;
    private LayoutInflater inflater;
    private StampService stampService;
    /**
     * Loaded in the constructor and reloaded each time the history row is bound.
     */
    private List<Stamp> historyStamps;
    /**
     * Computed once in the constructor and not updated afterwards, so it fixes for the adapter's
     * lifetime whether the one-position offset applies.
     */
    private boolean hasHistory;
    private StampClickListener listener;

    public StampAdapter(Context context, List<Attachment> items, StampClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // The service is taken from the application's component, so the context's application
        // context must be an App.
        stampService = ((App) context.getApplicationContext()).getComponent().getService(StampService.class);
        historyStamps = stampService.getAllStamps();
        hasHistory = !CollectionUtils.isEmpty(historyStamps);
    }

    /**
     * With a history row, position 0 is HISTORY and position 3 reads items.get(2); without one,
     * position maps directly. A set the service already has is AVAILABLE even if it is read;
     * otherwise isRead selects UPDATE, else DOWNLOAD.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (hasHistory) {
            if (position == 0) {
                viewType = StampViewType.HISTORY.getValue();
                return viewType;
            } else {
                position--;
            }
        }
        Attachment item = items.get(position);
        if (stampService.hasStamp(item.getName())) {
            viewType = StampViewType.AVAILABLE.getValue();
        } else if (item.isRead()) {
            viewType = StampViewType.UPDATE.getValue();
        } else {
            viewType = StampViewType.DOWNLOAD.getValue();
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // One extra row for history; for example, 5 items with history give 6 rows.
        return hasHistory ? count + 1 : count;
    }

    @Override
    public void onBindViewHolder(@NonNull StampViewHolder holder, int position) {
        // Applies the same offset of one that getItemViewType uses, so both index the same item.
        int stampIndex = position;
        if (hasHistory) {
            stampIndex = position - 1;
        }

        if (getItemViewType(position) == StampViewType.HISTORY.getValue()) {
            // The history row reloads every stored stamp on each bind, so stamps added since
            // construction appear.
            holder.setStamps(historyStamps = stampService.getAllStamps());
        } else if (getItemViewType(position) == StampViewType.AVAILABLE.getValue()) {
            Attachment item = items.get(stampIndex);
            holder.setStamps(stampService.getStampsBySetId(item.getName()));
        } else {
            // UPDATE and DOWNLOAD rows both reach this branch and get the same download button;
            // the item's getWidth value is passed on as the size shown in the dialog text.
            final Attachment item = items.get(stampIndex);
            Button button = (Button) holder.itemView.findViewById(
                    R.id.buttonDownload);
            button.setVisibility(View.VISIBLE);
            View description = holder.itemView.findViewById(R.id.description);
            description.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String name = item.getName();
                    final int files = item.getWidth();
                    showDownloadDialog(holder, name, files);
                }
            });
        }
    }

    @Override
    @NonNull
    public StampViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is kept in a field because showDownloadDialog reuses it; it is set only
        // once a holder has been created.
        inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.recycler_grid_stamp, parent, false);
        TextView textView = (TextView) v.findViewById(R.id.description);

        // toType maps any unknown value to DOWNLOAD. HISTORY and AVAILABLE rows hide the
        // description and button and show the grid. UPDATE and DOWNLOAD rows leave the grid as the
        // layout defines it and differ only in the description text.
        StampViewType type = StampViewType.toType(viewType);
        switch (type) {
            case HISTORY:
            case AVAILABLE:
                textView.setVisibility(View.GONE);
                View description = v.findViewById(R.id.description);
                description.setVisibility(View.GONE);
                Button button = (Button) v.findViewById(R.id.buttonDownload);
                button.setVisibility(View.GONE);
                View list = v.findViewById(android.R.id.list);
                list.setVisibility(View.VISIBLE);
                break;
            case UPDATE:
                View descriptionView = v.findViewById(R.id.description);
                descriptionView.setVisibility(View.VISIBLE);
                Button update = (Button) v.findViewById(R.id.buttonDownload);
                update.setVisibility(View.VISIBLE);
                textView.setText(R.string.description_update_stamps);
                break;
            case DOWNLOAD:
                View v2 = v.findViewById(R.id.description);
                v2.setVisibility(View.VISIBLE);
                Button button2 = (Button) v.findViewById(R.id.buttonDownload);
                button2.setVisibility(View.VISIBLE);
                textView.setText(R.string.description_download_stamps);
                break;
        }

        return new StampViewHolder(context, v, listener);
    }

    private void showDownloadDialog(final StampViewHolder holder, final String name, int size) {
        // The dialog view is inflated without a parent. The negative button only dismisses, and
        // the positive button starts the download through ClickAction.
        View view = inflater.inflate(R.layout.dialog_download_stamp, null);
        TextView textView = (TextView) view.findViewById(R.id.textFileSize);
        textView.setText(context.getResources().getString(R.string.dialog_download_stamps_size, size));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view);
        builder.setNegativeButton(R.string.button_not_now, null);
        builder.setPositiveButton(R.string.button_download, new ClickAction() {
            @Override
            protected void performAction() {
                downloadStamps(holder, name);
            }
        });
        builder.show();
    }

    private void downloadStamps(final StampViewHolder holder, final String name) {
        // The description and button are hidden before the request starts, so the row offers no
        // second download while this one is running.
        holder.itemView.findViewById(R.id.downloadProgressBar).setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.description).setVisibility(View.GONE);
        holder.itemView.findViewById(R.id.buttonDownload).setVisibility(View.GONE);

        // fetchStamps runs on the io scheduler and the callbacks run on the main thread, so both
        // may touch the row's views. The subscription is registered with DisposableManager.
        DisposableManager.add(Single.fromCallable(new Callable<List<Stamp>>() {
            @Override
            public List<Stamp> call() throws Exception {
                return stampService.fetchStamps(name);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<List<Stamp>>() {
            @Override
            public void onSuccess(List<Stamp> stamps) {
                // A null or empty result restores the download controls and returns here.
                if (CollectionUtils.isEmpty(stamps)) {
                    holder.itemView.findViewById(R.id.downloadProgressBar).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.description).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.buttonDownload).setVisibility(View.VISIBLE);
                    return;
                }
                // On success the description and button stay hidden, and the row now shows the
                // fetched stamps in its grid.
                holder.itemView.findViewById(R.id.downloadProgressBar).setVisibility(View.GONE);
                holder.setStamps(stamps);
                holder.itemView.setClickable(true);
            }

            @Override
            public void onError(Throwable e) {
                // A RestErrorException with status 403 shows the forbidden message and is not
                // logged. Every other error shows the generic download message and is logged. In
                // every case the download controls are shown again afterwards.
                if (e instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();

                    if (HttpStatus.FORBIDDEN == httpStatus) {
                        ToastUtils.showError(context, R.string.toast_error_forbidden_stamp);
                    } else {
                        ToastUtils.showError(context, R.string.toast_error_download_stamp);
                        logger.error("Failed to fetch stamp set.", e);
                    }
                } else {
                    ToastUtils.showError(context, R.string.toast_error_download_stamp);
                    logger.error("Failed to fetch stamp set.", e);
                }

                holder.itemView.findViewById(R.id.downloadProgressBar).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.description).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.buttonDownload).setVisibility(View.VISIBLE);
                holder.itemView.setClickable(true);
            }
        }));
    }

    /**
     * Each holder owns one inner grid RecyclerView with four columns and a gesture detector. It
     * registers itself as an item touch listener, so it sees touches on the grid without taking
     * them over.
     */
    public static class StampViewHolder extends RecyclerView.ViewHolder implements RecyclerView.OnItemTouchListener {

        private final int spanCount = 4;
        private StampImageAdapter innerAdapter;
        private RecyclerView recyclerView;
        private StampClickListener listener;
        private androidx.core.view.GestureDetectorCompat gestureDetector;
        private List<Stamp> stamps;

        private StampViewHolder(Context context, View itemView, StampClickListener listener) {
            super(itemView);
            this.listener = listener;
            recyclerView = (RecyclerView) itemView.findViewById(
                    android.R.id.list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false));
            gestureDetector = new androidx.core.view.GestureDetectorCompat(context, new StampGestureListener());
        }

        /**
         * The first call creates the inner adapter and registers this holder as a touch listener.
         * Later calls only swap the list, so the listener is never added twice. The stamps field
         * always refers to the list the inner adapter shows, which the gesture handlers index.
         */
        public void setStamps(List<Stamp> stampImages) {
            this.stamps = stampImages;
            if (innerAdapter == null) {
                innerAdapter = new StampImageAdapter(stampImages);
                recyclerView.setAdapter(innerAdapter);
                recyclerView.addOnItemTouchListener(this);
            } else {
                innerAdapter.updateStamps(stampImages);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Every event is fed to the detector. Returning false leaves scrolling and other
            // handling to the grid, which also means onTouchEvent below never receives events.
            gestureDetector.onTouchEvent(e);
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private class StampGestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = recyclerView.getChildAdapterPosition(child);
                // A touch outside any cell gives a null child and a negative position; that case
                // is ignored, so the gesture is not consumed.
                if (position < 0) {
                    return false;
                }

                Stamp stamp = stamps.get(position);
                StampImageAdapter.StampImageViewHolder viewHolder = (StampImageAdapter.StampImageViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                // The holder comes from findViewHolderForAdapterPosition and can be null if that
                // position has no holder laid out.
                listener.onStampDoubleTapped(stamp, viewHolder);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // GestureDetector confirms a single tap only after the double-tap timeout passes,
                // so a double tap never also fires onStampTapped.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = recyclerView.getChildAdapterPosition(child);
                if (position < 0) {
                    return false;
                }

                Stamp stamp = stamps.get(position);
                StampImageAdapter.StampImageViewHolder viewHolder = (StampImageAdapter.StampImageViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                listener.onStampTapped(stamp, viewHolder);
                return true;
            }
        }
    }

    //StampViewHolderのイベントここに追加
    public interface StampClickListener {

        void onStampTapped(Stamp stamp, StampImageAdapter.StampImageViewHolder holder);

        void onStampDoubleTapped(Stamp stamp, StampImageAdapter.StampImageViewHolder holder);
    }
}
