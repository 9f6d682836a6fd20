/*
 * Lists the safety confirmations from SafetyConfirmationManager and keeps the manager's state in
 * step with them. Each load runs loadSubjects on a background thread. Back on the main thread, it
 * stores whether any required row is unanswered, enables or disables the home button and main
 * actions from that state, and fills the adapter; for an empty list it shows the all-released
 * dialog and clears the requested flag. Loads start on resume, on swipe refresh and on each
 * manager callback, and the fragment listens to the manager only between onResume and onPause.
 * Tapping a row schedules the answer screen through DelayedClickListener.
 */
package com.pelsatix.messenger.view.safety;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.service.SafetyConfirmationManager;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Safety Confirmation message list fragment
 */
public class SafetyConfirmationListFragment extends BaseFragment2 implements SafetyConfirmationManager.SafetyListener {

    private static final TaggedLogger LOG = TaggedLogger.forClass(SafetyConfirmationListFragment.class);

    /**
     * Rebuilt on every resume; the adapter formats each row's release date with it, and it is set
     * before the load started in onResume fills the adapter.
     */
    private TalkDateFormatter nameFormatter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;

    /**
     * Holds the all-released message dialog, not a progress view, so that onPause can dismiss it;
     * showAllReleasedDialog assigns a new one on each empty load.
     */
    private AlertDialog progressDialog;

    private SafetyAdapter adapter = new SafetyAdapter();

    /**
     * Creates a new {@link SafetyConfirmationListFragment}.
     *
     * @return the new {@link SafetyConfirmationListFragment}.
     */
    public static SafetyConfirmationListFragment getSession() {
        return new SafetyConfirmationListFragment();
    }

    /**
     * Looks up the SafetyConfirmationManager service; every manager call in this class goes
     * through it.
     */
    private SafetyConfirmationManager showForceCreatePassword() {
        return getService(SafetyConfirmationManager.class);
    }

    /**
     * Uses dismiss() and clears the field, so a second call, or a call with no dialog shown, does
     * nothing.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reads the manager's confirmed state. Navigation, search, the home button, the main actions
     * and the back-stack pop are each enabled only while this returns false.
     */
    private boolean isSafetyCompleted() {
        return showForceCreatePassword().isConfirmed();
    }

