/*
 * Lists the members of one subject, given by the subjectOid argument, lets rows be selected, and
 * removes the selected members from the subject in the background. onViewCreated reads the
 * argument, sets subtitle and adapter, then calls loadUsers; each bound row gets tap and
 * long-press listeners that call back into toggleSelection or openTalk after a delay.
 * selectedUsers is shared by those callbacks, the delete action and openAddUsers, and its size
 * drives the delete item, toolbar style and add button.
 */
package com.pelsatix.messenger.view.broadcast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Chat;
import com.pelsatix.messenger.dao.SubjectMember;
import com.pelsatix.messenger.smack.service.BroadcastNotFoundException;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class SubjectUserFragment extends BaseFragment2 {

    private static final String SUBJECT_OID_ARG = "subjectOid";

    private final int listMode;
    /**
     * Selected rows in selection order; each entry also has selected set to true, and the list and
     * the flags are changed together.
     */
    private List<SelectableUser> selectedUsers;
    /**
     * Created with the fragment, so it exists before onViewCreated attaches it with
     * setListAdapter.
     */
    private UserAdapter userAdapter = new UserAdapter();
    /**
     * Null until onCreateOptionsMenu runs, which is why updateDeleteMenuItem checks it.
     */
    private MenuItem deleteMenuItem;
    /**
     * Assigned in onCreateView; code that changes its visibility relies on the view having been
     * created.
     */
    private FloatingActionButton addButton;
    /**
     * Read from the arguments in onViewCreated; it is zero before then.
     */
    private long subjectOid;

    public SubjectUserFragment() {
        listMode = 2;
        selectedUsers = new LinkedList<>();
    }

    /**
     * Removes every selected member from the subject; it returns at once with no selection. On
     * success the rows are reloaded; a BroadcastNotFoundException goes to getSession, other errors
     * to the default handler. The completion callback, run once the fragment is resumed, clears
     * the selection and restores the primary toolbar, the add button and the delete item.
     */
    private void showForceCreatePassword() {

        if (selectedUsers.size() == 0) {
            return;
        }

        // The ids are copied here so the background task never reads selectedUsers, which the
        // completion callback clears.
        final List<String> userIds = new ArrayList<>(selectedUsers.size());
        for (SelectableUser user : selectedUsers) {
            userIds.add(user.member.getUserId());
        }
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getAccountService().removeMembers(subjectOid, userIds);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                loadUsers();
            }
        }).addFailureListener(new FragmentErrorHandler(SubjectUserFragment.this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                if (e instanceof BroadcastNotFoundException) {
                    getSession();
                } else {
                    super.handleError(e);
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(SubjectUserFragment.this) {
            @Override
            protected void onResumed() {

                // Flags are reset before clearing because on failure the rows are not reloaded and
                // the same objects would still draw as checked.
                for (SelectableUser user : selectedUsers) {
                    user.selected = false;
                }
                selectedUsers.clear();
                userAdapter.notifyDataSetChanged();
                applyPrimaryToolbarStyle();
                addButton.setVisibility(View.VISIBLE);
                updateDeleteMenuItem();
            }
        });
    }

    /**
     * Rebuilds the rows from the subject's members, read from the account service on the calling
     * thread. Each member gets a fresh unselected SelectableUser whose imageUri holds the
     * organization check for its organization oid. When CollectionChecks.isNotEmpty rejects the
     * result, the adapter is cleared; otherwise the rows are shown and the members' profile
     * versions are synced in the background.
     */
    private void loadUsers() {
        List<SubjectMember> members = getAccountService().getSubjectUsers(subjectOid);
        if (CollectionChecks.isNotEmpty(members)) {
            List<SelectableUser> users = new ArrayList<>(members.size());
            for (SubjectMember member : members) {
                SelectableUser user = new SelectableUser();
                user.member = member;
                users.add(user);
                user.imageUri = getOrganizationService().hasOrganization(member.getOrganizationOid());
            }
            userAdapter.setItems(users);
            syncRecipients(collectUserIds(users));
        } else {
            userAdapter.clear();
        }
    }

    /**
     * The delete item is visible only with a selection, e.g. count 2 shows it and count 0 hides
     * it.
     */
    private void updateDeleteMenuItem() {
        final int count = selectedUsers.size();
        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(count > 0);
        }
    }

    /**
     * Clears the selection flags and list, then shows the member list for this subject, created
     * with the argument 2, through MainActivity.showFragment.
     */
    private void openAddUsers() {
        // Unselect the selected items.
        for (SelectableUser user : selectedUsers) {
            user.selected = false;
        }
        selectedUsers.clear();

        BroadcastMemberListFragment fragment = BroadcastMemberListFragment.newInstance(subjectOid, 2);
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    /**
     * Shown after an error toast, so a failed removal ends on the subject list.
     */
    private void openSubjectInfo() {
        SubjectListFragment fragment = SubjectListFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(fragment, 2);
    }

    /**
     * Called when a removal fails with BroadcastNotFoundException; shows the removed-broadcast
     * error, then the subject list.
     */
    public void getSession() {
        showToast(R.string.toast_error_broadcast_removed);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Existing items are removed so only this fragment's menu is shown.
        menu.clear();

        inflater.inflate(R.menu.subject_user, menu);
        deleteMenuItem = menu.findItem(R.id.subjectDeleteUsers);

        // The menu can be built after rows were selected, so the item's visibility follows the
        // current count.
        updateDeleteMenuItem();
    }

    /**
     * Inflates the shared list layout and wires the add button to openAddUsers; pull-to-refresh is
     * turned off, so the list only reloads through loadUsers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        addButton = (FloatingActionButton) view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                openAddUsers();
            }
        });

        View refreshLayout = view.findViewById(R.id.swipeRefresh);
        refreshLayout.setEnabled(false);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden on any menu action; when ClickGuard.allowClick refuses, home and
        // delete fall through to the superclass instead of acting.
        KeyboardUtils.hideKeyboard(getActivity());

        if (ClickGuard.allowClick()) {
            final int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home pops this fragment off the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            } else if (id == R.id.subjectDeleteUsers) {
                showForceCreatePassword();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: subjectOid must be read before getSubject and loadUsers use it, and the
        // adapter is attached before loadUsers fills it.
        subjectOid = getArguments().getLong(SUBJECT_OID_ARG);

        Chat chat = getAccountService().getSubject(subjectOid);

        getSupportActionBarCompat().setSubtitle(chat.getSubtitle());

        setListAdapter(userAdapter);

        loadUsers();
    }

    /**
     * Maps rows to their member user ids in the same order, e.g. rows for ids a and b give [a, b].
     */
    private List<String> collectUserIds(List<SelectableUser> users) {
        List<String> result = new ArrayList<>(users.size());
        for (SelectableUser user : users) {
            result.add(user.member.getUserId());
        }
        return result;
    }

    /**
     * Shows the error, then opens the subject list, so every caller also moves away from this
     * list.
     */
    private void showToast(int resId) {
        ToastUtils.showError(getActivity(), resId);
        openSubjectInfo();
    }

    /**
     * Called from the delayed open-talk action of a row's profile dialog.
     */
    final void openTalk(String userId, String displayedName) {
        TalkFragment fragment = TalkFragment.newInstance(userId, displayedName);
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    /**
     * Stores the subject id in the arguments, which onViewCreated reads, so the fragment must be
     * created through this method.
     */
    public static SubjectUserFragment newInstance(long subjectOid) {
        Bundle bundle = new Bundle();
        bundle.putLong(SUBJECT_OID_ARG, subjectOid);

        SubjectUserFragment fragment = new SubjectUserFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    final class UserAdapter extends ItemListAdapter<SelectableUser> {

        /**
         * Gives the row listeners and runnables access to the enclosing fragment.
         */
        final SubjectUserFragment fragment = SubjectUserFragment.this;

        private UserAdapter() {
        }

        /**
         * Binds a row, reusing convertView when given. Selected rows get the checked background
         * and a checkmark instead of an avatar; other rows get the plain background, a person or
         * bot icon, and then a profile image load for the member. Listeners are replaced on every
         * bind because a recycled view may now stand for a different item.
         */
        @Override
        protected View createItemView(int position, SelectableUser item, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_subject_user, parent, false);
            }

            if (item.selected) {
                ViewHighlighter.highlight(getActivity(), convertView, R.color.itemcheckdcolor);
            } else {
                ViewHighlighter.highlight(getActivity(), convertView, R.color.background);
            }

            SubjectRowHolder2 rowHolder = SubjectRowHolder2.from(convertView);
            rowHolder.bind(item);

            if (item.selected) {
                rowHolder.userImage.setImageResource(R.drawable.ic_row_checkmark);
            } else {
                rowHolder.userImage.setImageResource(item.getIconResource());
                loadProfileImage(item.member.getUserId(), rowHolder.userImage,
                        ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(item.member.isBot()));
            }

            rowHolder.container.setOnClickListener(new RowClickListener(this, convertView, item));
            rowHolder.container.setOnLongClickListener(new RowLongClickListener(this, item, convertView));

            return convertView;
        }
    }

    /**
     * One list row: the member, whether it is selected, and imageUri, which holds the organization
     * check made in loadUsers.
     */
    final class SelectableUser {

        SubjectMember member;
        boolean selected;
        boolean imageUri;

        /**
         * Checkmark when selected, otherwise the bot or person icon by member.isBot;
         * createItemView only calls this for unselected rows.
         */
        int getIconResource() {
            if (selected) {
                return R.drawable.ic_row_checkmark;
            } else {
                if (!member.isBot()) {
                    return R.drawable.ic_person;
                } else {
                    return R.drawable.ic_bot;
                }
            }
        }
    }

    /**
     * Flips a row's selection, repaints that view at once, then notifies the adapter so other
     * bindings match. Deselecting removes every entry with the same user id; selecting appends the
     * row. Any selection switches to the alternate toolbar style and hides the add button, an
     * empty one restores both. E.g. selecting the first user gives size 1: delete item shown, add
     * button gone.
     */
    void toggleSelection(View convertView, final SelectableUser user) {
        if (user.selected) {
            for (Iterator<SelectableUser> it = selectedUsers.iterator(); it.hasNext(); ) {
                SelectableUser item = it.next();
                if (item.member.getUserId().equals(user.member.getUserId())) {
                    it.remove();
                }
            }

            ViewHighlighter.highlight(getActivity(), convertView, R.color.background);
        } else {
            ViewHighlighter.highlight(getActivity(), convertView, R.color.itemcheckdcolor);
            selectedUsers.add(user);
        }

        // The flag flips only after the list change, so the branch above tested the old state.
        user.selected = !user.selected;
        userAdapter.notifyDataSetChanged();
        updateDeleteMenuItem();

        if (selectedUsers.size() > 0) {
            applyToolbarStyle();
            addButton.setVisibility(View.GONE);
        } else {
            applyPrimaryToolbarStyle();
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the given users' profile versions on a background task and redraws the rows when it
     * succeeds.
     */
    void syncRecipients(final List<String> userIds) {
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getProfileService().syncProfileVersions(userIds);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.subtitle_show_recipients;
    }
}
