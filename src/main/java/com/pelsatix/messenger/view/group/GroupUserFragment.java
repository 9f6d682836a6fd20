/*
 * Shows the members of one group as a selectable list with presence icons and status lines, and
 * lets the user remove selected members, add members or open a chat. The group id comes from
 * arguments set by newInstance. Each resume loads the group name into the action bar and reloads
 * the members, while a swipe first syncs contacts and then reloads. Loading wraps members in
 * SelectableUser, keeps earlier selections and fetches presences before handing the list to
 * GroupUserAdapter. The adapter's row listeners call back into toggleSelection, openChat and
 * openProfile, and selectedUsers drives selection mode, the delete item and the add button.
 */
package com.pelsatix.messenger.view.group;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.dao.Group;
import com.pelsatix.messenger.dao.GroupNotFoundException;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.NotificationState;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.PublishPresences;
import com.pelsatix.messenger.service.ContactVersionMismatchException;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.SucDisabledException;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.OperationRepetitionException;
import com.pelsatix.messenger.view.PresenceResources;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ResultListener;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Registered as a presence listener between onResume and onPause only, so presence changes redraw
 * rows while the fragment is resumed.
 */
public final class GroupUserFragment extends BaseFragment2 implements PresenceService.PresenceListener {

    /**
     * Argument key for the group id; newInstance writes it and onViewCreated reads it.
     */
    private static final String GROUP_OID_ARG = "groupOid";

    /**
     * Throttle key for the contact sync started by pull-to-refresh.
     */
    private static final String FETCH_CONTACTS_KEY = "fetchContacts";

    private static final int FETCH_INTERVAL_SECONDS = 60;

    /**
     * Emoticon size passed to EmoticonHelper when a profile comment is rendered.
     */
    private static final String SMALL_SIZE = "small";

    private FloatingActionButton addFab;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Created with the fragment and set as list adapter in onViewCreated; loadGroupUsers replaces
     * its items only after the presence fetch completes.
     */
    private GroupUserAdapter adapter = new GroupUserAdapter();

    /**
     * Null until the options menu is created, which is why updateDeleteMenuItem checks it.
     */
    private MenuItem deleteUsersMenuItem;

    private long groupOid;

    /**
     * Users currently checked, each with selected set to true; package-private because
     * RowClickTask reads its size. A non-empty list means selection mode: delete shown, add button
     * hidden.
     */
    List<SelectableUser> selectedUsers = new LinkedList<>();

