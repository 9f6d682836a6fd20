package com.pelsatix.messenger.view.fragment.muc;

import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.BooleanHolder;
import com.pelsatix.messenger.service.EmoticonNotEnabledException;
import com.pelsatix.messenger.service.FileDisabledException;
import com.pelsatix.messenger.service.FileSendingNotAvailableException;
import com.pelsatix.messenger.service.MessageForbiddenWordException;
import com.pelsatix.messenger.service.MessageMaxLengthException;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.CustomButton;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.MentionAutoCompleteTextView;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.map.MapFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

/**
 * Chat screen for a multi-user room. It listens for read state, summary, room and message events
 * from MucMessageService, and it tracks keyboard visibility so the message list can be scrolled
 * and the emoticon panels toggled.
 */
public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener,
        MucMessageService.SummaryListener,
        MucMessageService.RoomListener,
        MucMessageService.MessageListener,
        KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        MucMessageService.CounterSource {

    private ConstraintLayout contentContainer;
    private TabLayout emoticonTab;
    private ViewPager2 emoticonLayoutPager;
    private ConstraintLayout emoticonLayout;
    private TabLayout emoticonLayoutTab;
    private RelativeLayout animatedPanel;
    private Transfer room;
    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;
    private double latitude;
    private HashSet<UserItem> memberSet;
    private double longitude;
    private com.google.android.gms.location.e_2 locationClient;
    private LocationRequest locationRequest;
    private boolean locationDialogShown;
    private boolean keyboardShown;
    private Animation fadeAnimation;
    private List<String> allowedFileTypes;
    private View customActionBarArea;
    private TextView actionBarTitle;
    private Location lastLocation2;
    private ImageButton fileButton;
    private MentionAutoCompleteTextView messageInput;
    private ConstraintLayout replyPanel;
    private TextView replyNameText;
    private TextView replyMessageText;
    private ImageView mentionIcon;
    private CustomButton sendButton;
    private ImageButton emoticonButton;
    private ViewPager2 emoticonPager;
    private Reply replyTarget = null;
    private boolean fileSendingEnabled = true;
    private boolean imageLoadEnabled = false;
    private boolean emoticonPanelVisible = true;
    final Handler uiHandler;
    private boolean resumed;

    /**
     * Parses an error text by splitting on ',' and '}' and taking the part after ':' in each
     * piece. For example, "a:400,b:503}" gives code 400 and status 503, while "a:2}" gives code 2
     * and leaves status at 0. A piece with no ':' or a non-integer value throws, and no toast is
     * shown.
     */
    final void showTranslateError(String message) {
        // The message holds the error code and, optionally, the API status code.
        String[] responseList = message.split("[,}]");

        int errorCode = Integer.valueOf(responseList[0].split(":")[1]);

        int temp = 0;
        int status = 0;
        // A status is read only when there are exactly two pieces. With any other count it stays
        // 0, and the 400, 401 and 500 texts then show 0.
        if (responseList.length == 2) {
            temp = Integer.valueOf(responseList[1].split(":")[1]);
            status = temp;
        }

        // Codes 1 and 2 are character-limit errors that need no status. The 400, 401 and 500 cases
        // format the status into their text. Any other code falls to the generic translate-failure
        // toast.
        switch (errorCode) {
            case 1:
                ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_env);
                break;
            case 2:
                ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_user);
                break;
            case 400:
                String str400 = getString(R.string.toast_error_message_translate_api_failed, status);
                ToastUtils.showMessage(getContext(), str400);
                break;
            case 401:
                String str401 = getString(R.string.toast_error_message_translate_api_invalid_env_setting, status);
                ToastUtils.showMessage(getContext(), str401);
                break;
            case 500:
                String str500 = getString(R.string.toast_error_message_translate_api_unavailable,status);
                ToastUtils.showMessage(getContext(), str500);
                break;
            default:
                ToastUtils.showError(getContext(), R.string.toast_error_message_translate_failed_unknown_error);
                break;
        }
    }

    /**
     * The positive button dismisses the dialog first and then calls withdrawMuc, not leaveMuc.
     */
    private void showLeaveConfirmDialog() {
        activeDialog = new ConfirmDialog(this, R.string.dialog_message_confirm_muc_leave);
        ((ConfirmDialog) activeDialog).onPositive(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog dialog) {
                activeDialog.dismiss();
                withdrawMuc();
                return null;
            }
        });
        ((ConfirmDialog) activeDialog).show();
    }

    /**
     * After a successful leave, both member lists are reloaded.
     */
    private void leaveMuc(final String roomJid) {
        this.getAsyncQueue().execute(new Runnable() {
            @Override
            public void run() {
                getMucService().leave(roomJid);
            }
        }).onSuccess(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                loadMembers2();
                loadMembers();
            }
        }).onError(new FragmentErrorHandler(this, getErrorTarget()) {
            @Override
            protected void handleError(Throwable e) {
                // BAD_REQUEST and NOT_FOUND remove the room from local state before navigating
                // away, so it does not linger in the list. UNAUTHORIZED navigates without removing
                // the room.
                if (e instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();
                    switch (httpStatus) {
                        case BAD_REQUEST:
                            getMucService().removeRoom(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_already_left);
                            break;
                        case UNAUTHORIZED:
                            showErrorAndNavigate(R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getMucService().removeRoom(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_removed);
                            break;
                        default:
                            super.handleError(e);
                            break;
                    }
                    // The return keeps a RestErrorException from reaching the handler a second
                    // time below.
                    return;
                }
                // NotFoundRestException is treated like an HTTP NOT_FOUND.
                if (e instanceof NotFoundRestException) {
                    getMucService().removeRoom(room.getJid());
                    showErrorAndNavigate(R.string.toast_error_muc_removed);
                    return;
                }
                super.handleError(e);
            }
        });
    }

    /**
     * This sets emoticonPanelVisible to false, while showEmoticonPanel sets it to true.
     */
    private void showStickerPanel() {
        emoticonPanelVisible = false;
        contentContainer.setVisibility(View.VISIBLE);
        emoticonPager.setVisibility(View.VISIBLE);
        emoticonTab.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);

        // The scroll is delayed 300 ms so it runs after the panel has been laid out. It runs only
        // when keyboardShown is set.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (keyboardShown) {
                    scrollToLatest();
                }
            }
        }, 300);
    }

    final void sendMessage(final String text) {
        // The member-limit check runs before anything else, so a refused send leaves the input
        // text untouched.
        if (!checkMemberLimit(getRoom().getId().longValue())) {
            return;
        }

        // The input is cleared before validation. Every early return below writes the spannable
        // back, so a rejected message is not lost.
        messageInput.setText(null);
        final String u = StringUtils.trim(text);
        final Spannable spannable = EmoticonHelper.toSpannable(getActivity(), u, "small");
        if (StringUtils.isBlank(spannable)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_empty);
            messageInput.setText(spannable);
            return;
        }

        try {
            getMessageService().validateMessage(u);
        } catch (MessageMaxLengthException ex) {
            String str = getString(R.string.toast_error_message_max_length, ex.getMaxLength());
            ToastUtils.showMessage(getActivity(), str);
            messageInput.setText(spannable);
            return;
        } catch (MessageForbiddenWordException ex) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_forbidden_word);
            messageInput.setText(spannable);
            return;
        } catch (EmoticonNotEnabledException ex) {
            ToastUtils.showError(getActivity(), R.string.toast_error_message_emoticon_not_enabled);
            messageInput.setText(spannable);
            return;
        }

        // Drop mentioned users whose names no longer appear in the text
        if (!CollectionUtils.isEmpty(memberSet)) {
            Matcher matcher1 = StringUtils.MENTION_PATTERN.matcher(u);
            if (matcher1.find()) {
                Matcher matcher2 = StringUtils.MENTION_NAME_PATTERN.matcher(u);
                // The first find() only tested for a match, so the matcher is reset so that the
                // loop starts again from the first mention.
                matcher1.reset();

                List<UserItem> convertedList = new ArrayList<>(memberSet.size());
                List<UserItem> deleteList = new ArrayList<>(memberSet.size());

                while (matcher1.find()) {
                    // The name search starts at the last character of the mention match. The
                    // substring then skips the name match's first character.
                    if (matcher2.find(matcher1.end() - 1)) {
                        String userName = spannable.subSequence(matcher2.start() + 1, matcher2.end()).toString();
                        for (UserItem item : memberSet) {
                            // This is a prefix match, so a member is kept when the typed name
                            // starts with the member's name. One typed name can keep several
                            // members.
                            if (userName.startsWith(item.getName())) {
                                convertedList.add(item);
                            }
                        }
                    }
                }

                if (convertedList.size() < memberSet.size()) {
                    for (UserItem item : memberSet) {
                        if (!convertedList.contains(item)) {
                            deleteList.add(item);
                        }
                    }
                }

                if (!CollectionUtils.isEmpty(deleteList)) {
                    for (UserItem item : deleteList) {
                        memberSet.remove(item);
                    }
                }

            } else {
                memberSet.clear();
            }
        }
        // The send runs off the main thread and reads memberSet and replyTarget at that time. Both
        // are cleared only after it completes, on the main thread.
        DisposableManager.add(Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        getMucService().sendMessage(room.getJid(), u, memberSet, replyTarget, null);
                    }
                })
                .subscribeOn(io.reactivex.w0.b_2.b())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        // After a successful send, the mention selection and the reply panel are
                        // reset, so the next message starts with neither.
                        if (!CollectionUtils.isEmpty(memberSet)) {
                            memberSet.clear();
                        }
                        if (replyTarget != null) {
                            replyTarget = null;
                            replyPanel.setVisibility(View.GONE);
                            replyMessageText.setText("");
                            replyNameText.setText("");
                        }
                    }

                    @Override
                    public void onError(Throwable ex) {
                        // A not-authorized send error gets a resend prompt instead of the generic
                        // handling.
                        if (ex instanceof XMPPNotAuthorizedException) {
                            ToastUtils.showError(MucFragment.this.getActivity(), R.string.toast_error_resend);
                        } else {
                            super.onError(ex);
                        }
                    }
                }.setActivityContext(this, getErrorTarget()))
        );
    }

    /**
     * The fade is started only when the panel is hidden, so repeated calls do not replay the
     * animation.
     */
    private void showInputPanel() {
        if (!isAnimatedPanelShown()) {
            animatedPanel.startAnimation(fadeAnimation);
            animatedPanel.setVisibility(View.VISIBLE);
        }
    }

    private void updateSendButton(String text) {
        // Whitespace-only text counts as empty and disables the send button.
        if (StringUtils.trim(text).length() != 0) {
            Drawable background = getContext().getDrawable(R.drawable.ic_send_available);
            sendButton.setBackground(background);
            sendButton.setEnabled(true);
        } else {
            Drawable background = getContext().getDrawable(R.drawable.ic_send_unavailable);
            sendButton.setBackground(background);
            sendButton.setEnabled(false);
        }
    }

    private void showLocation() {
        MapFragment mapFragment = MapFragment.newInstance(this , latitude, longitude);
        ((MainActivity)getActivity()).showFragment(mapFragment, 1);
    }


    private void openInviteMembers(String type) {
        MucMemberEditFragment fragment = MucMemberEditFragment.newInstance(type, Operation.INVITE, new ArrayList());
        ((MainActivity)getActivity()).showFragment(fragment, 1);
    }

    /**
     * When a rationale should be shown, the explanation dialog is shown instead of the system
     * prompt. Otherwise permission is requested with code 1.
     */
    private void requestLocationPermission() {
        locationDialogShown = shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationDialogShown) {
            showLocationPermissionDialog(false);
            return;
        }
        requestPermission(1);
    }

    /**
     * The main menu is hidden both on success and in onFinally, so it closes whatever the outcome.
     */
    private void updateRoomName(final String roomName) {
        showSpinner();
        getAsyncQueue().execute(new Callable<BooleanHolder>() {
            @Override
            public BooleanHolder call() throws Exception {
                return getRoomService().rename(room.getJid(), roomName);
            }
        }).onSuccess(new ResultListener<BooleanHolder>() {
            @Override
            public void onResult(BooleanHolder result) {
                hideMainMenu();
                getActivity().invalidateOptionsMenu();
            }
        }).onError(new FragmentErrorHandler(this, getErrorTarget())).onFinally(new CompletionListener() {
            @Override
            public void onComplete() {
                hideMainMenu();
            }
        });
    }

    private void openMucDetailMenu() {
        MucDetailFragment fragment = MucDetailFragment.newInstance(room.getId().longValue());
        ((MainActivity)getActivity()).showFragment(fragment, 1);
    }

    /**
     * This returns without changing state when the emoticon layout has not been set yet.
     */
    private void showEmoticonPanel() {
        ViewGroup group = emoticonLayout;
        if (group == null) {
            return;
        }
        emoticonPanelVisible = true;
        group.setVisibility(View.VISIBLE);
        emoticonLayoutPager.setVisibility(View.VISIBLE);
        emoticonLayoutTab.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (keyboardShown) {
                    scrollToLatest();
                }
            }
        }, 300);
    }

    /**
     * The main menu is hidden on both completion and error. Not-found and network-disconnected
     * errors get their own toasts and skip the generic handler.
     */
    private void rejoinMuc() {
        showSpinner();
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() {
                getRoomService().rejoin(room.getJid());
            }
        })
                .subscribeOn(io.reactivex.w0.b_2.b())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                        MucFragment.this.getActivity().invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(Throwable ex) {
                        hideMainMenu();
                        if (ex instanceof NotFoundRestException) {
                            // The specified MUC is unavailable.
                            ToastUtils.showError(MucFragment.this.getContext(), R.string.toast_error_muc_unavailable);
                            return;
                        }
                        if (ex instanceof NetworkDisconnectedException) {
                            ToastUtils.showError(MucFragment.this.getActivity(), R.string.toast_error_network_disconnected);
                            return;
                        }
                        super.onError(ex);
                    }
                }));
    }

    /**
     * On success, the user is moved away from the room with an info message.
     */
    private void withdrawMuc() {
        getAsyncQueue().execute(new Runnable() {
            @Override
            public void run() {
                getMucService().withdraw(room.getJid());
            }
        }).onSuccess(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                showErrorAndNavigate(R.string.toast_info_muc_withdrawn);
            }
        }).onError(new FragmentErrorHandler(this, getErrorTarget()) {
            @Override
            protected void handleError(Throwable e) {
                if (e instanceof RestErrorException) {
                    HttpStatus httpStatus = ((RestErrorException) e).getHttpStatus();
                    switch (httpStatus) {
                        case BAD_REQUEST:
                            getMucService().removeRoom(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_already_left);
                            break;
                        // Unlike leaveMuc, UNAUTHORIZED here only shows a toast and stays on the
                        // screen.
                        case UNAUTHORIZED:
                            ToastUtils.showError(MucFragment.this.getContext(), R.string.toast_error_account_expired);
                            break;
                        case NOT_FOUND:
                            getMucService().removeRoom(room.getJid());
                            showErrorAndNavigate(R.string.toast_error_muc_removed);
                            break;
                        default:
                            super.handleError(e);
                            break;
                    }
                    return;
                }
                if (e instanceof NotFoundRestException) {
                    getMucService().removeRoom(room.getJid());
                    showErrorAndNavigate(R.string.toast_error_muc_removed);
                    return;
                }
                super.handleError(e);
            }
        });
    }

    /**
     * The file button is shown only when both the device-side and the network-side checks pass.
     */
    private void updateFileSendingState() {
        boolean deviceServiceEnabled = true;
        boolean networkServiceEnabled = true;

        // Determine whether file sending is available
        try {
            getMessageService().checkFileSendingAvailable();
        } catch (FileSendingNotAvailableException ex) {
            deviceServiceEnabled = false;
            fileButton.setVisibility(View.GONE);
        }

        // Determine whether files are enabled
        try {
            getNetworkService().checkFileEnabled();
        } catch (FileDisabledException ex) {
            networkServiceEnabled = false;
        }

        if (deviceServiceEnabled && networkServiceEnabled) {
            fileButton.setVisibility(View.VISIBLE);
        } else {
            fileButton.setVisibility(View.GONE);
        }
        // allowedFileTypes is refreshed only while image loading is enabled. Otherwise it keeps
        // its previous value.
        imageLoadEnabled = getMessageService().isImageLoadEnabled();

        if (imageLoadEnabled) {
            allowedFileTypes = getNetworkService().getAllowedFileTypes();
        }
        // fileSendingEnabled follows only the network-side check, not the device-side one.
        this.fileSendingEnabled = networkServiceEnabled;
    }

    /**
     * This does nothing until the location client has been created. Without permission it only
     * starts the permission flow and does not request a location.
     */
    final void requestCurrentLocation() {
        if (locationClient == null) {
            return;
        }
        if (!hasLocationPermission()) {
            requestLocationPermission();
        } else {
            locationRequest = LocationRequest.create();
            // Set the service to the highest accuracy
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // setAlwaysShow(true) asks for the settings dialog to be shown even when the user has
            // declined it before.
            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest
                    .Builder()
                    .addLocationRequest(locationRequest)
                    .setAlwaysShow(true)
                    .build();
            SettingsClient client = LocationServices.getSettingsClient(getContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsRequest);
            // Once the location settings check completes, request the location
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    requestLocation();
                }
            });
            // When the location settings are not satisfied, ask the user to resolve them
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // The exception is cast to ResolvableApiException so its resolution intent can
                    // be launched through intentSenderLauncher.
                    ResolvableApiException resolvableApiException = (ResolvableApiException)e;
                    IntentSender intentSender = resolvableApiException.getResolution().getIntentSender();
                    IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(intentSender).build();
                    intentSenderLauncher.launch(senderRequest);
                }
            });
        }
    }


    private boolean hasLocationPermission() {
        boolean hasPermission = true;
        if (!PermissionUtil.hasPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            hasPermission = false;
        }
        return hasPermission;
    }

    private void initActionBar() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The view is inflated with no parent because the action bar attaches it through
        // setCustomView.
        View customView = inflater.inflate(R.layout.custom_action_bar_muc, null);
        getCustomActionBar().setCustomView(customView);
        actionBarTitle = customView.findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(room.getName());
        mentionIcon = customView.findViewById(R.id.talkIcon);
        customActionBarArea = customView.findViewById(R.id.customActionBarArea);
    }
}
