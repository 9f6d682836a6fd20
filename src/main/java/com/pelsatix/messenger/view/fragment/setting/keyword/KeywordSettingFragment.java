/*
 * Shows the keyword settings screen, where chat and room keyword lists are opened for editing and
 * four switches turn keyword highlighting and keyword notifications on or off. onCreateView
 * fetches the user on the async queue, then binds views, restores switch positions from the
 * setting service, attaches listeners and greys out rows by network state and by whether keywords
 * exist. Each switch change is saved through the async queue; a failed save flips the switch back,
 * and the shared suppressCheckEvent flag keeps that flip from being saved. refresh() repeats the
 * restore with listeners detached, and the fragment is registered as a Refreshable from onResume
 * until onDestroy.
 */
package com.pelsatix.messenger.view.fragment.setting.keyword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Refreshable;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ToastUtils;

public class KeywordSettingFragment extends BaseFragment implements Refreshable {

    /**
     * Takes no arguments; everything the screen shows is read from the setting, network and device
     * services after the view is created.
     */
    public static KeywordSettingFragment newInstance() {
        return new KeywordSettingFragment();
    }

    /**
     * View references are filled only by bindViews after the user fetch succeeds. They stay null
     * until then, so every method that touches them, refresh included through
     * clearSwitchListeners, needs bindViews to have run first.
     */
    private View chatKeywordRow;
    private TextView chatKeywordLabel;
    private View chatHighlightRow;
    private TextView chatHighlightLabel;
    private Switch chatHighlightSwitch;
    private View chatNotifyRow;
    private TextView chatNotifyLabel;
    private Switch chatNotifySwitch;
    private View roomKeywordRow;
    private TextView roomKeywordLabel;
    private View roomHighlightRow;
    private TextView roomHighlightLabel;
    private Switch roomHighlightSwitch;
    private View roomNotifyRow;
    private TextView roomNotifyLabel;
    private Switch roomNotifySwitch;