    /**
     * Built in onViewCreated, so it exists before any refresh can run.
     */
    private ThrottleGuard fetchThrottle;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already in the menu so only the group_user items remain.
        menu.clear();
        inflater.inflate(R.menu.group_user, menu);
        deleteUsersMenuItem = menu.findItem(R.id.groupDeleteUsers);
        // The menu may be created after members have loaded, so delete visibility is synced with
        // the current selection here.
        updateDeleteMenuItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        addFab = (FloatingActionButton) view.findViewById(R.id.addButton);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddUsers();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.light_blue_500);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh syncs contacts before reloading; getSession's completion
                // callback stops the indicator.
                getSession();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every item, before the click guard is checked.
        KeyboardUtils.hideKeyboard(getActivity());
        // Home and delete act only when ClickGuard.allowClick() succeeds; otherwise the item goes
        // straight to super.
        if (ClickGuard.allowClick()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Home pops this fragment and consumes the event.
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;

                case R.id.groupDeleteUsers:
                    // Delete starts the removal in the background and then falls through to super,
                    // whose result is returned.
                    removeSelectedUsers();
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the listener registration made in onResume.
        getFileService().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getFileService().addListener(this);

        // Title and members are reloaded on every resume, so changes made while the fragment was
        // away show up.
        showForceCreatePassword();

        loadGroupUsers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows fill once loadGroupUsers runs from onResume.
        setListAdapter(adapter);

        // The throttle for the sync key lasts FETCH_INTERVAL_SECONDS, 60.
        fetchThrottle = new ThrottleGuard(getAppContainer(), "groupUserList");
        fetchThrottle.setDuration(FETCH_CONTACTS_KEY, FETCH_INTERVAL_SECONDS);

        // Requires arguments set by newInstance; without them getArguments() returns null and this
        // line throws. It runs before onResume, so the loads there see the right id.
        groupOid = getArguments().getLong(GROUP_OID_ARG);
    }

    /**
     * Fetches the latest contacts, then reloads the group title and members.
     * <p>
     * Repeated fetches are throttled by {@code FETCH_INTERVAL_SECONDS}.
     */
    private void getSession() {
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                // A refused acquire throws before any sync, and the failure listener shows the
                // repetition toast instead of a generic error.
                if (!fetchThrottle.tryAcquire(FETCH_CONTACTS_KEY)) {
                    throw new OperationRepetitionException();
                }

                getContactService().syncContacts();

                // Reached only when syncContacts returns normally; a sync that throws leaves the
                // key as tryAcquire set it.
                fetchThrottle.clear(FETCH_CONTACTS_KEY);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {

                // After a successful sync, both the title and the member list are reloaded.
                showForceCreatePassword();

                loadGroupUsers();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                if (throwable instanceof OperationRepetitionException) {
                    ToastUtils.showOperationRepetition(getActivity());
                } else {
                    super.handleError(throwable);
                }
                //Load data regardless of whether an exception occurred.
                loadGroupUsers();
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Stop the refresh indicator regardless of whether fetching was successful.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void showForceCreatePassword() {
        getAsyncManager().submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Looks the group up by groupOid off the main thread; a missing group becomes
                // GroupNotFoundException, handled by FragmentErrorHandler, and the title is left
                // unchanged.
                Group group = getContactService().getContact(groupOid);
                if (group == null) {
                    throw new GroupNotFoundException(groupOid);
                }
                return group.getName();
            }
        }).addResultListener(new ResultListener<String>() {
            @Override
            public void onResult(String groupName) {
                // The group's name becomes the action bar title.
                getSupportActionBarCompat().setTitle(groupName);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()));
    }

    private void loadGroupUsers() {
        getAsyncManager().submit(new Callable<List<Message2>>() {
            @Override
            public List<Message2> call() throws Exception {
                return getContactService().getGroupMembers(groupOid);
            }
        }).addResultListener(new ResultListener<List<Message2>>() {
            @Override
            public void onResult(List<Message2> contacts) {
                // Selection is rebuilt from scratch, so members no longer in the group drop out of
                // selectedUsers.
                selectedUsers.clear();

                if (CollectionChecks.isNotEmpty(contacts)) {
                    // Old items supply the previous selection state, matched by contact id.
                    // Example: old rows A (selected) and B with new members B, A, C give A
                    // selected, B and C unselected, and selectedUsers = [A].
                    List<SelectableUser> previous = adapter.getItems();

                    final List<SelectableUser> users = new ArrayList<>(contacts.size());
                    for (Message2 contact : contacts) {
                        SelectableUser selectableUser = new SelectableUser();
                        selectableUser.contact = contact;

                        // Preserve selection state.
                        if (CollectionChecks.isNotEmpty(previous)) {
                            for (SelectableUser prev : previous) {
                                if (prev.contact.getId().equals(contact.getId())) {
                                    selectableUser.selected = prev.selected;
                                    break;
                                }
                            }
                        }

                        // Only users with a kept selection re-enter selectedUsers, in the order of
                        // the new member list.
                        if (selectableUser.selected) {
                            selectedUsers.add(selectableUser);
                        }

                        //Check for public folder.
                        selectableUser.publicProfile = getOrganizationService().hasOrganization(contact.getFolder());

                        users.add(selectableUser);
                    }

                    // Presences are requested for the non-starred members only; see
                    // collectContactIds.
                    getAsyncManager().submit(new Callable<PublishPresences>() {
                        @Override
                        public PublishPresences call() throws Exception {
                            return getFileService().publishPresences(collectContactIds(users));
                        }
                    }).addResultListener(new ResultListener<PublishPresences>() {
                        @Override
                        public void onResult(PublishPresences publishData) {
                            // Applied to the file service, which findPresence reads when rows
                            // bind.
                            getFileService().applyPublishedPresences(publishData);
                        }
                    }).addCompletionListener(new CompletionListener() {
                        @Override
                        public void onComplete() {
                            // Update items.
                            adapter.setItems(users);
                        }
                    });

                    // Runs alongside the presence request and does not touch the items; on success
                    // it only redraws the rows.
                    getAsyncManager().submitRunnable(new Runnable() {
                        @Override
                        public void run() {
                            getProfileService().syncProfileVersions(collectAllIds(users));
                        }
                    }).addResultListener(new ResultListener<Void>() {
                        @Override
                        public void onResult(Void result) {
                            // Update items.
                            adapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    // No members: the list is emptied, and selectedUsers was already cleared
                    // above.
                    adapter.clear();
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer())).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Runs after the load completes, so the delete item follows the rebuilt selection.
                updateDeleteMenuItem();
            }
        });
    }

    private void removeSelectedUsers() {
        // Nothing selected means nothing to remove; updateDeleteMenuItem hides the item in that
        // case.
        if (selectedUsers.size() == 0) {
            return;
        }
        // Members are identified by sender name and copied into a final list before the background
        // call.
        final List<String> ids = new ArrayList<>(selectedUsers.size());
        for (SelectableUser selectableUser : selectedUsers) {
            ids.add(selectableUser.contact.getSenderName());
        }
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getContactService().removeUsersFromGroup(groupOid, ids);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                ToastUtils.show(getActivity(), R.string.toast_info_group_users_removed);
                // Reloading rebuilds selectedUsers from the new member list, so removed users
                // leave it.
                loadGroupUsers();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                // A version mismatch gets its own error toast; any other error goes to the default
                // handler.
                if (throwable instanceof ContactVersionMismatchException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_contact_version_mismatch);
                } else {
                    super.handleError(throwable);
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Whatever the outcome, the selection-mode styling is left: primary toolbar, add
                // button shown, refresh stopped.
                applyPrimaryToolbarStyle();
                addFab.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void updateDeleteMenuItem() {
        // Delete is visible exactly when at least one user is selected.
        int selectedCount = selectedUsers.size();
        if (deleteUsersMenuItem != null) {
            deleteUsersMenuItem.setVisible(selectedCount > 0);
        }
    }

    private void openAddUsers() {
        // Clears every selection flag and the list before the picker is shown.
        for (SelectableUser selectableUser : selectedUsers) {
            selectableUser.selected = false;
        }
        selectedUsers.clear();
        GroupMemberSelectFragment fragment = GroupMemberSelectFragment.newInstance(groupOid);
        // The cast requires the host activity to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(fragment, 1);
    }

    public static GroupUserFragment newInstance(long groupOid) {
        Bundle args = new Bundle();
        args.putLong(GROUP_OID_ARG, groupOid);
        GroupUserFragment groupUserFragment = new GroupUserFragment();
        groupUserFragment.setArguments(args);
        return groupUserFragment;
    }

    void openChat(SelectableUser selectableUser) {
        Message2 contact = selectableUser.contact;

        // Do nothing while the service is disabled.
        try {
            // checkSucEnabled signals a disabled service by throwing SucDisabledException.
            getNetworkService().checkSucEnabled();
        } catch (SucDisabledException e) {
            return;
        }

        // The sender name is the chat id and the subject is the display name given to the
        // TalkFragment.
        openProfile(contact.getSenderName(), contact.getSubject());
    }

    final void openProfile(String jid, String subject) {
        // Builds a TalkFragment for the id and subject and shows it through MainActivity;
        // OpenTalkTask calls this as well.
        TalkFragment fragment = TalkFragment.newInstance(jid, subject);
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(fragment, 1);
    }

    void toggleSelection(View view, SelectableUser selectableUser) {
        if (selectableUser.selected) {
            // Removes every entry with the same sender name, not just this object, so a duplicate
            // cannot keep the user selected.
            Iterator<SelectableUser> ite = selectedUsers.iterator();
            while (ite.hasNext()) {
                SelectableUser selected = ite.next();
                if (selected.contact.getSenderName().equals(selectableUser.contact.getSenderName())) {
                    ite.remove();
                }
            }
            // The row goes back to the normal background before the flag flips.
            ViewHighlighter.highlight(getActivity(), view, R.color.background);
        } else {
            ViewHighlighter.highlight(getActivity(), view, R.color.itemcheckdcolor);
            selectedUsers.add(selectableUser);
        }
        // The flag is flipped last, after the list change that depended on its old value.
        selectableUser.selected = !selectableUser.selected;

        // Redraws all rows and updates the delete item to match.
        adapter.notifyDataSetChanged();
        updateDeleteMenuItem();

        // The mode follows the count. The first selection (size 1) switches to the alternate
        // toolbar and hides the add button, and removing the last one (size 0) restores the
        // primary toolbar and the button.
        if (selectedUsers.size() > 0) {
            applyToolbarStyle();
            addFab.setVisibility(View.GONE);
        } else {
            applyPrimaryToolbarStyle();
            addFab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPresenceChanged(String jid, Status status, boolean enabled) {
        // The arguments are ignored and every row is redrawn, posted to handler instead of running
        // inside the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private List<String> collectContactIds(List<SelectableUser> users) {
        // Returns the sender names of non-starred members in list order. Example: A, B (starred),
        // C gives [A, C].
        List<String> ids = new ArrayList<>(users.size());

        for (SelectableUser user : users) {
            if (user.contact.isStarred()) {
                // Ignore Starred.
                continue;
            }

            ids.add(user.contact.getSenderName());
        }

        return ids;
    }

    private List<String> collectAllIds(List<SelectableUser> users) {
        // Returns the sender names of all members, starred ones included, for the profile version
        // sync.
        List<String> ids = new ArrayList<>(users.size());

        for (SelectableUser user : users) {
            ids.add(user.contact.getSenderName());
        }

        return ids;
    }

    /**
     * Row model pairing a member with its UI state.
     */
    final class SelectableUser {

        /**
         * Member record; its sender name is the id used for presence, profile, chat and removal.
         */
        Message2 contact;

        /**
         * True while this user is in selectedUsers; set by toggleSelection and carried across
         * reloads by contact id.
         */
        boolean selected;

        /**
         * Whether the member's folder has an organization, set in loadGroupUsers; when false the
         * row shows organization_not_public instead of the status.
         */
        boolean publicProfile;
    }

    final class GroupUserAdapter extends ItemListAdapter<SelectableUser> {

        // Outer fragment, used by the row listeners.
        final GroupUserFragment fragment = GroupUserFragment.this;

        @Override
        protected View createItemView(int position, final SelectableUser selectableUser, View convertView, ViewGroup parent) {

            // Inflates only when there is no view to reuse; recycled views keep their old tag and
            // text.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_group_user, parent, false);
            }

            // The highlight is set on every bind because a recycled view carries the previous
            // row's color.
            if (selectableUser.selected) {
                ViewHighlighter.highlight(getActivity(), convertView, R.color.itemcheckdcolor);
            } else {
                ViewHighlighter.highlight(getActivity(), convertView, R.color.background);
            }

            final ContactRowHolder viewHolder = ContactRowHolder.from(convertView);

            // Presence for this member from the file service, used below for the icon.
            final NotificationState notificationState = getFileService().findPresence(selectableUser.contact.getSenderName());

            // The tag holds the sender name of the user whose text the view shows. The text is
            // reset only for a different user, so rebinding the same user keeps a loaded comment
            // instead of flashing back to the status.
            if (!selectableUser.contact.getSenderName().equals(viewHolder.organizationText.getTag())) {
                if (!selectableUser.publicProfile) {
                    viewHolder.organizationText.setText(R.string.organization_not_public);
                } else {
                    viewHolder.organizationText.setText(selectableUser.contact.getStatus());
                }
            }

            // Tagged before the async load so the result can check that the row still shows this
            // user.
            viewHolder.organizationText.setTag(selectableUser.contact.getSenderName());
            // The profile is loaded on the io scheduler and delivered on the main thread.
            DisposableManager.add(Single.fromCallable(new Callable<Profile>() {
                @Override
                public Profile call() throws Exception {
                    return getProfileService().getProfile(selectableUser.contact.getSenderName());
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Profile>() {
                @Override
                public void onSuccess(Profile profile) {
                    // Ignore results for a row that now shows another user.
                    if (!viewHolder.organizationText.getTag().equals(profile.getJid())) {
                        return;
                    }

                    // A profile comment with text wins and is rendered with small emoticons;
                    // otherwise the same fallback as above applies.
                    if (StringUtils.hasText(profile.getComment())) {
                        Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), profile.getComment(), SMALL_SIZE);
                        viewHolder.organizationText.setText(spannable);
                    } else {
                        if (!selectableUser.publicProfile) {
                            // Show not public.
                            viewHolder.organizationText.setText(R.string.organization_not_public);
                        } else {
                            // Show local status.
                            viewHolder.organizationText.setText(selectableUser.contact.getStatus());
                        }
                    }
                }

                // Errors leave the synchronously set text in place.
                @Override
                public void onError(Throwable throwable) {
                    // do nothing.
                }
            }));

            // The subject is the displayed name.
            viewHolder.nameText.setText(selectableUser.contact.getSubject());

            // Selected rows show a checkmark instead of the avatar and no presence icon.
            if (selectableUser.selected) {
                viewHolder.userImage.setImageResource(R.drawable.ic_row_checkmark);
                //Unset the image to prevent repeating images.
                viewHolder.presenceImage.setImageResource(0);
            } else {
                // Starred members get no presence icon, matching collectContactIds, which leaves
                // them out of the presence request.
                if (!selectableUser.contact.isStarred()) {
                    Status status = Status.toStatus(notificationState.getCount());
                    int iconResId = PresenceResources.presenceIcon(status, notificationState.isEnabled());
                    viewHolder.presenceImage.setImageResource(iconResId);
                } else {
                    //Unset the image to prevent repeating images.
                    viewHolder.presenceImage.setImageResource(0);
                }

                // The avatar loads at medium size, with a fallback drawable chosen by starred
                // state.
                loadProfileImage(selectableUser.contact.getSenderName(), viewHolder.userImage, ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(selectableUser.contact.isStarred()));
            }

            // New listeners are made on each bind, capturing this row's view and user; user and
            // chatUser are the same object.
            viewHolder.wholeView.setOnClickListener(new RowClickListener(this, convertView, selectableUser, selectableUser));

            // A long press opens the row dialog; see RowLongClickListener.
            viewHolder.wholeView.setOnLongClickListener(new RowLongClickListener(this, selectableUser, convertView, selectableUser));

            return convertView;
        }

    }
}
