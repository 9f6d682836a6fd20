/*
 * Shows the users picked for a broadcast subject, built from the list BroadcastMemberListFragment
 * passes in. Removing a user from that list calls removeMember for the subject on a background
 * queue. The complete action opens the BroadcastFragment detail in add mode; in any other mode it
 * pops back to the BroadcastFragment entry. If the server reports that the broadcast no longer
 * exists, a toast is shown and the subject list replaces this screen.
 */
package com.pelsatix.messenger.view.broadcast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.smack.service.BroadcastNotFoundException;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.invite.InviteUserListFragment;
import com.pelsatix.messenger.view.invite.SelectableUser;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.List;

public class BroadcastAddUserFragment extends InviteUserListFragment {

    private static final String ARG_SUBJECT_OID = "subjectOid";
    private static final String ARG_MODE = "mode";

    /**
     * A Long so that it can be stored with putSerializable; onCreateView reads it back from the
     * arguments.
     */
    private Long subjectOid;
    private int mode;

    /**
     * Only MODE_ADD selects the detail path in getSession; any other value, MODE_VIEW included,
     * takes the pop-back path.
     */
    private final int MODE_ADD = 1;
    private final int MODE_VIEW = 2;

    /**
     * 次のアクション遷移を行う。
     */
    @Override
    protected void getSession() {

        // For example, with mode 1 the detail for subjectOid opens; with mode 2 the stack is
        // popped.
        if (mode == MODE_ADD) {
            openDetail();
        } else {
            // With flags 0, entries above the one named after BroadcastFragment are popped and
            // that entry stays on top. If no entry has that name, nothing is popped.
            getActivity().getSupportFragmentManager().popBackStack(BroadcastFragment.class.getName(), 0);
        }

    }

    private void openDetail() {
        BroadcastFragment fragment = BroadcastFragment.newInstance(subjectOid);
        ((MainActivity)getActivity()).showFragment(fragment,2);
    }

    /**
     * Uses replaceFragment, unlike openDetail's showFragment, so this screen is replaced by the
     * subject list.
     */
    private void openCreateScreen() {
        SubjectListFragment fragment = SubjectListFragment.newInstance();
        ((MainActivity)getActivity()).replaceFragment(fragment,2);
    }

    /**
     * subjectOid and mode are also kept in the arguments. selectedUsers is the caller's list itself,
     * not a copy.
     */
    public static BroadcastAddUserFragment newInstance(Long subjectOid, List<SelectableUser> selectedUsers, int mode) {
        BroadcastAddUserFragment fragment = new BroadcastAddUserFragment();
        fragment.subjectOid = subjectOid;
        fragment.selectedUsers = selectedUsers;
        fragment.mode = mode;
        Bundle args = new Bundle();
        // Only subjectOid and mode go into the arguments; onCreateView reads them back from there.
        args.putSerializable(ARG_SUBJECT_OID, subjectOid);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.dialog_title_add_user;
    }

    public void showBroadcastRemoved() {
        showErrorToast(R.string.toast_error_broadcast_removed);
    }

    private void showErrorToast(int resourceId) {
        // The toast is shown first, then the subject list replaces this screen.
        ToastUtils.show(getActivity(), resourceId);
        openCreateScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Fields set in newInstance are overwritten from the arguments whenever they exist, so
        // both values come from the Bundle.
        if (args != null) {
            subjectOid = (Long) args.getSerializable(ARG_SUBJECT_OID);
            mode = args.getInt(ARG_MODE);
        }
        // The superclass builds rootView, which the lines below use, so this call must come first.
        super.onCreateView(inflater, container, savedInstanceState);

        floatingButton = rootView.findViewById(R.id.addButton);
        floatingButton.setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
                // The floating button only pops back; it does not run getSession.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.complete:
                getSession();
                break;
        }
        // Every item is reported as handled, including ids with no case here, so the superclass
        // never sees them.
        return true;
    }

    @Override
    protected void onUserRemoved(String userId) {
        // The base class updates its own list first; only then is the server asked to drop the
        // member.
        super.onUserRemoved(userId);
        addUserToBroadcast(userId);
    }

    private void addUserToBroadcast(final String userId) {
        getAsyncManager()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the async manager's worker, away from the UI thread.
                        getAccountService().removeMember(subjectOid, userId);
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable error) {
                        // A missing broadcast sends the user back to the subject list. Any other
                        // error goes to the default fragment handler, and the list is not
                        // restored.
                        if (error instanceof BroadcastNotFoundException) {
                            showBroadcastRemoved();
                        } else {
                            super.handleError(error);
                        }
                    }
                });
    }
}