    // When false, the next check change is a rollback and is not sent to the server.
    private boolean suppressCheckEvent = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_keyword_menu, container, false);

        // The loading dialog is shown before the fetch starts. applyAreaVisibility can run at once
        // because it needs only the inflated layout and the service flags, not the fetched user.
        showLoadingDialog();
        applyAreaVisibility(rootView);

        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The listeners below react to the outcome of this fetch: the result
                        // listener builds the screen, and the failure listener leaves it.
                        getSessionManager().fetchUser(getLoginId());
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void _void) {
                        // Views are bound only here, so anything that reads the fields has to wait
                        // for this fetch to succeed.
                        bindViews(rootView);
                        // Switch values are restored from local settings before
                        // showForcePasswordCreate attaches the listeners; it is posted after the
                        // restoring messages so that it runs after them.
                        restoreSwitchStates();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showForcePasswordCreate();
                            }
                        });
                        ((ApiClient) getAppContainer()).notifySettingsLoaded();
                        // Runs after the listeners are queued, so each row's colour and enabled
                        // state match the current network state and whether its keyword list is
                        // empty.
                        updateKeywordViews(getNetworkState());

                    }
                })
                .addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the views are never bound, so the screen is popped off the
                        // back stack rather than left with null fields.
                        ToastUtils.showError(getContext(), R.string.toast_error_failed_rest);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                    }
                });

        return rootView;
    }

    @Override
    protected void afterAuthRetry() {

        // After an authentication retry, the rows are re-evaluated against the current network
        // state.
        updateKeywordViews(getNetworkState());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ApiClient applicationContainer = (ApiClient) getAppContainer();
        // Pairs with addRefreshable in onResume, so the container stops calling refresh() on this
        // fragment once it is destroyed.
        applicationContainer.removeRefreshable(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button.
        if (ClickGuard.allowClick()) {
            if (item.getItemId() == android.R.id.home) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        ApiClient applicationContainer = (ApiClient) getAppContainer();
        // Registering lets the container call refresh(). This runs on every resume and is undone
        // only in onDestroy.
        applicationContainer.addRefreshable(this);
    }

    @Override
    protected void onNetworkStatusUpdated(NetworkStatus oldStatus) {
        // Recomputes the rows from the state carried by the status object passed in, not from a
        // fresh getNetworkState() call.
        updateKeywordViews(oldStatus.getState());
    }

    @Override
    public void refresh() {
        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Listeners are detached before restoring, so the posted setChecked calls
                        // do not count as user changes and are not saved. showForcePasswordCreate
                        // reattaches them once this runnable and the talk sync finish.
                        clearSwitchListeners();
                        restoreSwitchStates();

                        getSyncService().syncTalks(getContext());
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void _void) {
                        showForcePasswordCreate();
                    }
                });
    }

    /**
     * Attaches every row click listener and switch change listener. Editor rows open
     * KeywordEditFragment for their talk type. Toggle rows flip their switch, which fires that
     * switch's listener, and the listener does the save. This must run after bindViews and after
     * the restored switch values are applied, or the restore itself would be saved.
     */
    private void showForcePasswordCreate() {
        chatKeywordRow.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                // Each row action is delayed by 300 ms on the handler. The offline check inside
                // openKeywordEditor happens at that later time, not at the tap.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openKeywordEditor(TalkType.SUC);
                    }
                }, 300);
            }
        });

        chatHighlightRow.setOnClickListener(new ClickGuardAltListener() {

            @Override
            protected void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Toggling is allowed only when the chat keyword setting is non-empty.
                        // With no keywords the switch stays as it is and an info toast is shown. A
                        // successful toggle fires the switch listener below, which performs the
                        // save.
                        if (StringUtils
                                .isNotEmpty(getSettingService().getSetting(KeywordSettingType.CHAT_KEYWORDS.getKey()))) {
                            chatHighlightSwitch.setChecked(!chatHighlightSwitch.isChecked());

                        } else {
                            ToastUtils.show(getContext(), R.string.toast_info_no_keyword);
                        }
                    }
                }, 300);
            }

        });
        chatHighlightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A false flag marks a rollback from a failure listener: it is reset to true and
                // the change is not saved. All four switches share one flag, so the reset relies
                // on setChecked firing this listener synchronously inside the failure handler.
                if (!suppressCheckEvent) {
                    suppressCheckEvent = true;
                } else {
                    showLoadingDialog();

                    getAsyncQueue()
                            .submitRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // The value is read from the switch when the runnable runs,
                                    // not from the isChecked argument. Highlight changes are
                                    // followed by a talk sync; the notification switches skip it.
                                    getSettingService().saveSetting(KeywordSettingType.CHAT_HIGHLIGHT_ENABLED.getKey(),
                                            Boolean.toString(chatHighlightSwitch.isChecked()));
                                    getSyncService().syncTalks(getContext());
                                }
                            })
                            .addResultListener(new ResultListener<Void>() {
                                @Override
                                public void onResult(Void _void) {
                                    // After both the save and the sync succeed, the same value is
                                    // written again through saveSettingValue.
                                    getSettingService().saveSettingValue(KeywordSettingType.CHAT_HIGHLIGHT_ENABLED.getKey(),
                                            Boolean.toString(chatHighlightSwitch.isChecked()));
                                }
                            })
                            .addFailureListener(new FailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    // Example: the user turns highlight on and the save fails. The
                                    // flag becomes false, and setChecked(false) fires the
                                    // listener, which resets the flag to true and returns. The
                                    // switch shows off again and no second save is queued.
                                    suppressCheckEvent = false;
                                    chatHighlightSwitch.setChecked(!chatHighlightSwitch.isChecked());
                                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                                }
                            })
                            .addCompletionListener(new CompletionListener() {
                                @Override
                                public void onComplete() {
                                    hideMainMenu();
                                }
                            });
                }

            }
        });
        chatNotifyRow.setOnClickListener(new ClickGuardAltListener() {

            @Override
            protected void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Same keyword check as the highlight row, against the chat keyword
                        // setting.
                        if (StringUtils
                                .isNotEmpty(getSettingService().getSetting(KeywordSettingType.CHAT_KEYWORDS.getKey()))) {
                            chatNotifySwitch.setChecked(!chatNotifySwitch.isChecked());
                        } else {
                            ToastUtils.show(getContext(), R.string.toast_info_no_keyword);
                        }
                    }
                }, 300);
            }
        });
        chatNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!suppressCheckEvent) {
                    suppressCheckEvent = true;
                } else {
                    showLoadingDialog();

                    getAsyncQueue()
                            .submitRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the highlight switch, no talk sync follows this save;
                                    // only the setting is written.
                                    getSettingService().saveSetting(KeywordSettingType.CHAT_KEYWORD_NOTIFICATION_ENABLED.getKey(),
                                            Boolean.toString(chatNotifySwitch.isChecked()));
                                }
                            })
                            .addResultListener(new ResultListener<Void>() {
                                @Override
                                public void onResult(Void _void) {
                                    getSettingService().saveSettingValue(KeywordSettingType.CHAT_KEYWORD_NOTIFICATION_ENABLED.getKey(),
                                            Boolean.toString(chatNotifySwitch.isChecked()));
                                }
                            })
                            .addFailureListener(new FailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    suppressCheckEvent = false;
                                    chatNotifySwitch.setChecked(!chatNotifySwitch.isChecked());
                                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                                }
                            })
                            .addCompletionListener(new CompletionListener() {
                                @Override
                                public void onComplete() {
                                    hideMainMenu();
                                }
                            });
                }
            }
        });

        roomKeywordRow.setOnClickListener(new ClickGuardListener() {

            @Override
            protected void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Room rows pass TalkType.MUC, where chat rows pass TalkType.SUC.
                        openKeywordEditor(TalkType.MUC);
                    }
                }, 300);
            }
        });
        roomHighlightRow.setOnClickListener(new ClickGuardAltListener() {

            @Override
            protected void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Room toggles are gated by the room keyword setting, not the chat one.
                        if (StringUtils
                                .isNotEmpty(getSettingService().getSetting(KeywordSettingType.ROOM_KEYWORDS.getKey()))) {
                            roomHighlightSwitch.setChecked(!roomHighlightSwitch.isChecked());
                        } else {
                            ToastUtils.show(getContext(), R.string.toast_info_no_keyword);
                        }
                    }
                }, 300);
            }
        });
        roomHighlightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!suppressCheckEvent) {
                    suppressCheckEvent = true;
                } else {
                    showLoadingDialog();

                    getAsyncQueue()
                            .submitRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    getSettingService().saveSetting(KeywordSettingType.ROOM_HIGHLIGHT_ENABLED.getKey(),
                                            Boolean.toString(roomHighlightSwitch.isChecked()));
                                    // A room highlight change triggers a talk sync, like the chat
                                    // highlight switch.
                                    getSyncService().syncTalks(getContext());
                                }
                            })
                            .addResultListener(new ResultListener<Void>() {
                                @Override
                                public void onResult(Void _void) {
                                    getSettingService().saveSettingValue(KeywordSettingType.ROOM_HIGHLIGHT_ENABLED.getKey(),
                                            Boolean.toString(roomHighlightSwitch.isChecked()));
                                }
                            })
                            .addFailureListener(new FailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    // Same rollback as the chat switches: the flag makes the
                                    // reverting setChecked skip its save.
                                    suppressCheckEvent = false;

                                    roomHighlightSwitch.setChecked(!roomHighlightSwitch.isChecked());
                                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                                }
                            })
                            .addCompletionListener(new CompletionListener() {
                                @Override
                                public void onComplete() {
                                    hideMainMenu();
                                }
                            });
                }

            }
        });
        roomNotifyRow.setOnClickListener(new ClickGuardAltListener() {

            @Override
            protected void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtils
                                .isNotEmpty(getSettingService().getSetting(KeywordSettingType.ROOM_KEYWORDS.getKey()))) {
                            roomNotifySwitch.setChecked(!roomNotifySwitch.isChecked());
                        } else {
                            ToastUtils.show(getContext(), R.string.toast_info_no_keyword);
                        }
                    }
                }, 300);
            }
        });
        roomNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!suppressCheckEvent) {
                    suppressCheckEvent = true;
                } else {
                    showLoadingDialog();

                    getAsyncQueue()
                            .submitRunnable(new Runnable() {
                                @Override
                                public void run() {

                                    // As with chat notifications, no talk sync follows this save.
                                    getSettingService().saveSetting(KeywordSettingType.ROOM_KEYWORD_NOTIFICATION_ENABLED.getKey(),
                                            Boolean.toString(roomNotifySwitch.isChecked()));
                                }
                            })
                            .addResultListener(new ResultListener<Void>() {
                                @Override
                                public void onResult(Void _void) {
                                    getSettingService().saveSettingValue(KeywordSettingType.ROOM_KEYWORD_NOTIFICATION_ENABLED.getKey(),
                                            Boolean.toString(roomNotifySwitch.isChecked()));
                                }
                            })
                            .addFailureListener(new FailureListener() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    // The flag is cleared so the reverting setChecked below is not
                                    // saved.
                                    suppressCheckEvent = false;

                                    roomNotifySwitch.setChecked(!roomNotifySwitch.isChecked());
                                    ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                                }
                            })
                            .addCompletionListener(new CompletionListener() {
                                @Override
                                public void onComplete() {
                                    hideMainMenu();
                                }
                            });
                }

            }
        });
    }

    /**
     * refresh uses this so that restoring switch positions does not start saves.
     * showForcePasswordCreate installs fresh listeners afterwards.
     */
    private void clearSwitchListeners() {
        chatHighlightSwitch.setOnCheckedChangeListener(null);
        chatNotifySwitch.setOnCheckedChangeListener(null);
        roomHighlightSwitch.setOnCheckedChangeListener(null);
        roomNotifySwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Reads each setting in the calling thread and posts its setChecked to the handler.
     * Boolean.parseBoolean gives true only for "true" in any case, so a missing or other value
     * shows the switch off. The four posts run in order and before anything posted later, which
     * the listener attachment in onCreateView depends on.
     */
    private void restoreSwitchStates() {
        final boolean chatHighlightEnabled = Boolean.parseBoolean(getSettingService().getSetting(KeywordSettingType.CHAT_HIGHLIGHT_ENABLED.getKey()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                chatHighlightSwitch.setChecked(chatHighlightEnabled);
            }
        });

        final boolean chatNotifyEnabled = Boolean.parseBoolean(getSettingService().getSetting(KeywordSettingType.CHAT_KEYWORD_NOTIFICATION_ENABLED.getKey()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                chatNotifySwitch.setChecked(chatNotifyEnabled);
            }
        });

        final boolean roomHighlightEnabled = Boolean.parseBoolean(getSettingService().getSetting(KeywordSettingType.ROOM_HIGHLIGHT_ENABLED.getKey()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                roomHighlightSwitch.setChecked(roomHighlightEnabled);
            }
        });

        final boolean roomNotifyEnabled = Boolean.parseBoolean(getSettingService().getSetting(KeywordSettingType.ROOM_KEYWORD_NOTIFICATION_ENABLED.getKey()));
        handler.post(new Runnable() {
            @Override
            public void run() {

                roomNotifySwitch.setChecked(roomNotifyEnabled);
            }
        });
    }

    /**
     * Offline, all six rows are greyed and the four switches disabled. Online, both editor rows
     * are active, and each pair of toggle rows is active only when its keyword setting is
     * non-empty. Example: online, with chat keywords empty and room keywords set, the chat
     * highlight and notify rows are disabled while the room ones are enabled.
     */
    private void updateKeywordViews(NetworkStatus.State networkState) {

        if (isNetworkAvailable(networkState)) {
            enableKeywordRow(chatKeywordLabel, null);


            if (StringUtils
                    .isNotEmpty(getSettingService().getSetting(KeywordSettingType.CHAT_KEYWORDS.getKey()))) {
                enableKeywordRow(chatHighlightLabel, chatHighlightSwitch);
                enableKeywordRow(chatNotifyLabel, chatNotifySwitch);
            } else {
                disableKeywordRow(chatHighlightLabel, chatHighlightSwitch);
                disableKeywordRow(chatNotifyLabel, chatNotifySwitch);

            }
            enableKeywordRow(roomKeywordLabel, null);

            if (StringUtils
                    .isNotEmpty(getSettingService().getSetting(KeywordSettingType.ROOM_KEYWORDS.getKey()))) {
                enableKeywordRow(roomHighlightLabel, roomHighlightSwitch);
                enableKeywordRow(roomNotifyLabel, roomNotifySwitch);
            } else {
                disableKeywordRow(roomHighlightLabel, roomHighlightSwitch);
                disableKeywordRow(roomNotifyLabel, roomNotifySwitch);

            }
        } else {
            disableKeywordRow(chatKeywordLabel, null);
            disableKeywordRow(chatHighlightLabel, chatHighlightSwitch);
            disableKeywordRow(chatNotifyLabel, chatNotifySwitch);
            disableKeywordRow(roomKeywordLabel, null);
            disableKeywordRow(roomHighlightLabel, roomHighlightSwitch);
            disableKeywordRow(roomNotifyLabel, roomNotifySwitch);
        }
    }

    /**
     * Rows are the clickable containers. Labels are recoloured and switches enabled or disabled by
     * updateKeywordViews.
     */
    private void bindViews(final View rootView) {
        chatKeywordRow = rootView.findViewById(R.id.wholeEditChatKeyword);
        chatKeywordLabel = (TextView) rootView.findViewById(R.id.textEditChatKeyword);
        chatHighlightRow = rootView.findViewById(R.id.wholeChatHighlightKeyword);
        chatHighlightLabel = (TextView) rootView.findViewById(R.id.textChatHighlightKeyword);
        chatHighlightSwitch = (Switch) rootView.findViewById(R.id.chatHighlightSwitch);
        chatNotifyRow = rootView.findViewById(R.id.wholeChatNotify);
        chatNotifyLabel = (TextView) rootView.findViewById(R.id.textChatNotify);
        chatNotifySwitch = (Switch) rootView.findViewById(R.id.chatNotifySwitch);
        roomKeywordRow = rootView.findViewById(R.id.wholeEditRoomKeyword);
        roomKeywordLabel = (TextView) rootView.findViewById(R.id.textEditRoomKeyword);
        roomHighlightRow = rootView.findViewById(R.id.wholeRoomHighlightKeyword);
        roomHighlightLabel = (TextView) rootView.findViewById(R.id.textRoomHighlightKeyword);
        roomHighlightSwitch = (Switch) rootView.findViewById(R.id.roomHighlightSwitch);
        roomNotifyRow = rootView.findViewById(R.id.wholeRoomNotify);
        roomNotifyLabel = (TextView) rootView.findViewById(R.id.textRoomNotify);
        roomNotifySwitch = (Switch) rootView.findViewById(R.id.roomNotifySwitch);
    }

    private void openKeywordEditor(TalkType talkType) {

        // The network is checked when the delayed click runs. If offline, an error toast is shown
        // and no editor opens.
        if (!isNetworkAvailable(getNetworkState())) {
            ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
            return;
        }

        KeywordEditFragment keywordEditFragment = KeywordEditFragment.newInstance(talkType);
        ((MainActivity) getActivity()).showFragment(keywordEditFragment, 1);

    }

    /**
     * Editor rows pass a null switch because they have none, so only their label colour changes.
     */
    private void enableKeywordRow(@NonNull TextView label, @Nullable Switch switch_) {
        label.setTextColor(getContext().getColor(R.color.activecolor));
        if (switch_ != null) {
            switch_.setEnabled(true);
        }
    }

    /**
     * Only hides areas; nothing in this class shows them again. The chat area needs isSucEnabled.
     * The room area needs both isLargeGroupEnabled and an active password policy, so either one
     * failing hides it.
     */
    private void applyAreaVisibility(View rootView) {
        if (!getNetworkService().isSucEnabled()) {
            rootView.findViewById(R.id.keywordChatArea).setVisibility(View.GONE);
        }
        if (!getNetworkService().isLargeGroupEnabled() || !getDeviceService().isPasswordPolicyActive()) {
            rootView.findViewById(R.id.keywordRoomArea).setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors enableKeywordRow with the inactive colour. A disabled switch ignores direct taps,
     * but setChecked from its row click still changes it, because the row listener makes its own
     * keyword check.
     */
    private void disableKeywordRow(@NonNull TextView label, @Nullable Switch switch_) {
        label.setTextColor(getContext().getColor(R.color.inactivecolor));
        if (switch_ != null) {
            switch_.setEnabled(false);

        }
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_keyword;
    }

}
