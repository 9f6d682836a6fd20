/*
 * Lets the user search talks from a field placed in the action bar, showing saved search history
 * while the field is blank and server results otherwise. Each text change updates lastQuery and
 * then starts searchTalks or reloads history; both run a presence-service call on an io thread,
 * return to the main thread, and switch the list between the two adapters. Tapping a user or bot
 * result opens a chat, while rooms and invitations go through joinRoom, which fetches the room
 * first and turns failures into toasts, state cleanup and a fresh search. Long-pressing a result
 * opens a profile dialog.
 */
package com.pelsatix.messenger.view.talklist;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.constants.Talk;
import com.pelsatix.messenger.dao.Announcement;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.RestTimeoutException;
import com.pelsatix.messenger.rest.json.Response.SearchTalkResult;
import com.pelsatix.messenger.rest.json.Response.SearchTalkResults;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.FragmentErrorCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.dialog.MessageDialog;
import com.pelsatix.messenger.view.fragment.muc.MucFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SimpleTextWatcher;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.chat.TalkFragment;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;

public class TalkSearchFragment extends BaseFragment2 {

    private static final TaggedLogger LOG = TaggedLogger.forClass(TalkSearchFragment.class);

    private EditText searchInput;

    private View progressArea;

    /**
     * Text last seen by the watcher; search callbacks compare their own query with it so a
     * response for older text is dropped.
     */
    private String lastQuery;

    /**
     * Both adapters live as long as the fragment; setListAdapter switches which one the list
     * shows.
     */
    private final TalkResultAdapter talkResultAdapter = new TalkResultAdapter();

    private final HistoryAdapter historyAdapter = new HistoryAdapter();

    public static TalkSearchFragment newInstance() {
        return new TalkSearchFragment();
    }

