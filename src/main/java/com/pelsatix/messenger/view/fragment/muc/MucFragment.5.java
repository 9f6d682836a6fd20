package com.pelsatix.messenger.view.fragment.muc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.service.MucDisabledException;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.service.MucNotEnabledException;
import com.pelsatix.messenger.service.PushDisabledException;
import com.pelsatix.messenger.service.TalkSettingsNotExistException;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.custom.TimePickerFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingDestinationFragment;
import com.pelsatix.messenger.view.fragment.forward.ForwardingMessage;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;

public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener, MucMessageService.SummaryListener, MucMessageService.RoomListener, MucMessageService.MessageListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {

    static final TaggedLogger LOG3 = TaggedLogger.forClass(MucFragment.class);

    private ActivityResultLauncher<String[]> fileChooserLauncher;

    private ActivityResultLauncher<String> permissionLauncher;

    private ActivityResultLauncher<String> locationPermissionLauncher;

    private String currentJid;

    /**
     * Decides whether other senders' updates scroll the list and mark messages as read.
     */
    private boolean atBottom;

    private View customActionBarArea;

    private TextView titleText;

    private AppPreferences currentUser;

    private ConstraintLayout replyPanel;

    private TextView replyNameText;

    private TextView replyMessageText;

    private ImageView attachIcon;

    private ImageView roomIcon;

    private View extraView;

    private RecyclerView messageList = null;

    private MessageAdapter messageAdapter = new MessageAdapter();

    private boolean imageLoadEnabled = false;

    private boolean dirtyFlag = false;

    private Transfer room;

    private List<String> allowedFileTypes;

    String roomId;

    private boolean resumed;

    final Handler uiHandler;

    private static final String SMALL_SIZE = "small";

    private List<Member2> members;

    /**
     * Keyed by member name; must be non-null before refreshProfiles or bindMessage run.
     */
    Map<String, Member2> memberMap;

    /**
     * Replaces the adapter contents with the messages for this room and the current jid, and
     * returns that same list.
     */
    private List<Conversation> reloadMessages() {
        List<Conversation> messages = getMucService().getMessages(room.getPath(), currentJid);
        messageAdapter.setMessages(messages);
        return messages;
    }

    /**
     * Missing talk settings count as push enabled; only PushDisabledException turns it off.
     */
    private boolean isPushEnabled(String jid) {
        boolean notifyEnabled = true;
        try {
            getSyncService().checkPushEnabled(jid);
        } catch (TalkSettingsNotExistException e) {
            // no problem
        } catch (PushDisabledException e) {
            // push disabled
            notifyEnabled = false;
        }

        return notifyEnabled;
    }

    /**
     * Old maps are cleared before they are replaced, so entries from the previous member list are
     * released. Members are keyed by getName(), and a later member with the same name overwrites
     * an earlier one. candidatesById also holds the room itself under its path, so the room can be
     * found by the same lookup as its members.
     */
    private void loadMembers2() {
        if (memberMap != null) {
            // make sure all references are released.
            memberMap.clear();
            candidatesById.clear();
        }
        members = getMucService().getMembers(room.getOid().longValue());
        memberMap = new HashMap<>(members.size());
        candidatesById = new HashMap<>(members.size());
        // include the room itself
        candidatesById.put(room.getPath(), new UserItem(room));
        dirtyFlag = true;
        for (Member2 m : members) {
            memberMap.put(m.getName(), m);
            UserItem ui = new UserItem(m);
            candidatesById.put(m.getName(), ui);
        }
    }

    private boolean isMuted(String jid) {
        return getSyncService().isMuted(jid);
    }

    /**
     * The session entry found for the login id supplies the subject sent with the shake command.
     * An authorization failure shows the resend toast, and other errors go to the base handler.
     */
    private void sendShake() {
        Message2 message = getSessionManager().findByLoginId(getLoginId());
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getMucService().sendMessage(room.getPath(), "/system SYSMSG_SHAKE_SEND ", message.getSubject());
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).c(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof XMPPNotAuthorizedException) {
                    ToastUtils.show(getActivity(), R.string.toast_error_resend);
                } else {
                    super.onError(e);
                }
            }
        }.setFragmentContext(this, getAppContainer())));
    }

    /**
     * BAD_REQUEST and NOT_FOUND mean the room is already gone. They drop it locally and go back,
     * like NotFoundRestException. UNAUTHORIZED only shows a toast and stays on this screen. Every
     * error path ends by hiding the loading dialog.
     */
    private void declineInvitation(String jid) {
        showLoadingDialog();

        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getMucService().declineInvitation(jid);
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).c(new io.reactivex.observers.b_2() {
            @Override
            public void onComplete() {
                getActivity().r().I();
                hideLoadingDialog();
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();
                    switch (httpStatus) {
                        case BAD_REQUEST:
                            getMucService().removeRoom(jid);
                            ToastUtils.show(getActivity(), R.string.toast_error_muc_already_left);
                            getActivity().r().I();
                            break;
                        case UNAUTHORIZED:
                            ToastUtils.show(getContext(), R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getMucService().removeRoom(jid);
                            ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                            getActivity().r().I();
                            break;
                        default:
                            LOG3.error("mucDecline", e);
                            ToastUtils.showLong(getContext(), R.string.unknown);
                            break;
                    }
                } else if (e instanceof NotFoundRestException) {
                    getMucService().removeRoom(jid);
                    ToastUtils.show(getActivity(), R.string.toast_error_muc_removed);
                    getActivity().r().I();
                } else {
                    ToastUtils.showError(getContext());
                }
                hideLoadingDialog();
            }
        }));
    }

    /**
     * The whole title is colored red. Deletion runs from the negative listener, which dismisses
     * the dialog first.
     */
    private void showDeleteConfirmDialog() {
        Spannable spannable = new SpannableString(getString(R.string.dialog_title_warn));
        spannable.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.red_500)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((ConfirmDialog) (this.activeDialog = new ConfirmDialog(getActivity(),
                spannable,
                R.string.dialog_message_confirm_muc_delete, true))).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog proxy) {
                activeDialog.dismiss();
                deleteRoom();
                return null;
            }
        });
        ((ConfirmDialog) this.activeDialog).show();
    }

    /**
     * The MUC checks come first. If either fails, the fragment navigates away and returns before
     * any view is rebound. Views are bound before the stamp panel and file state are set up, and
     * profiles are refreshed before the room is reopened.
     */
    @Override
    protected void afterAuthRetry() {
        invalidateMenu();
        try {
            getNetworkService().verifyMucEnabled();
            getDeviceService().verifyMucAvailable();
        } catch (MucNotEnabledException | MucDisabledException e) {
            showErrorAndNavigate(R.string.message_room_not_enable);
            return;
        }

        hideMentionPanel();

        hideMentionPanel();
        hideStampPicker();
        bindViews(getView());
        setupStampPanel(getView(), 0);
        updateFileSendingState();
        refreshProfiles();
        openRoom(room.getPath());
        checkMemberLimit(room.getOid().longValue());
    }

    public Transfer getRoom() {
        return room;
    }

    /**
     * This needs memberMap to be set, so loadMembers2 must run first. The room path is fetched
     * along with the member names. The room profile loads after success and after any failure
     * except cancellation.
     */
    void refreshProfiles() {
        List<String> jids = new ArrayList<>();
        for (Member2 m : memberMap.values()) {
            jids.add(m.getName());
        }
        jids.add(room.getPath());
        getAsyncQueue().execute(new Runnable() {
            @Override
            public void run() {
                getProfileService().fetchProfiles(jids);
            }
        }).done(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                loadRoomProfile();
            }
        }).fail(new FailureListener() {
            @Override
            public void onFailure(Throwable e) {
                if (!(e instanceof CancellationException)) {
                    loadRoomProfile();
                }
            }
        });
    }

    /**
     * A read-only room never allows inviting. Mode 1 allows everyone, mode 2 only the room owner,
     * and any other mode no one.
     */
    public boolean canInvite() {
        if (getRoom().isReadOnly()) {
            return false;
        }

        switch (getDeviceService().getInviteMode()) {
            case 1:
                return true;
            case 2:
                return isRoomOwner();
            default:
                return false;
        }
    }

    /**
     * Same rule as canInvite, driven by the edit mode instead of the invite mode.
     */
    public boolean canEditRoom() {
        if (getRoom().isReadOnly()) {
            return false;
        }

        switch (getDeviceService().getEditMode()) {
            case 1:
                return true;
            case 2:
                return isRoomOwner();
            default:
                return false;
        }
    }

    /**
     * The NullPointerException catch covers the whole body, so if the room, the icon view or a
     * fragment dependency is missing, the rest of the setup is skipped and only an info entry is
     * logged. The click listener is installed only after the profile fetch succeeds; on failure
     * the action bar keeps its previous listener.
     */
    void loadRoomProfile() {
        try {
            loadAvatar(getRoom().getPath(), roomIcon, ProfileImage.Size.MEDIUM.getValue(), R.drawable.ic_room_white);

            // Show profile dialog when ActionBar clicked.
            getAsyncQueue().execute(new Callable<Profile>() {
                @Override
                public Profile call() throws Exception {
                    return getProfileService().getProfile(getRoom().getPath());
                }
            }).done(new ResultListener<Profile>() {
                @Override
                public void onResult(Profile result) {
                    customActionBarArea.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View view) {
                            if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                return;
                            }
                            // The profile dialog opens only while the server is connected and the
                            // fragment's "status" argument equals JOINED. A missing argument reads
                            // as 0, so it opens only if JOINED also has the value 0.
                            if (getArguments().getInt("status") != MucStatus.JOINED.getValue()) {
                                return;
                            }

                            final View dialogView = showProfileDialog(getRoom().getPath(), getRoom().getName());
                            if (canEditRoom()) {
                                dialogView.findViewById(R.id.editArea).setVisibility(View.VISIBLE);
                                dialogView.findViewById(R.id.editArea).setOnClickListener(new ClickGuardAltListener() {
                                    @Override
                                    protected void onGuardedClick(View view) {
                                        // The network state is checked again inside the delayed
                                        // runnable because it can change during the 300 ms wait.
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                                    ToastUtils.show(getContext(), R.string.network_state_network_disconnected);
                                                    return;
                                                }
                                                openMucProfile(MucFragment.this, getRoom().getPath(), TalkType.MUC);
                                                dismissProgressDialog();
                                            }
                                        }, 300L);
                                    }
                                });
                            }
                            progressDialog = new androidx.appcompat.app.d_2.a(getActivity())
                                    .b(dialogView).c();
                            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog fills the
                            // width and wraps its height.
                            progressDialog.getWindow().setLayout(-1, -2);
                        }
                    });
                }
            }).fail(new FailureListener() {
                @Override
                public void onFailure(Throwable e) {
                    LOG3.error("error", e);
                }
            });
        } catch (NullPointerException e) {
            LOG3.info("NullPointerException occurred in setRoomProfile() but there is no problem.", e);
        }
    }

    /**
     * The lock manager is suspended before the chooser opens. Video types are offered only when
     * video upload is enabled. With no active network, no chooser opens.
     */
    public void pickImage() {
        getAppContainer().getLockManager().setSuspended(true);
        ConnectivityManager cm = SystemServices.getConnectivityManager(getActivity());
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            ToastUtils.show(getActivity(), R.string.toast_error_network_disconnected);
        } else if (getDeviceService().isVideoUploadEnabled()) {
            fileChooserLauncher.launch(new String[]{"image/*", "video/*"});
        } else {
            fileChooserLauncher.launch(new String[]{"image/*"});
        }
    }

    /**
     * The confirmation path applies when Android wants a rationale or the stored flag is set.
     * Confirming clears that flag before the request with code 10. Otherwise a dialog without a
     * confirm action is shown and no request is made.
     */
    public void requestStoragePermission() {
        final boolean canWrite = currentUser.isReadExternalStorage();
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || canWrite) {
            this.activeDialog = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_confirm);
            ((ConfirmDialog) this.activeDialog).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog proxy) {
                    if (canWrite) {
                        currentUser.setReadExternalStorage(false);
                        currentUser.commit();
                    }
                    activeDialog.dismiss();
                    requestPermission(10);
                    return null;
                }
            });
            ((ConfirmDialog) this.activeDialog).show();
        } else {
            this.activeDialog = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_unauthorized, false);
            ((ConfirmDialog) this.activeDialog).show();
        }
    }

    private Location lastLocation2;

    private com.google.android.gms.location.e_2 locationClient;

    private com.google.android.gms.location.k locationCallback;

    private boolean locationDialogShown;

    /**
     * Does nothing until both the client and the callback exist.
     */
    public void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.a(locationCallback);
        }
    }

    @Override
    public void onRoomsSynced() {
        ToastUtils.show(getActivity(), R.string.toast_error_out_of_memory);
        reloadMessages();
    }

    @Override
    protected void onToolbarReset() {
        dismissProgressView();
    }

    /**
     * Events for other rooms are ignored, as in the other room callbacks.
     */
    @Override
    public void onRoomChanged(String roomJid) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }

        // Update messages on the screen.
        reloadMessages();
        scrollToLatest();
    }

    /**
     * The room is fetched again so the title shows its current name.
     */
    @Override
    public void onRoomUnread(String roomJid) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }
        room = getMucService().getRoom(roomJid);
        titleText.setText(room.getName());
    }

    /**
     * The cast requires a MainActivity host; the talk list replaces this screen.
     */
    private void showErrorAndNavigate(int resourceId) {
        ToastUtils.show(getActivity(), resourceId);
        TalkListFragment listFragment = TalkListFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(listFragment, 2);
    }

    /**
     * Only type, body, file id, filename and timestamp are copied; the sender is not carried over.
     */
    private ForwardingMessage buildForwardingMessage(Conversation conversation) {
        ForwardingMessage forwardingMessage = new ForwardingMessage();

        forwardingMessage.setType(conversation.getType());
        forwardingMessage.setBody(conversation.getBody());
        forwardingMessage.setFileId(conversation.getFileId());
        forwardingMessage.setFilename(conversation.getFilename());
        forwardingMessage.setTimestamp(conversation.getTimestamp());

        return forwardingMessage;
    }

    private Map<String, UserItem> candidatesById;


    /**
     * The preview is cleared first. The reply panel stays unchanged when the sender is not in
     * memberMap. A thumbnail is loaded only when image loading is enabled and the MIME type is in
     * allowedFileTypes. A null list falls back to showing the filename.
     */
    private void bindMessage(Conversation item) {
        // To update a preview
        clearImagePreview();
        Member2 contact = memberMap.get(item.getSenderJid());
        if (contact != null) {
            String displayName = contact.getEmail();
            prepareReply(item, displayName);
            replyNameText.setText(displayName);

            if (StringUtils.isNotEmpty(item.getFileId())) {
                String mimeType = item.getMimeType();
                if (imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(mimeType)) {
                    loadImage(item.getFileId(), item.getFilename(), attachIcon);
                    replyMessageText.setVisibility(View.GONE);
                    attachIcon.setVisibility(View.VISIBLE);
                } else {
                    replyMessageText.setText(item.getFilename());
                    replyMessageText.setVisibility(View.VISIBLE);
                    attachIcon.setVisibility(View.GONE);
                }
            } else {
                String body = item.getBody();
                Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), body, SMALL_SIZE);
                replyMessageText.setText(spannable);
                replyMessageText.setVisibility(View.VISIBLE);
                attachIcon.setVisibility(View.GONE);
            }

            replyPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The settings variant returns early when locationDialogShown is already true. The other
     * variant asks for permission with request code 1. Touching outside does not dismiss the
     * dialog.
     */
    private void showLocationPermissionDialog(boolean showGotoForSettings) {
        if (showGotoForSettings && this.locationDialogShown) {
            return;
        }
        androidx.appcompat.app.d_2.a builder = new androidx.appcompat.app.d_2.a(getContext(), R.style.ThemeDialogCustom);
        builder.c(R.string.dialog_permission_message_location);
        if (showGotoForSettings) {
            builder.d(R.string.button_settings, new ClickAction() {
                @Override
                protected void performAction() {
                    getAppContainer().getLockManager().setSuspended(true);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        } else {
            builder.d(R.string.button_ok, new ClickAction() {
                @Override
                protected void performAction() {
                    requestPermission(1);
                }
            });
        }
        progressDialog = builder.a();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The loading dialog is hidden in always(), so it closes on both success and failure.
     * NotFoundRestException purges the room and leaves the screen. Failures other than
     * NotFoundRestException and NetworkDisconnectedException show nothing.
     */
    private void setMuted(boolean muted) {
        showLoadingDialog();
        getAsyncQueue().execute(new Runnable() {
            @Override
            public void run() {
                getSyncService().setMuted(room.getPath(), muted);
            }
        }).done(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                getActivity().invalidateOptionsMenu();
            }
        }).fail(new FailureListener() {
            @Override
            public void onFailure(Throwable e) {
                if (e instanceof NotFoundRestException) {
                    getMucService().purgeRoom(room.getPath());
                    showErrorAndNavigate(R.string.toast_error_muc_unavailable);
                } else if (e instanceof NetworkDisconnectedException) {
                    ToastUtils.show(getActivity(), R.string.toast_error_network_disconnected);
                }
            }
        }).always(new CompletionListener() {
            @Override
            public void onComplete() {
                hideLoadingDialog();
            }
        });
    }

    private boolean isBlocked(String jid) {
        return getSyncService().isBlocked(jid);
    }

    /**
     * For this room, this leaves the screen with the already-left message.
     */
    @Override
    public void onMessageReceived(String roomJid) {
        if (!roomJid.equals(room.getPath())) {
            return;
        }

        showErrorAndNavigate(R.string.toast_error_muc_already_left);
    }

    @Override
    public void onRoomAlert() {
        reloadMessages();
    }

    /**
     * Cleanup runs before navigating away from this room.
     */
    @Override
    public void onMessagesMarkedRead(String roomJid) {
        if (!roomJid.equals(room.getPath())) {
            return;
        }

        cleanUp();
        showErrorAndNavigate(R.string.toast_error_account_expired);
    }

    final void showMemberProfile(String tag, String jid) {
        TalkFragment fragment = TalkFragment.newInstance(tag, jid);
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(fragment, 1);
    }

    /**
     * For this room, this leaves the screen with the room-removed message.
     */
    @Override
    public void onMessageRetracted(String roomJid) {
        if (!roomJid.equals(room.getPath())) {
            return;
        }
        showErrorAndNavigate(R.string.toast_error_muc_removed);
    }

    /**
     * For this room, this shows the send-failure toast, then reloads and scrolls to the newest
     * message.
     */
    @Override
    public void onRoomRemoved(String roomJid) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }

        ToastUtils.show(getActivity(), R.string.toast_error_send_message);
        reloadMessages();
        scrollToLatest();
    }


    /**
     * Code 10 asks for storage read permission and code 1 asks for fine location. The lock manager
     * is suspended before either launcher starts.
     */
    private void requestPermission(int requestCode) {
        getAppContainer().getLockManager().setSuspended(true);

        if (requestCode == 10) {
            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (requestCode == 1) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    /**
     * Scrolls the position to the current disposition relatively.
     */
    private void scrollToPosition(int position) {
        // The argument is an offset added to the value the layout manager reports. For example, an
        // offset of 3 with a reported value of 10 scrolls to 13. Without a layout manager nothing
        // scrolls.
        LinearLayoutManager lm = (LinearLayoutManager) messageList.getLayoutManager();
        if (lm == null) {
            return;
        }
        position += lm.N();
        messageList.m(position);
    }


    /**
     * Only messages whose send status is SUCCEEDED qualify. Interactive types (button rows,
     * drop-down, carousel, stamp) are never forwardable. Any other type is forwardable unless it
     * has been deleted.
     */
    private boolean isForwardable(Conversation item) {
        SendStatus status = SendStatus.toSendStatus(item.getSendStatus());
        if (SendStatus.SUCCEEDED != status) {
            return false;
        }

        switch (MimeTypeUtils.MimeType.getByValue(item.getMimeType())) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_BUTTON_VERTICAL:
            case TEXT_DROP_DOWN_BUTTON:
            case TEXT_CAROUSEL:
            case TEXT_STAMP:
                return false;
            default:
                return !item.isDeleted();
        }
    }

    /**
     * The list is reloaded before the single message is fetched and refreshed. The view always
     * scrolls for the user's own message. For other senders it scrolls and marks as read only when
     * the list is already at the bottom.
     */
    @Override
    public void onMessageDeleted(String roomJid, String messageId) {
        if (!room.getPath().equals(roomJid)) {
            return;
        }

        // Update messages on the screen.
        reloadMessages();
        Conversation msg = getMucService().getMessage(roomJid, messageId);
        refreshMessage(msg);

        if (msg.getSenderJid().equals(getLoginId())) {
            scrollToLatest();
        } else if (atBottom) {
            scrollToLatest();
            markAsRead();
        }
    }

    @SuppressLint("RestrictedApi")
    public void forwardMessage(Conversation conversation) {
        ForwardingMessage forwardingMessage = buildForwardingMessage(conversation);

        getSupportActionBar().u();

        ForwardingDestinationFragment fragment = ForwardingDestinationFragment.newInstance(forwardingMessage);
        MainActivity activity = (MainActivity) getActivity();
        activity.showFragment(fragment, 1);
    }

    /**
     * The time is zero-padded, so hour 9 and minute 5 give "09:05". The timezone is taken when the
     * user confirms the time, not when the picker opens.
     */
    private void showTimePicker(View view, ContactCard contactCard) {
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                String timeStr = String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
                Params params = new Params();
                params.setTime(timeStr);
                String timeZone = StringUtils.getTimezone(new Date());
                params.setTimezone(timeZone);
                sendDatetimeMessage(view, contactCard, params);
            }
        };
        TimePickerFragment timePickerFragment = new TimePickerFragment(onTimeSetListener, contactCard.getDefaultTime(), contactCard.getMinTime(), contactCard.getMaxTime());
        timePickerFragment.show(getActivity().r(), timePickerFragment.getTag());
    }

    @Override
    public void onMessageDelivered(String jid, String ref) {
        if (!room.getPath().equals(jid)) {
            return;
        }
        // Update messages on the screen.
        reloadMessages();
        scrollToLatest();
    }

}
