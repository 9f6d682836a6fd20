/*
 * Shows the users picked for an invitation as a list in which each row, except the current user's
 * own, can be swiped open to reveal a delete button. loadUsers turns the shared selectedUsers list
 * into display rows, filling name, active flag and organization from the local user cache, and
 * gives them to the adapter. Rows whose name is missing are completed by a background fetch when
 * they are drawn. Deleting a row removes the matching entry from selectedUsers, calls the
 * onUserRemoved hook and rebuilds all rows. Subclasses can supply getSession, run by the complete
 * menu item, and onUserRemoved; both are empty here.
 */
package com.pelsatix.messenger.view.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class InviteUserListFragment extends BaseFragment2 {

    private static final TaggedLogger logger = TaggedLogger.forClass(InviteUserListFragment.class);

    /**
     * Shared selection: loadUsers reads it to build rows and the delete button removes from it, so
     * a change shows only after loadUsers runs again.
     */
    protected List<SelectableUser> selectedUsers = new ArrayList<>();
    protected FloatingActionButton floatingButton;
    protected ListView listView;
    protected View rootView;

    private InviteUserAdapter userAdapter = new InviteUserAdapter();

    /**
     * Display record built by loadUsers; name stays null when the user is not in the local cache,
     * which makes the adapter fetch the user when drawing the row.
     */
    final class SelectedUserRow {
        String userId, name, organization;
        boolean organizationVisible, isActive;
    }

    private final class InviteUserAdapter extends ItemListAdapter<SelectedUserRow> {
        private List<SelectedUserRow> items2;

        @Override
        protected View createItemView(int position, final SelectedUserRow row, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_invite_user, parent, false);
            }
            final InviteUserViewHolder holder = InviteUserViewHolder.fromView(convertView);

            LinearLayout imageGroup = (LinearLayout) convertView.findViewById(R.id.viewImageGroup);
            // Tags the name view with the user this row now shows; the async callbacks compare
            // against this tag so that a late result cannot overwrite a recycled row that was
            // rebound to someone else.
            holder.nameText.setTag(R.id.viewImageGroup, row.userId);

            if (row.userId == null) {
                imageGroup.setVisibility(View.GONE);
            } else {
                if (row.name == null) {
                    // Name not cached yet: load the user in the background
                    DisposableManager.add(Single.fromCallable(new Callable<Message2>() {
                        @Override
                        public Message2 call() throws Exception {
                            // Runs on the io scheduler; the result is delivered on the main
                            // thread, where the views may be touched.
                            return getSmartDeviceService().fetchUser(row.userId);
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Message2>() {
                        @Override
                        public void onSuccess(Message2 userInfo) {
                                // Example: the row is bound to user A, then scrolled and rebound
                                // to B before A's fetch returns; the tag now holds B, so A's
                                // result is dropped.
                                if (!row.userId.equals(holder.nameText.getTag(R.id.viewImageGroup))) {
                                    return;
                                }
                                holder.nameText.setText(userInfo.getSubject());
                                holder.organizationText.setText(userInfo.getStatus());
                                loadProfileImage(row.userId, holder.userImage, ProfileImage.Size.MEDIUM.getValue(),
                                        getAvatarDrawableRes(userInfo.isStarred()));
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (!row.userId.equals(holder.nameText.getTag(R.id.viewImageGroup))) {
                                return;
                            }
                            // On failure the texts are cleared and the image falls back to the
                            // inactive avatar, so no name left from a recycled row stays visible.
                            holder.nameText.setText(null);
                            holder.organizationText.setText(null);
                            loadProfileImage(row.userId, holder.userImage, ProfileImage.Size.MEDIUM.getValue(),
                                    getAvatarDrawableRes(false));
                        }
                    }));
                } else {
                    holder.nameText.setText(row.name);
                    holder.organizationText.setText(row.organization);
                    loadProfileImage(row.userId, holder.userImage, ProfileImage.Size.MEDIUM.getValue(),
                            getAvatarDrawableRes(row.isActive));
                }
                // Set visible again because the same recycled view may have had its image group
                // hidden for a row with no user id.
                imageGroup.setVisibility(View.VISIBLE);
                holder.userImage.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.organizationText.setVisibility(View.VISIBLE);

                // The current user can't remove themselves
                if (!getCurrentUserId().equals(row.userId)) {
                    // Only rows of other users get the right-edge drag and the delete listener, so
                    // the current user's own row cannot be swiped to delete.
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.rightSwipeArea);
                    // Clearing first keeps a recycled row from piling up listeners bound to
                    // earlier rows.
                    holder.swipeLayout.removeAllSwipeListener();
                    holder.swipeLayout.addSwipeListener(new SwipeOpenListener(holder, row));
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Arms the delete button only once the row is swiped open, acting on the row it was bound
         * with.
         */
        final class SwipeOpenListener extends SimpleSwipeListener {
            final SelectedUserRow row;
            final InviteUserViewHolder holder;

            SwipeOpenListener(InviteUserViewHolder holder, SelectedUserRow row) {
                this.holder = holder;
                this.row = row;
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                holder.deleteButton.setOnClickListener(new ClickGuardListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        // Removes the first selection whose jid matches; break ends the loop right
                        // after removal so the for-each iterator never advances over the changed
                        // list. With no match the list is unchanged, but the hook and the reload
                        // still run.
                        for (SelectableUser selectableUser : selectedUsers) {
                            if (selectableUser.user.getJid().equals(row.userId)) {
                                selectedUsers.remove(selectableUser);
                                break;
                            }
                        }
                        onUserRemoved(row.userId);
                        loadUsers();
                    }
                });
            }
        }
    }

    protected void showForceCreatePassword() {
        // Only pops the top entry off the activity's fragment back stack, returning to the
        // previous screen.
        getMainActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Builds one row per selected user, in list order. A user missing from the local cache gets
     * only userId, and the adapter loads the rest when drawing. The adapter's items are replaced
     * as a whole, which is how deletions show up.
     */
    protected void loadUsers() {
        List<SelectedUserRow> userRows = new ArrayList<>();
        for (SelectableUser user : selectedUsers) {
            SelectedUserRow row = new SelectedUserRow();
            Message2 info = getSmartDeviceService().findLocalUser(user.user.getJid());
            row.userId = user.user.getJid();
            if (info != null) {
                row.name = info.getSubject();
                row.isActive = info.isStarred();
                Device org = getOrganizationService().getOrganization(info.getFolder());
                row.organization = org.getToken();
                row.organizationVisible = org.isEnabled();
            }
            userRows.add(row);
        }
        userAdapter.setItems(userRows);
    }

    /**
     * Hook for the complete menu item; does nothing here.
     */
    protected void getSession() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items added by the activity or other fragments so only the completion menu shows.
        menu.clear();
        // The MenuBuilder cast that follows assumes the AndroidX menu implementation and makes
        // item icons show even in the overflow.
        inflater.inflate(R.menu.selection_complete, menu);

        ((androidx.appcompat.view.menu.MenuBuilder) menu).setOptionalIconsVisible(true);
        menu.findItem(R.id.complete).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        listView = rootView.findViewById(android.R.id.list);
        // Pull-to-refresh is turned off; the list changes only through loadUsers.
        rootView.findViewById(R.id.swipeRefresh).setEnabled(false);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                showForceCreatePassword();
                break;
            case R.id.complete:
                getSession();
                break;
        }

        // Returns true for every item, including ids not handled above, so no other handler
        // receives them.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows are built before the adapter is attached, so the first layout already shows the
        // selection.
        loadUsers();
        setListAdapter(userAdapter);
    }

    @Override
    protected boolean shouldShowSearch() {
        return false;
    }


    /**
     * Called after a user is removed from selectedUsers and before the rows are rebuilt; empty
     * here.
     */
    protected void onUserRemoved(String userId) {

    }

}
