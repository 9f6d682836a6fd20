package com.pelsatix.messenger.view.chat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.DefaultCompletableObserver;
import com.pelsatix.messenger.ErrorListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.CategoryEntity;
import com.pelsatix.messenger.dao.MessageEntity;
import com.pelsatix.messenger.dao.UserEntity;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.rest.json.Response.Presence;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.PublishPresences;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.PushDisabledException;
import com.pelsatix.messenger.service.SucDisabledException;
import com.pelsatix.messenger.service.TalkSettingsNotExistException;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.CenteredImageSpan;
import com.pelsatix.messenger.util.DisposableUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.CategorySelector;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.Emoticons;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.StatusIcons;
import com.pelsatix.messenger.view.SucMentionAutoCompleteTextView;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.AnimatorUtils;
import com.pelsatix.messenger.view.helper.EmoticonSpans;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.screen.location.LocationMapFragment;
import com.pelsatix.messenger.view.screen.user.TalkUserInfo;

import io.reactivex.i0;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener,
        UserService.UserListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, PresenceService.PresenceListener,
        MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    static final TaggedLogger LOG = TaggedLogger.forClass(TalkFragment.class);

    private static boolean feedAnimationPending = false;

    private ViewPager2 emoticonPager;

    private ConstraintLayout emoticonArea;

    private TabLayout emoticonTabs;

    private ViewPager2 stampPager;

    private ConstraintLayout stampContainer;

    private TabLayout stampTabs;

    private String pendingStampId;

    private RelativeLayout scrollDownPanel;

    private UserEntity currentUser;

    private String talkJid;

    private String talkTitle;

    private TalkUserInfo talkUserInfo;

    private double latitude;

    private String currentCategory;

    private double longitude;

    private CategorySelector categorySelector;

    private boolean keepScrolledToBottom;

    private boolean showLocationRationale;

    private Animation showAnimation;

    private Animation hideAnimation;

    private ImageView talkIcon;

    private ImageView userStatusIcon;

    private ActivityResultLauncher<String[]> filePickerLauncher;

    private View customActionBarArea;

    private TextView statusText;

    String postbackUrl;

    String postbackToken;

    String postbackData;

    private AppPreferences preferences;

    String postbackMessageId;

    private Location lastLocation;

    private SucMentionAutoCompleteTextView messageInput;

    private ConstraintLayout replyLayout;

    private TextView replySenderText;

    private TextView replyMessageText;

    private ConstraintLayout previewLayout;

    private ImageView previewImageView;

    private ImageButton emoticonButton;

    private Reply replyTarget = null;

    private RecyclerView messageList = null;

    private MessageAdapter messageAdapter = new MessageAdapter();

    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders = new HashMap<>();

    private boolean isLastPageReached = false;

    private boolean canLoadOlderMessages = true;

    private boolean isEmoticonInserting = false;

    private boolean isKeyboardPending = false;

    private final int keyboardThreshold;

    final Handler mainHandler;

    private UserEntity loadTalkUser() {
        // Only the load is queued here. The method returns the cached field as it is now, so the
        // first call returns null and later calls return the loaded user.
        if (currentUser == null) {
            getAsyncQueue().then(new Runnable() {
                @Override
                public void run() {
                    currentUser = getUserDao().loadUser(talkJid);
                }
            }).then(new ResultListener<Void>() {
                @Override
                public void onResult(Void value) {
                    talkUserInfo = new TalkUserInfo(currentUser);
                }
            }).then(new ErrorListener() {
                @Override
                public void onError(Throwable error) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_failed_rest);
                }
            });
        }
        return currentUser;
    }

    private Location getLastLocation() {
        return lastLocation;
    }

    private void hideEmoticonPanel() {
        ViewGroup group = emoticonArea;
        // The child views are touched only when the container is bound.
        if (group != null) {
            group.setVisibility(View.GONE);
            emoticonPager.setVisibility(View.GONE);
            emoticonTabs.setVisibility(View.GONE);
        }
    }

    private void hideScrollDownButton() {
        // The hide animation runs only when the panel changes from visible to hidden. A repeat
        // call does nothing.
        if (isScrollDownVisible()) {
            scrollDownPanel.startAnimation(hideAnimation);
            scrollDownPanel.setVisibility(View.GONE);
        }
    }

    private void clearReply() {
        replyTarget = null;
        replyLayout.setVisibility(View.GONE);
        replyMessageText.setText("");
        replySenderText.setText("");
    }

    private void resetInputPanels() {
        KeyboardUtils.hideKeyboard(getActivity());
        emoticonButton.setImageResource(R.drawable.ic_emoticon);
        hideEmoticonPanel();
        hideStampPanel();
    }

    private void hideStampPanel() {
        ViewGroup group = stampContainer;
        // The child views are touched only when the container is bound.
        if (group != null) {
            group.setVisibility(View.GONE);
            stampPager.setVisibility(View.GONE);
            stampTabs.setVisibility(View.GONE);
        }
    }

    private void clearPreview() {
        previewLayout.setVisibility(View.GONE);
        previewImageView.setImageBitmap(null);
        previewImageView.setOnClickListener(null);
        // The pending stamp id is cleared together with the preview, so no stamp stays attached
        // once the preview is gone.
        pendingStampId = null;
    }

    private void showHideTalkDialog() {
        ((ConfirmDialog) (currentDialog = new ConfirmDialog(getActivity(),
                R.string.dialog_message_confirm_talk_invisible)))
                .setPositiveAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                currentDialog.dismiss();
                showLoadingDialog();
                DisposableUtils.add(io.reactivex.a.g(new io.reactivex.s0.a() {
                    @Override
                    public void run() {
                        getTalkSettingsService().hideTalk(talkJid);
                    }
                }).b(io.reactivex.w0.b_2.b()).a(io.reactivex.q0.d.a.a()).c(new DefaultCompletableObserver() {
                    @Override
                    public void onComplete() {
                        hideLoadingDialog();
                        // The options menu is rebuilt so it reflects the talk's new hidden state.
                        getActivity().invalidateOptionsMenu();
                    }

                    @Override
                    public void onError(Throwable error) {
                        hideLoadingDialog();
                        // A not-found response gets its own toast. Other errors not handled here
                        // go to the default observer.
                        if (error instanceof NotFoundRestException) {
                            ToastUtils.showError(getContext(), R.string.toast_error_talk_unopened_failure);
                        } else if (error instanceof NetworkDisconnectedException) {
                            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
                        } else {
                            super.onError(error);
                        }
                    }
                }));
                return null;
            }
        }, R.string.menu_hide);
        ((ConfirmDialog) currentDialog).show();
    }

    private void invalidateActionBarMenu() {
        getActivity().invalidateOptionsMenu();
    }

    private boolean isEmoticonPanelVisible() {
        ViewGroup group = emoticonPager;
        // Before the pager is bound the panel counts as not visible.
        if (group == null) {
            return false;
        }
        return group.getVisibility() == View.VISIBLE;
    }

    private boolean isScrollDownVisible() {
        return scrollDownPanel.getVisibility() == View.VISIBLE;
    }

    private boolean isMediaEnabled() {
        return getDeviceService().isMediaAvailable();
    }

    private boolean isStampPanelVisible() {
        // Before the pager is bound the stamp panel counts as not visible.
        ViewGroup group = stampPager;
        if (group == null) {
            return false;
        }
        return group.getVisibility() == View.VISIBLE;
    }

    private void updateCurrentCategory() {
        CategoryEntity category = categorySelector.getSelected();
        // With nothing selected, the previous category stays in effect.
        if (category != null) {
            currentCategory = category.getKey();
        }
    }

    private void loadProfile() {
        DisposableUtils.add(i0.c(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                // This call starts caching the talk user before onSuccess reads
                // loadTalkUser().getImageId().
                loadTalkUser();
                return getProfileService().getProfile(talkJid);
            }
        }).b(io.reactivex.w0.b_2.b()).a(io.reactivex.q0.d.a.a()).c(new io.reactivex.observers.e_2<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                if (StringUtils.isNotEmpty(profile.getComment())) {
                    String comment = getAppContainer().getMentionConverter().convert(getActivity(), profile.getComment());
                    Spannable spannable = EmoticonSpans.toSpannable(getActivity(), comment, "medium");
                    Spannable linkedSpannable = StringUtils.applyLinks(getMainActivity(), spannable, statusText);
                    statusText.setText(linkedSpannable);
                    statusText.setVisibility(View.VISIBLE);
                }
                // Presence is fetched and stored only for non-bot profiles. Bots keep whatever
                // status icon is already set.
                if (!profile.isBot()) {
                    getAsyncQueue().then(new Callable<PublishPresences>() {
                        @Override
                        public PublishPresences call() throws Exception {
                            return getPresenceService().fetchPresences(talkJid);
                        }
                    }).then(new ResultListener<PublishPresences>() {
                        @Override
                        public void onResult(PublishPresences presences) {
                            // Only the first presence entry is used, so the fetched list must hold
                            // at least one entry.
                            Presence presence = (Presence) presences.getPresences().get(0);
                            userStatusIcon.setImageResource(StatusIcons.getIconResource(Status.toStatus(presence.getStatus()),
                                    presence.isSmartDeviceSignedIn()));
                            getPresenceService().savePresences(presences);
                        }
                    });
                }
                customActionBarArea.setVisibility(View.VISIBLE);
                // The flag is static, so it is shared by every instance. It is cleared before the
                // animation starts, so the feed-in runs once per time it is set.
                if (feedAnimationPending) {
                    feedAnimationPending = false;
                    AnimatorUtils.start(getMainActivity(), R.animator.feed_in, customActionBarArea);
                }
                loadProfileImage(talkJid, talkIcon, ProfileImage.Size.MEDIUM.getValue(),
                        profileImageKey(loadTalkUser().getImageId()));
            }

            @Override
            public void onError(Throwable error) {
                LOG.error("error", error);
                // The header is shown on failure too, so a failed profile load does not leave it
                // hidden.
                customActionBarArea.setVisibility(View.VISIBLE);
                if (feedAnimationPending) {
                    feedAnimationPending = false;
                    AnimatorUtils.start(getMainActivity(), R.animator.feed_in, customActionBarArea);
                }
            }
        }));
    }

    private void sendLocationPostback() {
        Postback postback = new Postback();
        Location location = getLastLocation();
        Geocoder geocoder = new Geocoder(getContext());
        List<Address> addresses = new ArrayList<>();
        try {
            // Only one address is requested. If geocoding throws, the error is only logged and the
            // list stays empty.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            LOG.error("Failed get addresses", e);
        }
        // The postback echoes the stored url, token, data and message id, and adds the login user
        // as sender and reply target.
        postback.setUrl(postbackUrl);
        postback.setToken(postbackToken);
        postback.setData(postbackData);
        postback.setMessageId(postbackMessageId);
        postback.setUserJid(getLoginId());
        UserEntity user = getUserDao().findUser(getLoginId());
        postback.setUserName(user.getName());
        postback.setUserKana(user.getKana());
        postback.setReplyToJid(getLoginId());
        com.pelsatix.messenger.rest.json.Request.Location requestLocation = new com.pelsatix.messenger.rest.json.Request.Location();
        com.pelsatix.messenger.rest.json.Request.Address requestAddress = new com.pelsatix.messenger.rest.json.Request.Address();
        requestLocation.setLatitude(location.getLatitude());
        requestLocation.setLongitude(location.getLongitude());
        // This requires at least one geocoded address and a non-null last location. An empty list
        // throws here, and nothing is sent.
        com.pelsatix.messenger.rest.json.Request.Address filledAddress = toRequestAddress(addresses.get(0), requestAddress);
        filledAddress.setCountryCode(addresses.get(0).getCountryCode());
        requestLocation.setAddress(filledAddress);
        postback.setLocation(requestLocation);
        getPostbackClient().send(postback);
    }

    private void loadOlderMessages() {
        // Only one older-page load runs at a time. A call made while one is running returns
        // without queuing another.
        if (!canLoadOlderMessages) {
            return;
        }
        canLoadOlderMessages = false;
        getAsyncQueue().then(new Runnable() {
            @Override
            public void run() {
                MessageEntity firstMessage = getStorageService().findFirstMessage(talkJid);
                // With no stored message there is no anchor id, so nothing older is loaded.
                if (firstMessage == null) {
                    return;
                }
                String messageId = firstMessage.getMessageId();
                getStorageService().loadMessagesBefore(talkJid, messageId);
            }
        }).then(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                isLastPageReached = false;
            }
        }).then(new CompletionListener() {
            @Override
            public void onComplete() {
                // The guard is cleared in the completion step, which comes after the result step,
                // so the next load is allowed only once this one has finished.
                canLoadOlderMessages = true;
            }
        });
    }

    private void scrollToLatestMessage() {
        // The scroll is posted to the list's queue and skipped if the fragment is no longer
        // resumed or the list is not shown.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()) {
                    return;
                }
                if (messageList.isShown()) {
                    messageList.m(messageAdapter.h() - 1);
                    hideScrollDownButton();
                }
            }
        });
    }

    final String lastPathSegment(String path) {
        // The -1 limit keeps trailing empty strings. "a/b/" yields "" rather than "b", and a path
        // without a slash is returned whole.
        String[] paths = path.split("/", -1);
        return paths[paths.length - 1];
    }

    private List<MessageEntity> loadMessages() {
        List<MessageEntity> messages = getStorageService().findMessages(talkJid, currentCategory);
        messageAdapter.setMessages(messages);
        return messages;
    }

    private void insertEmoticon(String emoji) {
        // This flag is true only while this method edits the input, so code reading it can tell
        // this edit from user typing.
        isEmoticonInserting = true;
        int start = messageInput.getSelectionStart();
        int end = messageInput.getSelectionEnd();
        // The span and the cursor both end five characters past the old selection end, so the
        // inserted code is taken as five characters long. With a collapsed cursor at 3, the span
        // covers 3 to 8 and the cursor lands at 8.
        int emojiEnd = end + 5;
        Editable editable = messageInput.getText();
        editable.replace(start, end, emoji);
        int drawableId = Emoticons.getResourceId(emoji);
        int size = (int) getContext().getResources().getDimension(R.dimen.emoticon_size_small);
        Drawable emoticon = getContext().getDrawable(drawableId);
        emoticon.setBounds(0, 0, size, size);
        // The exclusive-exclusive span does not grow when text is typed right before or after the
        // emoticon.
        editable.setSpan(new CenteredImageSpan(emoticon), start, emojiEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageInput.setText(editable);
        messageInput.setSelection(emojiEnd);
        messageInput.requestFocus();
        isEmoticonInserting = false;
    }

    private void sendShakeMessage() {
        // The login user is loaded before the work is queued. Its name is captured for the system
        // message.
        UserEntity user = getUserDao().loadUser(getLoginId());
        getAsyncQueue().then(new Runnable() {
            @Override
            public void run() {
                getStorageService().saveSystemMessage(talkJid, "/system SYSMSG_SHAKE_SEND ", user.getName());
            }
        }).then(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                // no code here
            }
        }).then(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                // A not-authorized error shows the resend toast. Every other error goes to the
                // fragment handler.
                if (error instanceof XMPPNotAuthorizedException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                } else {
                    super.handleError(error);
                }
            }
        });
    }

    private void deleteTalk(String talkId) {
        getAsyncQueue().then(new Runnable() {
            @Override
            public void run() {
                getTalkSettingsService().removeTalk(talkId);
            }
        }).then(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    private void setUpCustomActionBar() {
        View customActionBarView = View.inflate(getMainActivity(), R.layout.custom_action_bar_suc, null);
        androidx.appcompat.app.a bar = getActionBar();
        TextView title = (TextView) customActionBarView.findViewById(R.id.actionBarTitle);
        statusText = (TextView) customActionBarView.findViewById(R.id.textViewUserStatus);
        talkIcon = (ImageView) customActionBarView.findViewById(R.id.talkIcon);
        userStatusIcon = (ImageView) customActionBarView.findViewById(R.id.imageViewUserStatus);
        customActionBarArea = customActionBarView.findViewById(R.id.customActionBarArea);
        customActionBarArea.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                // Taps are ignored unless the server is connected.
                if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                    return;
                }
                View dialogView = bindViewForDialog(talkJid, talkTitle);
                menuDialog = new androidx.appcompat.app.d_2.a(getActivity()).b(dialogView).c();
                // The dialog window is set to match the parent width (-1) and to wrap its content
                // height (-2).
                menuDialog.getWindow().setLayout(-1, -2);
            }
        });
        title.setText(talkTitle);
        bar.a(customActionBarView);
    }

    private boolean isTalkHidden(String talkId) {
        return getTalkSettingsService().isHidden(talkId);
    }

    private void showEmoticonPanel() {
        // Opening the emoticon panel cancels any pending keyboard request.
        isKeyboardPending = false;
        emoticonArea.setVisibility(View.VISIBLE);
        emoticonPager.setVisibility(View.VISIBLE);
        emoticonTabs.setVisibility(View.VISIBLE);
        emoticonButton.setImageResource(R.drawable.keyboard);
        // The scroll waits 300 ms and runs only when the list was kept at the bottom. A reader who
        // scrolled up stays in place.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (keepScrolledToBottom) {
                    scrollToLatestMessage();
                }
            }
        }, 300L);
    }

    private boolean isPushEnabled(String talkId) {
        boolean enabled = true;
        try {
            getTalkSettingsService().checkPushEnabled(talkId);
        } catch (TalkSettingsNotExistException e) {
            // without talk settings, push stays enabled
        } catch (PushDisabledException e) {
            // Only PushDisabledException turns push off. A successful check leaves it enabled.
            enabled = false;
        }
        return enabled;
    }

    private void showScrollDownButton() {
        // The show animation runs only when the panel changes from hidden to visible.
        if (!isScrollDownVisible()) {
            scrollDownPanel.startAnimation(showAnimation);
            scrollDownPanel.setVisibility(View.VISIBLE);
        }
    }

    private boolean isTalkPinned(String talkId) {
        return getTalkSettingsService().isPinned(talkId);
    }

    private void showLocationMap() {
        LocationMapFragment fragment = LocationMapFragment.newInstance(this, latitude, longitude);
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    // Reads the error code and the optional detail code from the translation error text.
    final void showTranslateError(String errorText) {
        // The text is split on commas and closing braces, and each part is read as "key:value"
        // with the number after the first colon. For "{code:400,detail:12}" this gives parts
        // "{code:400" and "detail:12", so code is 400 and detail is 12. The trailing empty part
        // after the brace is dropped by split.
        String[] parts = errorText.split("[,}]");
        // Every part read here must contain a colon followed by an integer; otherwise split or
        // Integer.valueOf throws, and no toast is shown.
        int code = Integer.valueOf(parts[0].split(":")[1]);
        int detailCode;
        // A detail code is read only when there are exactly two parts. With one part or three or
        // more, the detail is 0.
        if (parts.length == 2) {
            detailCode = Integer.valueOf(parts[1].split(":")[1]);
        } else {
            detailCode = 0;
        }
        if (code == 1) {
            ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_env);
        } else if (code == 2) {
            ToastUtils.showError(getContext(), R.string.toast_error_message_translate_char_limit_user);
        } else if (code == 400) {
            String message = getString(R.string.toast_error_message_translate_api_failed, detailCode);
            ToastUtils.showErrorText(getContext(), message);
        } else if (code == 401) {
            String message = getString(R.string.toast_error_message_translate_api_invalid_env_setting, detailCode);
            ToastUtils.showErrorText(getContext(), message);
        } else if (code == 500) {
            String message = getString(R.string.toast_error_message_translate_api_unavailable, detailCode);
            ToastUtils.showErrorText(getContext(), message);
        } else {
            ToastUtils.showError(getContext(), R.string.toast_error_message_translate_failed_unknown_error);
        }
    }

    private void requestLocationPermission() {
        // The rationale result is stored in the field as well as tested, so later permission
        // handling can read it.
        if (showLocationRationale = shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
            showLocationPermissionDialog(false);
        } else {
            requestPermission(1);
        }
    }

    @Override
    public void onOutOfMemory() {
        ToastUtils.showError(getActivity(), R.string.toast_error_out_of_memory);
        // After an out-of-memory report the adapter is given the stored messages again.
        loadMessages();
    }

    @Override
    protected void onServerConnected() {
        // When the service is disabled the rest of the reconnect work is skipped.
        try {
            getSucService().checkEnabled();
        } catch (SucDisabledException e) {
            onSucDisabled();
            return;
        }
        invalidateActionBarMenu();
        hideEmoticonPanel();
        hideStampPanel();
        // The views are set up again before the talk is reloaded and the profiles are refreshed.
        setUpViews(getView());
        updateInputArea(getView(), 0);
        reloadTalk();
        refreshProfiles();
        updateTalkState();
    }

    public void refreshProfiles() {
        List<String> jids = new ArrayList<>();
        jids.add(talkJid);
        jids.add(getLoginId());
        getAsyncQueue().then(new Runnable() {
            @Override
            public void run() {
                getProfileService().fetchProfiles(jids);
            }
        }).then(new ResultListener<Void>() {
            @Override
            public void onResult(Void value) {
                loadProfile();
            }
        }).then(new ErrorListener() {
            @Override
            public void onError(Throwable error) {
                // The profile is still loaded from stored data when the fetch fails, unless the
                // fetch was cancelled.
                if (!(error instanceof CancellationException)) {
                    loadProfile();
                }
            }
        });
    }

    public void confirmDownloadMessages() {
        ((ConfirmDialog) (currentDialog = new ConfirmDialog(getActivity(),
                R.string.dialog_message_confirm_download_message)))
                .setPositiveAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                currentDialog.dismiss();
                downloadMessages();
                return null;
            }
        });
        ((ConfirmDialog) currentDialog).show();
    }

    public void pickMedia() {
        // The lock skip is set before the network check, so it is also set when no picker opens.
        getAppContainer().getLockManager().setSkipNextLock(true);
        // With no active network the picker does not open.
        if (SystemServices.getConnectivityManager(getActivity()).getActiveNetworkInfo() == null) {
            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
        } else if (getDeviceService().isVideoSupported()) {
            // Video types are offered only when the device service reports video support.
            filePickerLauncher.launch(new String[]{"image/*", "video/*"});
        } else {
            filePickerLauncher.launch(new String[]{"image/*"});
        }
    }

    public void confirmStoragePermission() {
        boolean firstRequest = preferences.isFirstStoragePermissionRequest();
        // Before the first request the rationale check is also false. The first-request preference
        // is what separates never asked from refused. A refused request gets an information dialog
        // with no request.
        if (!shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE") && !firstRequest) {
            ((ConfirmDialog) (currentDialog = new ConfirmDialog(getActivity(),
                    R.string.dialog_permission_message_unauthorized, false))).show();
        } else {
            ((ConfirmDialog) (currentDialog = new ConfirmDialog(getActivity(),
                    R.string.dialog_permission_message_confirm)))
                    .setPositiveAction(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    // The first-request preference is cleared only when the user accepts this
                    // dialog.
                    if (firstRequest) {
                        preferences.setFirstStoragePermissionRequest(false);
                        preferences.save();
                    }
                    currentDialog.dismiss();
                    requestPermission(10);
                    return null;
                }
            });
            ((ConfirmDialog) currentDialog).show();
        }
    }

    @Override
    protected void onBackKeyPressed() {
        closeFragment();
    }
}
