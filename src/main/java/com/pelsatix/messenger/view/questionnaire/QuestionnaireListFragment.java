/*
 * Lists the user's questionnaires, taken from QuestionnaireService as Event3 items, and opens one
 * in QuestionnaireFragment when its row is tapped. On each resume the fragment registers as a
 * refreshable with the app container and as a listener on the service. It then syncs on an IO
 * thread and puts the result into the adapter on the main thread. An empty result shows a dialog.
 * onPause undoes both registrations and dismisses that dialog. Pull-to-refresh runs the same sync,
 * and it is enabled only while the list is at its top.
 */
package com.pelsatix.messenger.view.questionnaire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Refreshable;
import io.reactivex.observers.DisposableCompletableObserver;
import com.pelsatix.messenger.dao.Event3;
import com.pelsatix.messenger.service.QuestionnaireService;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

public class QuestionnaireListFragment extends BaseFragment2 implements QuestionnaireService.QuestionnaireListener, Refreshable {

    private static final TaggedLogger LOG = TaggedLogger.forClass(QuestionnaireListFragment.class);
    /**
     * The adapter is created once per fragment and outlives its views; setItems replaces its whole
     * contents each time.
     */
    private QuestionnaireAdapter adapter = new QuestionnaireAdapter();
    private ListView listView;
    private TalkDateFormatter dateFormatter;
    private SwipeRefreshLayout refreshLayout;
    private AlertDialog allReleasedDialog;

    /**
     * Each call returns a new fragment with no arguments, so instances share nothing.
     */
    public static QuestionnaireListFragment getSession() {
        return new QuestionnaireListFragment();
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.title_questionnaire_list;
    }

    @Override
    protected boolean shouldShowProfile() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_questionnaire, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        refreshLayout.setColorSchemeResources(R.color.light_blue_500);
        // A swipe runs the full sync. Both onComplete and onError stop the spinner afterwards.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadQuestionnaires();
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before the click guard is checked, so a refused click still hides
        // it.
        KeyboardUtils.hideKeyboard(this);
        if (ClickGuard.allowClick()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // back button
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ApiClient) getAppContainer()).addRefreshable(this);
        // The formatter is rebuilt before loading starts, because createItemView formats every
        // row's deadline through it.
        dateFormatter = new TalkDateFormatter(getActivity());
        dateFormatter.updateBoundaries();
        loadQuestionnaires();
        // This is paired with removeListener in onPause, so the service's callbacks only reach a
        // resumed fragment.
        showForceCreatePassword().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ApiClient) getAppContainer()).removeRefreshable(this);
        getMainActivity().hideProgress();
        dismissAllReleasedDialog();
        showForceCreatePassword().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Refresh is on only while row 0 is at least partly visible. At firstVisibleItem 3
                // it is off, so a downward swipe scrolls the list instead of reloading it.
                if (firstVisibleItem == 0) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void refresh() {
        // No sync runs here; refresh() only calls the service's notifyVisibilityChanged(), whereas
        // a swipe calls loadQuestionnaires().
        showForceCreatePassword().notifyVisibilityChanged();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // The visible flag is ignored. The service's current list is shown again without a sync
        // and without the empty-list dialog.
        List<Event3> questionnaires2 = showForceCreatePassword().getQuestionnaires();
        adapter.setItems(questionnaires2);
    }

    @Override
    public void onAllAnsweredChanged(boolean allAnswered) {
    }

    /**
     * This maps Event3 fields onto a row: the title is the questionnaire id, the body is the shown
     * title, the location is the sender, the start time is the deadline, and a priority of 1 means
     * answered.
     */
    private final class QuestionnaireAdapter extends ItemListAdapter<Event3> {
        @Override
        protected View createItemView(int position, final Event3 item, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused, and a new one is inflated only when none is offered.
                convertView = getLayoutInflater().inflate(R.layout.row_questionnaire, parent, false);
            }
            // The id is captured as final, so the click listener below opens the questionnaire for
            // this row.
            final String questionnaireId = item.getTitle();
            final String deadline = dateFormatter.format2(item.getStartTime());
            QuestionnaireRowHolder holder = QuestionnaireRowHolder.bind(convertView);
            holder.titleView.setText(item.getBody());
            holder.senderView.setText(item.getLocation());
            holder.closingDateView.setText(getString(R.string.questionnaire_deadline, deadline));
            // Only a priority of exactly 1 shows the blue answered label. Any other value, such as
            // 0 or 2, shows red not answered.
            if (item.getPriority() == 1) {
                holder.unansweredView.setText(R.string.questionnaire_answered);
                holder.unansweredView.setBackgroundResource(R.drawable.round_text_view_blue);
            } else {
                holder.unansweredView.setText(R.string.questionnaire_not_answered);
                holder.unansweredView.setBackgroundResource(R.drawable.round_text_view_red);
            }
            // A fresh listener is set on every bind, replacing the one left on a recycled row so
            // that it opens the right id.
            holder.rowView.setOnClickListener(new ClickGuardListener() {
                @Override
                public void onGuardedClick(View view) {
                    // The network is checked when the delayed runnable runs, 300 ms after the tap,
                    // not at the tap itself.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isNetworkAvailable(getNetworkState())) {
                                QuestionnaireFragment questionnaireFragment = QuestionnaireFragment.newInstance(questionnaireId);
                                ((MainActivity) getActivity()).showFragment(questionnaireFragment, 1);
                            } else {
                                ToastUtils.showError(QuestionnaireListFragment.this.getContext(), R.string.toast_error_network_disconnected);
                            }
                        }
                    }, 300L);
                }
            });
            return convertView;
        }
    }

    private void loadQuestionnaires() {
        // The sync runs on Schedulers.io(), and both callbacks run on the main thread, where
        // touching the adapter and views is allowed. Each path hides the progress and stops the
        // refresh spinner.
        showLoadingMessage();
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                showForceCreatePassword().synchronizeQuestionnaires();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // The list is read back from the service after the sync. An empty result
                        // shows the all-released dialog.
                        List<Event3> items = showForceCreatePassword().getQuestionnaires();
                        adapter.setItems(items);
                        if (adapter.isEmpty()) {
                            showAllReleasedDialog();
                        }
                        getMainActivity().hideProgress();
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable error) {
                        getMainActivity().hideProgress();
                        refreshLayout.setRefreshing(false);
                        ToastUtils.showError(QuestionnaireListFragment.this.getContext(), R.string.toast_error_network_disconnected);
                    }
                }));
    }

    /**
     * Returns the QuestionnaireService; every service call in this fragment goes through here.
     */
    private QuestionnaireService showForceCreatePassword() {
        return getService(QuestionnaireService.class);
    }

    private void showAllReleasedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity(), R.style.ThemeDialogCustom)
                .setMessage(R.string.questionnaire_all_released)
                .setPositiveButton(R.string.button_ok, null);
        // Each call makes a new dialog and overwrites the reference, so onPause dismisses only the
        // latest one.
        allReleasedDialog = builder.create();
        allReleasedDialog.setCanceledOnTouchOutside(false);
        allReleasedDialog.show();
    }

    /**
     * Dismiss, then drop the reference, so repeated pauses do nothing further.
     */
    private void dismissAllReleasedDialog() {
        if (allReleasedDialog != null) {
            allReleasedDialog.dismiss();
            allReleasedDialog = null;
        }
    }

}
