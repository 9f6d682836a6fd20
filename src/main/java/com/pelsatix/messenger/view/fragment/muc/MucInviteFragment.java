/*
 * Confirms an invitation of the selected users into an existing multi-user room. It first checks
 * the member limit, then sends the chosen JIDs to the settings service on a background task. On
 * success it replaces the screen with a MucFragment for the room in JOINED status. The room and
 * selectedUsers are set only by newInstance, so the fragment must be built through it before
 * getSession runs. Failures of the invite call are mapped by HTTP status to toasts, local room
 * deletion, and a return to TalkListFragment or up the back stack.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.invite.InviteUserListFragment;
import com.pelsatix.messenger.view.invite.SelectableUser;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.async.ResultListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class MucInviteFragment extends InviteUserListFragment {

    /**
     * Upper bound on the room size after inviting. With 195 current entries, inviting 6 gives 201
     * and is refused, while inviting 5 gives exactly 200 and is allowed, because the check uses a
     * strict greater-than.
     */
    private static final int MAX_MEMBERS = 200;

    /**
     * Target room: its oid is passed to the service calls, and its path is used for navigation and
     * local deletion.
     */
    private Transfer room;

    /**
     * Replaces the current screen with a fresh TalkListFragment, passing the same second argument
     * 2 that showOperation uses.
     */
    private void openMemberSelector() {
        TalkListFragment talkListFragment = TalkListFragment.newInstance();
        getMainActivity().replaceFragment(talkListFragment, 2);
    }

    /**
     * The limit check runs synchronously before any network work; when it fails, a toast is shown,
     * the back stack is popped and no invite request is sent.
     */
    @Override
    protected void getSession() {
        // 現在のメンバー数を取得する
        int memberCount = getSettingsService().findMessagesByRoomId(room.getOid()).size();

        // 招待後のメンバー数が上限を超える場合はエラーとする
        if (memberCount + selectedUsers.size() > MAX_MEMBERS) {
            ToastUtils.show(getContext(), getString(R.string.toast_error_muc_edit_member_limit, MAX_MEMBERS));
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // 事前処理：メンバーをRESTサーバに反映
        getAsyncManager()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Runs through the async manager; the JIDs are collected in the
                        // selection's iteration order and sent in a single inviteMembers call for
                        // the room oid.
                        List<String> clientIds = new ArrayList<>(selectedUsers.size());
                        for (SelectableUser s : selectedUsers) {
                            clientIds.add(s.user.getJid());
                        }
                        getSettingsService().inviteMembers(room.getOid(), clientIds);
                    }
                })
                // 次処理：画面遷移
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // Reached only when inviteMembers returns without throwing, so the room is
                        // opened as already joined.
                        showOperation(room.getPath(), MucStatus.JOINED);
                    }
                })
                // エラーハンドリング
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable throwable) {
                        // RestErrorException is routed by its HTTP status; NotFoundRestException
                        // is a separate type handled below, and anything else goes to the base
                        // handler.
                        if (throwable instanceof RestErrorException) {
                            HttpStatus status = ((RestErrorException) throwable).getHttpStatus();
                            switch (status) {
                                // 退室済みのMUCにアクセスしようとした
                                case BAD_REQUEST:
                                    // The local record for the room path is deleted first, then
                                    // the toast is shown and the talk list is opened.
                                    MucInviteFragment.this.getSettingsService().deleteRoom(room.getPath());
                                    showErrorAndReturn(R.string.toast_error_muc_already_left);
                                    break;
                                // アカウント切り替わり、実行できない権限でアクセスしようとした
                                case UNAUTHORIZED:
                                    // Only a toast is shown here and for FORBIDDEN, and the screen
                                    // is left as it is.
                                    ToastUtils.show(MucInviteFragment.this.getContext(), R.string.toast_error_account_expired);
                                    break;
                                case FORBIDDEN:
                                    ToastUtils.show(MucInviteFragment.this.getContext(), R.string.toast_error_muc_edit_restricted);
                                    break;
                                // MUCが既に削除されている場合の処理とする
                                case NOT_FOUND:
                                    MucInviteFragment.this.getSettingsService().deleteRoom(room.getPath());
                                    showErrorAndReturn(R.string.toast_error_muc_removed);
                                    break;
                                // ルームのバージョンが一致しない場合のエラー
                                case CONFLICT:
                                    // A version mismatch shows a toast and returns to the previous
                                    // screen without deleting local data.
                                    ToastUtils.show(MucInviteFragment.this.getActivity(), R.string.toast_error_room_version_mismatch);
                                    MucInviteFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                                    break;
                                default:
                                    // Any other status, for example INTERNAL_SERVER_ERROR, falls
                                    // back to the base FragmentErrorHandler behaviour.
                                    super.handleError(throwable);
                                    break;
                            }
                        } else if (throwable instanceof NotFoundRestException) {
                            // ルームが見つからない場合は削除済みとして扱う
                            MucInviteFragment.this.getSettingsService().deleteRoom(room.getPath());
                            // Same outcome as the NOT_FOUND status case above.
                            showErrorAndReturn(R.string.toast_error_muc_removed);
                        } else {
                            super.handleError(throwable);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is used right after this call, so the base onCreateView must run first.
        super.onCreateView(inflater, container, savedInstanceState);
        floatingButton = (FloatingActionButton) rootView.findViewById(R.id.addButton);
        // On this screen the add button adds nothing; a guarded click only pops the back stack.
        floatingButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                MucInviteFragment.this.getMainActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    /**
     * エラーをトースト表示し、トーク一覧画面に遷移します。
     *
     * @param stringId 文字列リソースID
     */
    private void showErrorAndReturn(int stringId) {
        ToastUtils.show(getActivity(), stringId);
        openMemberSelector();
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.dialog_title_muc_invite;
    }

    /**
     * Stores the given room and list by reference; getSession later reads both.
     */
    public static MucInviteFragment newInstance(Transfer room, List<SelectableUser> selectedUsers) {
        MucInviteFragment fragment = new MucInviteFragment();
        fragment.selectedUsers = selectedUsers;
        fragment.room = room;
        return fragment;
    }

    /**
     * Opens MucFragment for the given path and status, using the same second argument to
     * replaceFragment as openMemberSelector.
     */
    private void showOperation( String path, MucStatus status) {
        MucFragment mucFragment = MucFragment.newInstance(path, status);
        getMainActivity().replaceFragment(mucFragment, 2);
    }
}
