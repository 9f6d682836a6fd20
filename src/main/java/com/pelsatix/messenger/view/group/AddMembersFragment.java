/*
 * Extends the invite user list screen for a single group, whose id comes from newInstance and the
 * fragment arguments. Each user the base list reports as removed is handed, on a background task,
 * to the contact service's removeUserFromGroup together with that group id. A
 * ContactVersionMismatchException shows a centered toast and switches the activity to a new group
 * list. Other failures go to the shared fragment error handler. The add button, the home item and
 * the complete item all leave by popping the back stack; the complete item pops back to the
 * GroupUserFragment entry.
 */
package com.pelsatix.messenger.view.group;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.service.ContactVersionMismatchException;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.invite.InviteUserListFragment;
import com.pelsatix.messenger.view.invite.SelectableUser;

import java.util.List;

public class AddMembersFragment extends InviteUserListFragment {

    /**
     * Bundle key under which newInstance stores the group id and from which onCreateView reads it
     * back.
     */
    private static final String ARG_GROUP_ID = "groupId";

    /**
     * Set by newInstance and again from the arguments in onCreateView, so a fragment recreated
     * from its arguments still has it.
     */
    private Long groupId;

    private void showGroupList() {
        GroupListFragment groupList = GroupListFragment.newInstance();
        ((MainActivity) getActivity()).replaceFragment(groupList, 2);
    }

    private void showVersionMismatch() {
        Toast toast = ToastUtils.createToast(getActivity(), R.string.toast_error_contact_version_mismatch);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        showGroupList();
    }

    /**
     * Runs on the async manager and reads groupId inside the background task, so onCreateView or
     * newInstance must have set it first; success triggers nothing further.
     */
    private void addMember(String userId) {
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getContactService().removeUserFromGroup(groupId, userId);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {

            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                // This exception type gets the centered toast and a return to the group list
                // instead of the generic error handling.
                if (error instanceof ContactVersionMismatchException) {
                    showVersionMismatch();
                } else {
                    super.handleError(error);
                }
            }
        });
    }

    @Override
    protected void getSession() {

        // Flag 0 pops every entry above the GroupUserFragment entry but keeps that entry, so that
        // screen becomes visible again.
        getActivity().getSupportFragmentManager().popBackStack(GroupUserFragment.class.getName(), 0);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Arguments override whatever newInstance set; a missing bundle or key leaves groupId
        // unchanged.
        if (getArguments() != null && getArguments().containsKey(ARG_GROUP_ID)) {
            groupId = (Long) getArguments().getSerializable(ARG_GROUP_ID);
        }

        // rootView is filled by the base onCreateView, so that call has to come before this
        // lookup.
        floatingButton = (FloatingActionButton) rootView.findViewById(R.id.addButton);
        floatingButton.setOnClickListener(new ClickAction() {
            @Override
            public void performAction() {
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
                return true;


            case R.id.complete:
                getSession();
                break;
        }
        // Every item, handled or not, returns true, so the event never reaches super.
        return true;

    }

    @Override
    public void onUserRemoved(String userId) {
        // The base list updates its own state first, and only then is the service call submitted.
        super.onUserRemoved(userId);
        addMember(userId);
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.dialog_title_add_user;
    }

    /**
     * Both values are set as plain fields on the new instance; the group id is also kept as a fragment argument.
     */
    public static AddMembersFragment newInstance(Long groupId, List<SelectableUser> selectedUsers) {

        AddMembersFragment fragment = new AddMembersFragment();
        fragment.groupId = groupId;
        Bundle args = new Bundle();
        args.putSerializable(ARG_GROUP_ID, groupId);
        fragment.setArguments(args);
        fragment.selectedUsers = selectedUsers;

        return fragment;
    }
}
