/*
 * Lists users in a tree and, when one is tapped, refreshes that user's talk through the sync
 * service on the async queue, then opens a TalkFragment for them through the host MainActivity.
 * The activity's progress bar shows while the refresh runs and is hidden on both success and
 * failure. If the refresh fails because the contact is not found, the network is disconnected or
 * the request times out, the talk still opens. Any other failure shows an error toast instead.
 */
package com.pelsatix.messenger.view.chat;

import com.unnamed.b.atv.model.TreeNode;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestTimeoutException;
import com.pelsatix.messenger.service.UserInfo;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.FragmentErrorCallback;
import com.pelsatix.messenger.view.invite.AbstractUserTreeFragment;
import com.pelsatix.messenger.view.invite.UserNodeViewFactory;
import com.pelsatix.messenger.view.helper.ToastUtils;

public final class AddContactFragment extends AbstractUserTreeFragment {

    /**
     * Returns a new fragment with no arguments or extra setup.
     */
    public static AddContactFragment showNoResultMessage() {
        return new AddContactFragment();
    }

    private void showDialog(String jid, String name) {
        TalkFragment talkDialogFragment = TalkFragment.newInstance(jid, name);
        ((MainActivity) getActivity()).showFragment(talkDialogFragment);
    }

    private void lookUpContact(final String jid, final String name) {
        // The progress bar is shown before the submit, so it covers the whole refresh.
        getActivity().setProgressBarIndeterminate(true);
        getActivity().setProgressBarVisibility(true);

        getAsyncQueue().submitRunnable(() -> getSyncService().refreshTalk(jid))
                       .addResultListener((ResultListener<Void>) aVoid -> {
                           // The progress bar is hidden first, so the indicator is gone before the
                           // dialog opens.
                           getActivity().setProgressBarVisibility(false);
                           showDialog(jid, name);
                       })
                       .addFailureListener(new FragmentErrorCallback(this) {

                           @Override
                           protected void handleError(Throwable e) {
                               AddContactFragment.this.getActivity().setProgressBarVisibility(false);
                               // The dialog still opens when the contact is missing or the network failed.
                               if (e instanceof NotFoundRestException) {
                                   showDialog(jid, name);
                               } else if (e instanceof NetworkDisconnectedException || e instanceof RestTimeoutException) {
                                   showDialog(jid, name);
                               } else {
                                   // Other errors show only a toast, and no dialog opens.
                                   ToastUtils.showError(AddContactFragment.this.getActivity());
                               }
                           }
                       });
    }

    @Override
    protected void onNodeClicked(TreeNode node) {
        // Each node value must be UserNodeViewFactory.NodeData; any other value throws
        // ClassCastException before a lookup starts.
        UserInfo userInfo = ((UserNodeViewFactory.NodeData) node.getValue()).row.user;
        lookUpContact(userInfo.getJid(), userInfo.getName());
    }
}