    /**
     * Runs loadSubjects on the IO scheduler and handles the result on the main thread, with the
     * subscription registered in DisposableManager. It is called on resume, on swipe refresh and
     * from each manager callback.
     */
    private void loadConfirmations() {
        DisposableManager.add(Single.fromCallable(new Callable<List<SafetyConfirmation>>() {
            @Override
            public List<SafetyConfirmation> call() throws Exception {
                return showForceCreatePassword().loadSubjects();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<List<SafetyConfirmation>>() {
                    @Override
                    public void onSuccess(List<SafetyConfirmation> safetyConfirmationList) {
                        // Stores true in the manager when any required row is unanswered. For
                        // example, rows [required and unanswered, optional] make allAnswered false
                        // and lead to setConfirmed(true). This runs before the two
                        // isSafetyCompleted reads below.
                        updateReleaseState(!allAnswered(safetyConfirmationList));
                        getSupportActionBarCompat().setHomeButtonEnabled(!isSafetyCompleted());
                        getMainActivity().setActionsEnabled(!isSafetyCompleted());
                        // Items are set before isEmpty is checked, so an empty result both clears
                        // the list and shows the all-released dialog with requested set to false.
                        adapter.setItems(safetyConfirmationList);
                        if (adapter.isEmpty()) {
                            showAllReleasedDialog();
                            showForceCreatePassword().setRequested(false);
                        } else {
                            showForceCreatePassword().setRequested(true);
                        }
                        // Success and error both end by hiding the progress and stopping the swipe
                        // spinner.
                        getMainActivity().hideProgress();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        getMainActivity().hideProgress();
                        swipeRefreshLayout.setRefreshing(false);
                        // Any load failure shows the network-disconnected message.
                        ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                    }
                }));
    }

    private void showAllReleasedDialog() {
        progressDialog = new AlertDialog.Builder(getMainActivity(), R.style.ThemeDialogCustom)
                .setMessage(R.string.safetyConfirmation_all_released)
                .setPositiveButton(R.string.button_ok, null)
                .create();
        // Touches outside do not close the dialog. The OK button has no listener, so it closes the
        // dialog through AlertDialog's default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onReset() {
        loadConfirmations();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_safety, viewGroup, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.light_blue_500);
        // A pull reloads the list the same way a resume does.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadConfirmations();
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every menu item, before the click guard is consulted.
        KeyboardUtils.hideKeyboard(this);
        // When allowClick returns false, the item is ignored here but still passed to super.
        if (ClickGuard.allowClick()) {
            // Toolbar back button
            if (item.getItemId() == android.R.id.home && !isSafetyCompleted()) {
                // Home pops the back stack only while safety is not completed. Once it is
                // completed, the press only reaches super.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        getMainActivity().hideProgress();
        // Dismisses the all-released dialog before the fragment leaves. Removing the listener
        // stops manager callbacks from starting loads while paused.
        dismissDialog();
        showForceCreatePassword().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh formatter with updated boundaries is ready before the load below, whose rows
        // format their dates with it.
        nameFormatter = new TalkDateFormatter(getActivity());
        nameFormatter.updateBoundaries();
        // Load the safety confirmation list.
        loadConfirmations();
        // Added after the load starts and removed in onPause, so each resume pairs one add with
        // one remove.
        showForceCreatePassword().addListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same adapter instance lives for the fragment's whole life, so each load only swaps
        // its items.
        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            /**
             * Enables the swipe refresh only while the first list item is the first visible one.
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected boolean shouldShowNavigation() {
        return !isSafetyCompleted();
    }

    @Override
    protected boolean shouldShowSearch() {
        return !isSafetyCompleted();
    }

    @Override
    protected boolean shouldShowProfile() {
        return false;
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.title_safety_confirmation_list;
    }

    /**
     * Redeclared so that OpenChatRunnable, in this package, can check the network.
     */
    @Override
    public NetworkStatus.State getNetworkState() {
        return super.getNetworkState();
    }

    @Override
    public boolean isNetworkAvailable(NetworkStatus.State state) {
        // Also exposed for OpenChatRunnable, which passes getNetworkState() into it.
        return super.isNetworkAvailable(state);
    }

    /**
     * Writes the flag straight to the manager's confirmed state; loadConfirmations passes true
     * when required rows are still unanswered.
     */
    private void updateReleaseState(boolean isReleased) {
        showForceCreatePassword().setConfirmed(isReleased);
    }

    @Override
    public void onConfirmedChanged(boolean confirmed) {
        // Either manager change triggers a full reload instead of an update to single rows.
        loadConfirmations();
    }

    @Override
    public void onStatusChanged(boolean hasAnswered, boolean isMandatory) {
        loadConfirmations();
    }

    /**
     * Returns true unless some row is required and unanswered; an empty list returns true. For
     * example, [required answered, optional unanswered] gives true, and any required unanswered
     * row gives false. The loop runs to the end, which does not change the result.
     */
    private boolean allAnswered(List<SafetyConfirmation> confirmationList) {
        boolean requiredAllConfirmed = true;
        for (SafetyConfirmation confirmation : confirmationList) {
            if (confirmation.isRequired() && !confirmation.isAnswered()) {
                requiredAllConfirmed = false;
            }
        }
        return requiredAllConfirmed;
    }

    @Override
    public void onAllAnsweredChanged2(boolean allAnswered) {

    }

    /**
     * Binds SafetyConfirmation items into row_safety views and reuses a recycled view when the
     * list supplies one.
     */
    final class SafetyAdapter extends ItemListAdapter<SafetyConfirmation> {
        private SafetyAdapter() {
        }

        @Override
        protected View createItemView(int position, final SafetyConfirmation item, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = getLayoutInflater().inflate(R.layout.row_safety, parent, false);
            }
            // Bind the data.
            final String subjectId = item.getUserId();
            final String badText = item.getDisplayName();
            SafetyRowHolder holder = SafetyRowHolder.from(view);
            holder.title.setText(item.getDisplayName());
            holder.broadcastDate.setText(nameFormatter.format2(item.getReleasedDate()));
            // Both branches set the text and the background, so a recycled view never keeps the
            // badge of its previous row.
            if (item.isAnswered()) {
                holder.answeredSign.setText(R.string.safetyConfirmation_answered);
                holder.answeredSign.setBackgroundResource(R.drawable.round_text_view_blue);
            } else {
                holder.answeredSign.setText(R.string.safetyConfirmation_not_answered);
                holder.answeredSign.setBackgroundResource(R.drawable.round_text_view_red);
            }
            // A new listener is attached on every bind, so a recycled row opens its current item,
            // not the one it showed before; badText carries the display name.
            holder.root.setOnClickListener(new DelayedClickListener(SafetyConfirmationListFragment.this, subjectId, badText));
            return view;
        }
    }
}
