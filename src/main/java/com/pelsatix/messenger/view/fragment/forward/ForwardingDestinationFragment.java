/*
 * Lets the user choose where a forwarded message goes, across a tabbed pager of talk, user and
 * room pages and a search bar in the action bar. Each page swap rebuilds the action bar: a plain
 * title on the talk page, or a search view whose hint and visibility depend on the page. Searches
 * run on the async queue and push their results into the user tree or room session of the page
 * adaptor. The shared destinations list holds the selection. On confirmation that list, the
 * adaptor and the current page position are saved into this fragment's arguments so that
 * onCreateView can rebuild the same state when the user comes back.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.http.HttpTimeOutException;
import com.pelsatix.messenger.http.UserNotFoundHttpException;
import com.pelsatix.messenger.service.UserInfo;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Serves as the listener for its own search view. Submit runs a keyword search on the current
 * page, while closing the view or clearing its text re-applies the saved selection to the pages.
 */
public class ForwardingDestinationFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Shared by searchUsers and customizeSearchView for their debug and error logs.
     */
    private static final TaggedLogger LOG2             = TaggedLogger.forClass(ForwardingDestinationFragment.class);
    /**
     * Argument key for the message passed to newInstance; confirmForwarding reads it back.
     */
    private static final String       FORWARDING_MESSAGE_KEY         = "forwardingMessage";
    /**
     * Argument keys written by confirmForwarding's result listener and read back in onCreateView
     * to restore the selection, the adaptor and the page position.
     */
    private static final String       FORWARDING_DESTINATION_LIST_KEY = "forwardingDestinationList";
    private static final String       FORWARDING_PAGE_ADAPTOR_KEY    = "forwardingPageAdaptor";
    private static final String       PAGE_ADAPTOR_POSITION_KEY      = "pageAdaptorPosition";

    /**
     * Root of the inflated tab layout; onQueryTextSubmit moves focus here so the search field
     * loses focus.
     */
    private View              rootView;
    /**
     * Assigned only when the user or room page is selected, and shown and hidden by searchUsers
     * and searchRooms.
     */
    private View              loadingView;
    private ForwardingMessage forwardingMessage;
    /**
     * Title of the page in view, compared against the adaptor's PAGE_ constants to pick the action
     * bar, search hint and search target.
     */
    private String            currentPageTitle;
    private SearchView        searchView;
    /**
     * Serializable so it can be stored in the arguments and reused in place of a new adaptor when
     * the view is recreated.
     */
    private ForwardingPageAdaptor pageAdaptor;

    /**
     * 表示対象となるForwarding先リスト.
     */
    private ArrayList<DisplayForwardingDestination> destinations;

    /**
     * The message goes in as a Serializable argument and is not read until confirmForwarding.
     */
    public static ForwardingDestinationFragment newInstance(ForwardingMessage forwardingMessage) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(FORWARDING_MESSAGE_KEY, forwardingMessage);

        ForwardingDestinationFragment fragment = new ForwardingDestinationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.custom_action_bar_tab, container, false);

        Button confirmButton = (Button) rootView.findViewById(R.id.messageForwardingConfirmationButton);
        // Shows the number of selected destinations, falling back to 0 before the list exists.
        confirmButton.setText(getString(R.string.button_confirm_forwarding_message, (destinations != null? destinations.size() : 0)));

        // ClickGuardListener wraps the click, and confirmForwarding does nothing when no
        // destination is selected.
        rootView.findViewById(R.id.messageForwardingConfirmationButton)
                .setOnClickListener(new ClickGuardListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        confirmForwarding();
                    }
                }
        );

        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);

        // Keeps pages within three positions of the current one alive, so the child page fragments
        // keep their check state while the user switches tabs.
        pager.setOffscreenPageLimit(3);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (position >= 0) {
                    int currentIndex = pager.getCurrentItem();

                    // The current item is re-read from the pager instead of using position, and
                    // its title decides the action bar set up below.
                    currentPageTitle = (String) pageAdaptor.getPageTitle(currentIndex);

                    if (pageAdaptor.PAGE_TALK.equals(currentPageTitle)) {
                        // The talk page has no search, so the plain title bar replaces the search
                        // view and the talk list is redrawn to show check changes made on other
                        // pages.
                        setupDestinationActionBar();

                        ((ForwardingTalkFragment)pageAdaptor.getItem(currentIndex)).getAdapter().notifyDataSetChanged();
                    }
                    else {
                        setupSearchView();

                        customizeSearchView(searchView, currentPageTitle);

                        // Looks the search view up through the activity because it sits in the
                        // action bar custom view and not in this fragment's layout.
                        getActivity().findViewById(R.id.searchUsers).setVisibility(View.VISIBLE);

                        if (pageAdaptor.PAGE_USER.equals(currentPageTitle)) {
                            ForwardingDestinationTreeFragment treeFragment = (ForwardingDestinationTreeFragment)  pageAdaptor.getItem(currentIndex);

                            // The view returned by showForcePasswordCreate becomes loadingView for
                            // the next user search, and resetTree then redraws the tree from the
                            // shared selection.
                            loadingView = treeFragment.showForcePasswordCreate();

                            treeFragment.resetTree();

                        } else if (pageAdaptor.PAGE_ROOM.equals(currentPageTitle)) {

                            ForwardingRoomFragment roomFragment = (ForwardingRoomFragment) pageAdaptor.getItem(currentIndex);

                            // Same hand-off for rooms: showForceCreatePassword supplies
                            // loadingView and the session is redrawn.
                            loadingView = roomFragment.showForceCreatePassword();

                            roomFragment.getSession().notifyDataSetChanged();

                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Bundle arguments = getArguments();

        // Arguments carrying a saved list mean confirmForwarding ran before, so that list replaces
        // the field. Otherwise an existing list is kept and a new one is made only when none
        // exists.
        if (arguments.containsKey(FORWARDING_DESTINATION_LIST_KEY)) {
            destinations = (ArrayList<DisplayForwardingDestination>) arguments.getSerializable(FORWARDING_DESTINATION_LIST_KEY);;
        }
        else if (destinations == null){
            destinations = new ArrayList<>();
        }

        if (arguments.containsKey(FORWARDING_PAGE_ADAPTOR_KEY)) {
            // Reuses the adaptor saved by confirmForwarding, giving it this fragment's page flags
            // and the restored list before the pager attaches to it.
            pageAdaptor  = (ForwardingPageAdaptor) arguments.getSerializable(FORWARDING_PAGE_ADAPTOR_KEY);

            pageAdaptor.setFragments(isRoomPageEnabled(), isUserPageEnabled(), destinations);

            //resume状態に戻ってきた場合は、状態変更されている可能性ありのためrefreshを呼び出す。
            if (destinations.size() != 0) {
                // An empty selection has nothing to re-apply, so the refresh runs only when
                // destinations were saved.
                refreshCheckedState();
            }
        }
        //初回処理
        else {
            // First visit: the adaptor uses the child fragment manager, so its page fragments are
            // owned by this fragment.
            pageAdaptor = new ForwardingPageAdaptor(this.getChildFragmentManager(), this.getContext(),
                    isRoomPageEnabled(), isUserPageEnabled(), destinations);
        }

        pager.setAdapter(pageAdaptor);

        // Restores the title for the saved page position, or for page 0 when none was saved, e.g.
        // on the first visit.
        currentPageTitle = (String) pageAdaptor.getPageTitle(arguments.getInt(PAGE_ADAPTOR_POSITION_KEY, 0));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        tabs.setViewPager(pager);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item hides the keyboard first; only Home is handled here, by popping the
        // activity back stack.
        KeyboardUtils.hideKeyboard(getActivity());

        int itemId = item.getItemId();
        switch (itemId) {

            case android.R.id.home: {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view starts with the title bar; the search view appears only once a user or room
        // page is selected.
        setupDestinationActionBar();
    }

    @Override
    public boolean onQueryTextSubmit(String keyword) {
        // Taking focus off the search field hides its cursor before the search starts. Returning
        // true marks the submit as handled by this listener.
        rootView.requestFocus();
        searchByKeyword(keyword);
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning true tells SearchView not to apply its default close handling of clearing and
        // iconifying. The pages are refreshed from the saved selection instead.
        refreshCheckedState();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the query, by typing or by the focus listener in setupSearchView, drops search
        // results and re-applies the saved selection.
        if (StringUtils.isEmpty(newText)) {
            refreshCheckedState();
        }
        return true;
    }

    private void confirmForwarding(){
        //選択したFragmentで保持しているChecked情報（Talk）を、ここで集約する処理をする。
        final ForwardingFragment fragment = ForwardingFragment.newInstance(forwardingMessage = (ForwardingMessage) getArguments().getSerializable(FORWARDING_MESSAGE_KEY), destinations);
        // The ForwardingFragment above is built from the argument message and the same
        // destinations list before this check. With no destinations nothing else happens.
        if (destinations.size() != 0) {
            showLoadingDialog();
            //個人間トークで組織情報が未取得の宛先について、組織情報を取得する。
            getAsyncQueue()
                    .submitRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the main thread and fills organization data for one-to-one
                            // (SUC) destinations that lack it. It uses the local user's folder as
                            // the organization id and status as the name, and asks the
                            // organization service whether that id exists.
                            for(DisplayForwardingDestination destination : destinations){
                                if(destination.getType() == TalkType.SUC.getValue() && destination.getOrganizationId() == null){
                                    Message2 user = getSessionManager().findLocalUser(destination.getJid());
                                    destination.setOrganizationId(user.getFolder());
                                    destination.setOrganizationName(user.getStatus());
                                    destination.setOrganizationPublic(getOrganizationService().hasOrganization(user.getFolder()));
                                }
                            }
                        }
                    })
                    .addResultListener(new ResultListener<Void>() {
                        @Override
                        public void onResult(Void result) {
                            // Saving into this fragment's own arguments lets onCreateView restore
                            // the list, the adaptor and the tab after the user navigates back.
                            Bundle arguments = getArguments();
                            if (destinations != null) {
                                arguments.putSerializable(FORWARDING_DESTINATION_LIST_KEY, destinations);
                            }

                            arguments.putSerializable(FORWARDING_PAGE_ADAPTOR_KEY, pageAdaptor);

                            // Stores the position as the adaptor maps the current title, so the
                            // restored title matches the tab that was showing.
                            arguments.putInt(PAGE_ADAPTOR_POSITION_KEY, pageAdaptor.getPositionByTitle(currentPageTitle));

                            // Only after the lookups finish is the main menu hidden and the
                            // forwarding screen shown.
                            hideMainMenu();
                            ((MainActivity) getActivity()).showFragment(fragment, 1);
                        }
                    });
        }
    }

    private void setupSearchView() {
        // Inflated with no parent because it becomes the action bar's custom view, which needs
        // DISPLAY_SHOW_CUSTOM set.
        View searchUsersView = LayoutInflater.from(getActivity())
                .inflate(R.layout.custom_action_bar_search_usres, null);

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(searchUsersView);

        searchView = (SearchView) searchUsersView.findViewById(R.id.searchUsers);

        searchView.setOnQueryTextListener(this);

        // Starts collapsed to its icon; submit gets a visible button.
        searchView.setIconified(true);

        searchView.setSubmitButtonEnabled(true);

        searchView.setOnCloseListener(this);

        // When the user page search field gains focus the query is emptied, which reaches
        // onQueryTextChange with empty text and so refreshes the checks.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (pageAdaptor.PAGE_USER.equals(currentPageTitle) && hasFocus) {
                    searchView.setQuery("", false);
                }
            }
        });

        // With no title yet, the talk page is assumed, and customizeSearchView then hides the
        // search view.
        if (currentPageTitle == null) {
            currentPageTitle = pageAdaptor.PAGE_TALK;
        }

        customizeSearchView(searchView, currentPageTitle);
    }

    /**
     * Swaps in the title bar with the talk icon area hidden. Display options are left as they are,
     * so they still show the custom view.
     */
    private void setupDestinationActionBar() {

        // Hides the keyboard a search field may have left open before the search view is swapped
        // out.
        KeyboardUtils.hideKeyboard(getActivity());

        View toolBarView = LayoutInflater
                .from(getActivity()).inflate(R.layout.custom_action_bar_muc, null);

        TextView actionBarTitle = (TextView) toolBarView.findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(R.string.title_forwarding_destination_check);

        View talkIconArea = toolBarView.findViewById(R.id.talkIconArea);
        talkIconArea.setVisibility(View.GONE);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(toolBarView);
    }

    private void customizeSearchView(SearchView searchView,String page) {

        // Relies on the search text view having the id search_src_text; the same view is fetched
        // again below as an AutoCompleteTextView.
        int searchHintId = R.id.search_src_text;
        View searchUser = searchView.findViewById(searchHintId);

        try {
            // カーソルを白で表示させる
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(searchHintId);
            searchTextView.setTextColor(getActivity().getColor(R.color.white));
            searchTextView.setHintTextColor(getActivity().getColor(R.color.whitesmoke));
            // Caps search input at 100 characters.
            searchTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

            // Writes 0 into TextView's private mCursorDrawableRes field by reflection. If the
            // field or the class below cannot be found, the exception skips the rest of the block,
            // including the visibility and hint changes, and is only logged.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0);

            Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            // The hint starts with three spaces, so a user page hint reads as the spaces followed
            // by the user keyword text. On the talk page the hint is only the spaces.
            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");

            if (pageAdaptor.PAGE_TALK.equals(page)) {
                // The search view carries the searchUsers id itself, so this lookup returns the
                // view itself. INVISIBLE hides it on the talk page but keeps its place in the bar.
                searchView.findViewById(R.id.searchUsers).setVisibility(View.INVISIBLE);
            } else if (pageAdaptor.PAGE_USER.equals(page)) {
                ssb.append(getString(R.string.hint_search_user_keyword));
                searchView.findViewById(R.id.searchUsers).setVisibility(View.VISIBLE);

            } else if (pageAdaptor.PAGE_ROOM.equals(page)) {
                ssb.append(getString(R.string.hint_search_room_keyword));
                searchView.findViewById(R.id.searchUsers).setVisibility(View.VISIBLE);
            }

            // Looks up setHint on the SearchAutoComplete class and invokes it on the text view
            // with the built hint.
            Method methodSetHint = clazz.getMethod("setHint", CharSequence.class);
            methodSetHint.invoke(searchUser, ssb);

        } catch (Exception e) {
            LOG2.error("Failed to customize SearchView", e);
        }
    }

    /**
     * 選択済みの宛先をもとに各ページのチェック状態を更新する.
     */
    private void refreshCheckedState() {

        // Sorts the saved selection by type: one-to-one (SUC) entries get their organization
        // lookup queued, and every other type is handed to the room page.
        List<DisplayForwardingDestination> talkDestinations = new ArrayList<>();

        List<DisplayForwardingDestination> other = new ArrayList<>();

        for(DisplayForwardingDestination destination : destinations){
            if(destination.getType() == TalkType.SUC.getValue()) {
                talkDestinations.add(loadOrganization(loadOrganization(destination)));
            }
            else {
                other.add(destination);
            }
        }

        // Rooms are appended to the room session only when some were selected; the room page is
        // not cleared first.
        if(other.size() != 0) {
            ForwardingRoomFragment roomFragment = (ForwardingRoomFragment) pageAdaptor.getItemByTitle(pageAdaptor.PAGE_ROOM);
            roomFragment.getSession().addItems(other);
        }

        // The user tree is reset on every call, redrawing it from the shared selection.
        ForwardingDestinationTreeFragment userFragment = (ForwardingDestinationTreeFragment) pageAdaptor.getItemByTitle(pageAdaptor.PAGE_USER);
        userFragment.resetTree();
    }

    @Override
    protected int getElevationLevel() {
        return 0;
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected boolean isHomeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    /**
     * Any exception from the SUC check counts as disabled; the result decides the user page when
     * the adaptor is built or restored.
     */
    private boolean isUserPageEnabled() {
        try {
            getNetworkService().checkSucEnabled();
            getNetworkService().checkSucEnabled();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same for the room page, using the MUC check.
     */
    private boolean isRoomPageEnabled() {
        try {
            getNetworkService().checkMucEnabled();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void searchByKeyword(String keyword) {
        // An empty keyword does nothing, and so does a search on the talk page.
        if (StringUtils.isEmpty(keyword)) {
            return;
        }

        if (pageAdaptor.PAGE_USER.equals(currentPageTitle)) {
            searchUsers(keyword);
        } else if (pageAdaptor.PAGE_ROOM.equals(currentPageTitle)) {
            searchRooms(keyword);
        }

    }

    private void searchRooms(final String keyword) {
        // Uses loadingView from the last room page selection; the completion listener hides it
        // again.
        loadingView.setVisibility(View.VISIBLE);
        getAsyncQueue()
                .submit(new Callable<Map<String, String>>() {
                    @Override
                    public Map<String, String> call() throws Exception {
                        return getSyncService().getRoomNames(keyword);
                    }
                })
                .addResultListener(new ResultListener<Map<String, String>>() {
                    @Override
                    public void onResult(Map<String, String> rooms) {
                        // Each map entry becomes a MUC destination with the key as jid and the
                        // value as name, e.g. two entries give two room rows.
                        if (CollectionChecks.isNotEmpty(rooms.entrySet())) {
                            List<DisplayForwardingDestination> destinations = new ArrayList<>(rooms.size());

                            for(Map.Entry<String, String> room : rooms.entrySet()) {

                                DisplayForwardingDestination destination = new DisplayForwardingDestination();

                                destination.setJid(room.getKey());
                                destination.setName(room.getValue());
                                destination.setType(TalkType.MUC.getValue());

                                destinations.add(destination);
                            }

                            ForwardingRoomFragment roomFragment = (ForwardingRoomFragment) pageAdaptor.getItemByTitle(pageAdaptor.PAGE_ROOM);
                            // Results replace the room session contents instead of being added to
                            // them.
                            roomFragment.getSession().clear();
                            roomFragment.getSession().addItems(destinations);
                        } else {
                            // With no rooms found, a centered toast reports it and the room list
                            // is left as it was.
                            Toast toast = ToastUtils.createToast(getActivity(), R.string.toast_info_no_search_result);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()))
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
    }

    private void searchUsers(final String keyword) {
        loadingView.setVisibility(View.VISIBLE);
        getAsyncQueue()
                .submit(new Callable<List<UserInfo>>() {
                    public List<UserInfo> call() throws Exception {

                        // Stays null when the server reports no such user, so that case yields an
                        // empty result instead of a failure.
                        List<UserInfo> foundUsers = null;
                        try {
                            foundUsers = getSessionManager().searchUsers(keyword);
                        } catch (Exception e) {
                            // Both disconnection and server timeout are rethrown as
                            // NetworkDisconnectedException, so the failure handler shows the same
                            // network toast. Other errors are rethrown unchanged.
                            if (e instanceof NetworkDisconnectedException) {
                                LOG2.debug("NETWORK DISCONNECTED");
                                throw new NetworkDisconnectedException(e);
                            } else if (e instanceof HttpTimeOutException) {
                                LOG2.debug("SERVER DISCONNECTED");
                                throw new NetworkDisconnectedException(e);
                            } else if (e instanceof UserNotFoundHttpException) {
                                LOG2.debug("NO USER");
                            } else {
                                LOG2.debug("UNKNOWN ERROR");
                                throw e;
                            }
                        }

                        return foundUsers;
                    }
                })
                .addResultListener(new ResultListener<List<UserInfo>>() {
                    @Override
                    public void onResult(List<UserInfo> result) {
                        // 該当ユーザなしの場合は result が null
                        List<DisplayForwardingDestination> destinations = new ArrayList<>(result != null ? result.size() : 0);
                        if (result != null && CollectionChecks.isNotEmpty(result)) {
                            for (UserInfo user : result) {
                                DisplayForwardingDestination destination = toDestination(user);
                                if (destination == null) {
                                    continue;
                                }
                                destinations.add(destination);
                            }
                        }

                        ForwardingDestinationTreeFragment treeFragment = (ForwardingDestinationTreeFragment) pageAdaptor.getItemByTitle(pageAdaptor.PAGE_USER);
                        // The tree fragment receives the keyword with the converted users, each
                        // already marked checked if it is selected.
                        treeFragment.showSearchResults(keyword, destinations);

                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()){
                    @Override
                    protected void handleError(Throwable t) {
                        LOG2.error("Fail to search Users.", t);
                        loadingView.setVisibility(View.GONE);
                        if (t instanceof NetworkDisconnectedException) {
                            ToastUtils.show(getActivity(), R.string.network_state_network_disconnected);
                        } else {
                            ToastUtils.show(getContext(), R.string.toast_error_unknown);
                        }
                    }
                });
    }

    /**
     * Converts a search hit into a one-to-one (SUC) destination with its organization fields. It
     * starts unchecked and turns checked when its jid matches any selected destination.
     */
    private DisplayForwardingDestination toDestination(UserInfo user) {
        DisplayForwardingDestination destination = new DisplayForwardingDestination();
        destination.setJid(user.getJid());
        destination.setType(TalkType.SUC.getValue());
        destination.setName(user.getName());
        destination.setKana(user.getKana());
        destination.setOrganizationId(user.getOrganizationId());
        destination.setOrganizationName(user.getOrganizationShortName());
        destination.setOrganizationPublic(getOrganizationService().hasOrganization(user.getOrganizationId()));
        destination.setChecked(false);
        destination.setBelongTos(user.getOrganizationIds());

        //選択済の場合は、チェックを付ける
        for(DisplayForwardingDestination selectedDestination : destinations){
            if(selectedDestination.getJid().equals(destination.getJid())){
                destination.setChecked(true);
                break;
            }
        }
        return destination;
    }

    /**
     * Queues the same organization lookup as confirmForwarding for a single destination and
     * returns it at once, so the organization fields are filled later on the queue's thread, not
     * by the time this method returns.
     */
    private DisplayForwardingDestination loadOrganization(final DisplayForwardingDestination destination){
        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if(destination.getType() == TalkType.SUC.getValue() && destination.getOrganizationId() == null) {
                            Message2 user = getSessionManager().findLocalUser(destination.getJid());
                            destination.setOrganizationId(user.getFolder());
                            destination.setOrganizationName(user.getStatus());
                            destination.setOrganizationPublic(getOrganizationService().hasOrganization(user.getFolder()));
                        }
                    }
                });
        return destination;
    }
}