    /**
     * Loads search history off the main thread and, on success, fills the history adapter and
     * makes it the list's adapter, which is how a blank field switches back from results to
     * history. Failures are only logged, so the list keeps whatever it showed before.
     */
    private void loadHistory() {

        // The disposable is registered with DisposableManager; this fragment keeps no reference to
        // it.
        DisposableManager.add(Single.fromCallable(
                new Callable<List<Announcement>>() {
                    @Override
                    public List<Announcement> call() throws Exception {

                        return getPresenceService().getTalkSettings();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Announcement>>() {
                    @Override
                    public void onSuccess(List<Announcement> list) {

                        historyAdapter.setItems(list);
                        setListAdapter(historyAdapter);
                    }

                    @Override
                    public void onError(Throwable e) {

                        LOG.error("getHistory", e);
                    }
                })
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps items from any earlier inflation from piling up beside this menu's
        // items.
        menu.clear();

        inflater.inflate(R.menu.talk_search, menu);

        // searchInput is still null before onViewCreated; the clear item shows only when the field
        // holds text, and the watcher's invalidateOptionsMenu reruns this check on each edit.
        if (searchInput != null && StringUtils.isNotEmpty(searchInput.getText())) {

            menu.findItem(R.id.clear).setVisible(true);
        } else {

            menu.findItem(R.id.clear).setVisible(false);
        }
    }

    @Override
    public boolean isOptionsMenuEnabled() {

        return true;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return false;
    }

    @Override
    protected boolean shouldHideToolbarTitle() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.base_list, container, false);
        // Pull-to-refresh is turned off for this list.
        content.findViewById(R.id.swipeRefresh).setEnabled(false);

        progressArea = content.findViewById(R.id.searchProgressBarArea);

        // The keyboard opens as the view is created, so typing can start at once.
        KeyboardUtils.showKeyboard(getActivity());

        return content;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // The keyboard is hidden before popping back so it does not stay open over the
                // previous screen.
                KeyboardUtils.hideKeyboard(getActivity());
                (getActivity()).getSupportFragmentManager().popBackStack();
                return true;

            // Emptying the field fires the text watcher, which sees blank text and reloads
            // history; this case has no return, so it falls through to the superclass call.
            case R.id.clear:

                searchInput.setText("");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Focus is cleared and requested again so the field ends up focused on each resume.
        searchInput.clearFocus();
        searchInput.requestFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // History is requested first because the field starts empty.
        loadHistory();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The search field lives in a custom action-bar view inflated without a parent, so its
        // size comes from the LayoutParams passed to setCustomView below.
        View v = inflater.inflate(R.layout.custom_action_bar_search_talks, null);
        searchInput = (EditText) v.findViewById(R.id.searchWord);

        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Refreshes the menu so the clear item's visibility follows the new text.
                getActivity().invalidateOptionsMenu();

                if (s.equals(lastQuery)) return;

                // lastQuery is updated before the new search starts, so callbacks of any earlier
                // request see a different value and treat themselves as stale.
                lastQuery = s.toString();

                // Whitespace-only text counts as blank, so typing only spaces shows history
                // instead of searching.
                if (StringUtils.isNotBlank(s)) {

                    searchTalks(s.toString());
                } else {

                    loadHistory();
                }
            }
        });

        getSupportActionBarCompat().setCustomView(v, new ActionBar.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens a one-to-one chat for a user or bot result; the second showFragment argument matches
     * the one joinRoom uses for rooms.
     */
    final void openTalk(String jid, String title) {

        TalkFragment toFragment = TalkFragment.newInstance(jid, title);
        getMainActivity().showFragment(toFragment, 1);
    }

    /**
     * Searches the server for query and shows the progress area until a matching response arrives;
     * blank queries do nothing.
     */
    private void searchTalks(final String query) {

        if (StringUtils.isNotBlank(query)) {

            progressArea.setVisibility(View.VISIBLE);

            DisposableManager.add(Single.fromCallable(
                    new Callable<SearchTalkResults>() {
                        @Override
                        public SearchTalkResults call() throws Exception {

                            return getPresenceService().searchTalks(query);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<SearchTalkResults>() {
                        @Override
                        public void onSuccess(SearchTalkResults value) {

                            // Worked case: typing "ab" then "abc" starts two searches; when "ab"
                            // returns, lastQuery is "abc", so its results are dropped and the
                            // progress area stays up for the "abc" search. If the field was
                            // cleared instead, no search is pending, so the progress area is
                            // hidden here.
                            if (!query.equals(lastQuery)) {
                                if (StringUtils.isBlank(lastQuery)) progressArea.setVisibility(View.GONE);
                                return;
                            }

                            talkResultAdapter.setItems(value.getTalks());
                            setListAdapter(talkResultAdapter);

                            progressArea.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Throwable e) {

                            LOG.error("searchTalks", e);

                            // Same staleness rule as onSuccess: an error for an old query leaves
                            // the progress area alone while a newer non-blank search runs;
                            // otherwise it is hidden. Errors never change the list.
                            if (!query.equals(lastQuery) && StringUtils.isNotBlank(lastQuery)) return;

                            progressArea.setVisibility(View.GONE);
                        }
                    })

            );
        }
    }

    /**
     * Fetches the room from the server on the async manager, then opens it in a MucFragment with
     * the given status, with a loading message shown meanwhile. Failures are mapped by type below;
     * the loading message is hidden in both the failure and the completion listener.
     */
    private void joinRoom(final String jid, final MucStatus mucStatus) {

        showLoadingMessage();

        getAsyncManager().submitRunnable(new Runnable() {

            @Override
            public void run() {

                getSettingsService().fetchRoomFromServer(jid);
            }
        })

                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void ignored) {

                        MucFragment toFragment = MucFragment.newInstance(jid, mucStatus);
                        getMainActivity().showFragment(toFragment, 1);
                    }
                })

                .addFailureListener(new FragmentErrorCallback(this) {
                    @Override
                    protected void handleError(Throwable e) {

                        hideLoadingMessage();

                        // The HTTP status picks the outcome: 401 reports an expired account, 400
                        // clears the room's unread state and 404 clears all of its state, and
                        // after either clear the search reruns with the field's current text.
                        if (e instanceof RestErrorException) {

                            HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();
                            switch (httpStatus) {

                                case UNAUTHORIZED:
                                    ToastUtils.show(getActivity(), R.string.toast_error_account_expired);
                                    break;

                                case BAD_REQUEST:
                                    getSettingsService().clearRoomUnread(jid);
                                    searchTalks(searchInput.getText().toString());
                                    ToastUtils.show(getActivity(), R.string.toast_error_muc_already_left);
                                    break;

                                case NOT_FOUND:
                                    getSettingsService().clearAllRoomState(jid);
                                    searchTalks(searchInput.getText().toString());
                                    ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                                    break;

                                default:
                                    ToastUtils.showError(getActivity());
                                    break;
                            }
                        } else if (e instanceof NotFoundRestException) {

                            // A NotFoundRestException is handled like the 404 status above: state
                            // cleared, search rerun and the removal toast shown.
                            getSettingsService().clearAllRoomState(jid);
                            searchTalks(searchInput.getText().toString());
                            ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                        } else if (e instanceof NetworkDisconnectedException || e instanceof RestTimeoutException) {

                            // Offline or timed out: if getRoom finds no local record the user gets
                            // a toast, otherwise the room is opened anyway, through
                            // replaceFragment instead of showFragment.
                            if (getSettingsService().getRoom(jid) == null) {

                                ToastUtils.show(getActivity(), R.string.toast_error_get_room_during_offline);
                            } else {

                                MucFragment toFragment = MucFragment.newInstance(jid, mucStatus);
                                getMainActivity().replaceFragment(toFragment);
                            }
                        } else {

                            ToastUtils.showError(getActivity());
                        }
                    }
                })

                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {

                        hideLoadingMessage();
                    }
                })
        ;
    }

    /**
     * List adapter for saved search history; each row puts its title in the field on tap and asks
     * to delete it on long press or on the delete icon.
     */
    protected final class HistoryAdapter extends ItemListAdapter<Announcement> {

        private HistoryAdapter() {
        }

        @Override
        protected View createItemView(int position, final Announcement item, View view, ViewGroup parent) {
            // A recycled row view is reused as is; the listeners below are set on every bind so
            // they always capture the current item.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_search_history, parent, false);
            }

            View whole = view.findViewById(R.id.whole);

            whole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Setting the text fires the watcher, which runs a search for this title; the
                    // cursor is then moved to the end of it.
                    searchInput.setText(item.getTitle());
                    searchInput.setSelection(item.getTitle().length());

                    getPresenceService().markTalkRead(item.getTitle());
                }
            });

            whole.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    confirmDelete(item);
                    // Returning true consumes the long press.
                    return true;
                }
            });

            TextView textView = (TextView) view.findViewById(R.id.history);
            textView.setText(item.getTitle());

            View deleteView = view.findViewById(R.id.deleteIcon);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    confirmDelete(item);
                }
            });

            return view;
        }

        /**
         * Builds a confirmation dialog in the fragment's loadingView field, naming the title; the
         * delete action removes it from search history and reloads the list, and each button
         * dismisses the dialog.
         */
        private void confirmDelete(final Announcement item) {

            loadingView = new MessageDialog(getMainActivity());
            ((MessageDialog)loadingView).setTitle(R.string.talk_search_dialog_title);
            ((MessageDialog)loadingView).setMessage(getString(R.string.talk_search_dialog_message, item.getTitle()));

            ((MessageDialog)loadingView).setPositiveAction(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog p1) {

                    getPresenceService().deleteSearchHistory(item.getTitle());
                    loadHistory();

                    loadingView.dismiss2();

                    return null;
                }
            }, R.string.menu_delete);

            ((MessageDialog)loadingView).setNegativeAction(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog dialog) {

                    loadingView.dismiss2();

                    return null;
                }
            });

            ((MessageDialog)loadingView).setCancelable(true);
            ((MessageDialog)loadingView).show();
        }
    }

    /**
     * List adapter for server search results, reusing rows through SearchTalkRowHolder's tag
     * cache.
     */
    protected final class TalkResultAdapter extends ItemListAdapter<SearchTalkResult> {

        private TalkResultAdapter() {
        }

        @Override
        protected View createItemView(int position, final SearchTalkResult result, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_search_talk, parent, false);
            }

            SearchTalkRowHolder holder = SearchTalkRowHolder.fromView(view);
            holder.nameText.setText(result.getName());

            // Stays 0 for invitations, which get a fixed icon and skip the profile image load
            // below; users, bots and rooms pass their own default to loadProfileImage.
            int defaultImageResId = 0;

            switch (Talk.Type.getByValue(result.getType())) {

                case USER:
                    defaultImageResId = R.drawable.ic_person;
                    break;

                case BOT:
                    defaultImageResId = R.drawable.ic_bot;
                    break;

                case ROOM:
                    defaultImageResId = R.drawable.ic_row_room;
                    break;

                case INVITATION:
                    holder.iconImage.setImageResource(R.drawable.ic_row_room_inviting);
                    break;
            }

            if (!result.getType().equals(Talk.Type.INVITATION.getValue())) {

                loadProfileImage(
                        result.getJid(),
                        holder.iconImage,
                        ProfileImage.Size.MEDIUM.getValue(),
                        defaultImageResId);
            }

            holder.rowView.setOnClickListener(new ClickGuardListener() {

                @Override
                protected void onGuardedClick(View v) {

                    // The current search text is passed to markTalkRead before the talk opens.
                    getPresenceService().markTalkRead(searchInput.getText().toString());

                    // Users and bots open a chat directly; rooms and invitations go through
                    // joinRoom, which fetches the room first and passes JOINED or INVITED on to
                    // MucFragment.
                    switch (Talk.Type.getByValue(result.getType())) {

                        case USER:
                        case BOT:

                            openTalk(result.getJid(), result.getName());
                            break;

                        case ROOM:
                            joinRoom(result.getJid(), MucStatus.JOINED);
                            break;

                        case INVITATION:
                            joinRoom(result.getJid(), MucStatus.INVITED);
                            break;
                    }
                }
            });

            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // When not connected to the server the long press is still consumed, but no
                    // dialog opens.
                    if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                        return true;
                    }

                    // The dialog's openTalk button is shown only for users and bots when
                    // isSucEnabled is true, or for rooms when isLargeGroupEnabled is true;
                    // invitations never get it.
                    View view = createProfileDialog(result.getJid(), result.getName());

                    if (result.getType().equals(Talk.Type.USER.getValue()) || result.getType().equals(Talk.Type.BOT.getValue())) {

                        if (getNetworkService().isSucEnabled()) {

                            view.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);

                            view.findViewById(R.id.openTalk).setOnClickListener(new ClickGuardAltListener() {

                                @Override
                                protected void onGuardedClick(View v) {

                                    // The action runs 300 ms after the tap through the fragment's
                                    // handler, and the dialog is then dismissed.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            openTalk(result.getJid(), result.getName());
                                            dismissAlertDialog();
                                        }
                                    }, 300);
                                }
                            });
                        }
                    } else if (result.getType().equals(Talk.Type.ROOM.getValue())) {

                        if (getNetworkService().isLargeGroupEnabled()) {

                            view.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.openTalk).setOnClickListener(new ClickGuardAltListener() {
                                @Override
                                protected void onGuardedClick(View v) {

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            joinRoom(result.getJid(), MucStatus.JOINED);
                                            dismissAlertDialog();
                                        }
                                    }, 300);
                                }
                            });
                        }
                    }
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setView(view)
                            .show();

                    // Widened to full width after show(); height follows the content.
                    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    return true;
                }
            });

            return view;
        }
    }
}
