/*
 * Shows the notification settings screen and keeps its rows in step with the stored settings and
 * the network state. On view creation it starts an async fetch of the user and the notification
 * settings, then binds the views. The fetch's completion refreshes the sound name once the
 * fragment is resumed. The message preview and mention switches send each change to the setting
 * service on the async queue and store it locally after success; only the preview switch is
 * flipped back on failure. On API 26 and later, the sound row opens the system channel settings,
 * and save/remove rows install or delete sound files behind the storage permission, with the
 * choice kept in AppPreferences.
 */
package com.pelsatix.messenger.view.fragment.setting.notification;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.rest.service.NotificationSettingRestService;
import com.pelsatix.messenger.service.NotificationSettingService;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.NotificationSounds;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.NotificationHelper;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * View fields stay null until initViews runs from onCreateView. The save/remove row and separator
 * fields are bound only on API 26 and later.
 */
public class NotificationSettingFragment extends BaseFragment {
    private LinearLayout notificationSoundsRow, saveSoundsRow, removeSoundsRow, displayMessageRow, notifyMentionsRow;
    private TextView notificationSoundsText, notificationSoundNameText, displayMessageText, notifyMentionsText, notifyMentionsSubText;
    private Switch displayMessageSwitch, notifyMentionsSwitch;
    private View saveSoundsSeparator, removeSoundsSeparator;
    /**
     * Taken from the main activity in onCreateView after the views are bound. It is read by the
     * save/remove, permission and network-state paths, which all run after the view exists.
     */
    private AppPreferences appPreferences;
    /**
     * Registered in onCreate, because AndroidX result launchers must be registered before the
     * fragment is started. Launched from requestWritePermission.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    // Set to false to skip the next change of the display message switch.

    private boolean displayMessageChangeEnabled = true;

    public static NotificationSettingFragment newInstance() {
        return new NotificationSettingFragment();
    }

    /**
     * Shows the loading dialog, then in one queued task refreshes the user and fetches the
     * notification settings for the login id. The result is handed to the notification setting
     * service. Sound-name and menu work waits for FragmentResumedCallback's onResumed hook, so the
     * views are touched only after the fragment is resumed.
     */
    private void loadNotificationSettings() {
        showLoadingDialog();
        getAsyncQueue()
                .submit(new Callable<NotificationSettingRestService.JsonNotificationSettingsResults>() {
                    @Override
                    public NotificationSettingRestService.JsonNotificationSettingsResults call() throws Exception {
                        // The user is fetched first in the same task; if fetchUser throws,
                        // fetchNotificationSettings is never called.
                        getSessionManager().fetchUser(getLoginId());
                        return getNotificationSettingService().fetchNotificationSettings(getLoginId());
                    }
                })
                .addResultListener(new ResultListener<NotificationSettingRestService.JsonNotificationSettingsResults>() {
                    @Override
                    public void onResult(NotificationSettingRestService.JsonNotificationSettingsResults results) {
                        // Stores the fetched settings through the notification setting service,
                        // from which updateSoundName later reads the sound key.
                        getNotificationSettingService().saveNotificationSettings(results);
                    }
                })
                .addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable throwable) {
                    }
                })
                .addCompletionListener(new FragmentResumedCallback(this) {
                    @Override
                    protected void onResumed() {
                        updateSoundName();
                        hideMainMenu();
                    }
                });
    }

    private NotificationSettingService getNotificationSettingService() {
        return getService(NotificationSettingService.class);
    }

    /**
     * The row and its separator are hidden together so that no lone divider is left on screen.
     */
    private void hideRemoveSoundsRows() {
        removeSoundsRow.setVisibility(View.GONE);
        removeSoundsSeparator.setVisibility(View.GONE);
    }

    private void hideSaveSoundsRows() {
        saveSoundsRow.setVisibility(View.GONE);
        saveSoundsSeparator.setVisibility(View.GONE);
    }

    /**
     * Deletes the installed sound files, records in AppPreferences that none are saved, then swaps
     * the visible row from Remove to Save.
     */
    private void removeSound() {
        ToastUtils.show(getActivity(), R.string.toast_info_sound_removing);
        NotificationHelper.removeNotificationSounds(getContext());
        ToastUtils.show(getActivity(), R.string.toast_info_sound_removed);
        appPreferences.setSaveNotificationEnabled(false);
        // commit() persists the flag that applyNetworkState and the permission callback read to
        // choose between saving and removing.
        appPreferences.commit();
        hideRemoveSoundsRows();
        showSaveSoundsRows();
    }

    /**
     * Installs the sound files. On success it swaps to the Remove row and records the saved flag.
     * On failure it calls removeNotificationSounds, shows an error toast, and leaves the Save row
     * and the flag unchanged.
     */
    private void saveSound() {
        ToastUtils.show(getActivity(), R.string.toast_info_sound_saving);
        if (NotificationHelper.installNotificationSounds(getContext())) {
            ToastUtils.show(getActivity(), R.string.toast_info_sound_saved);
            hideSaveSoundsRows();
            showRemoveSoundsRows();
            appPreferences.setSaveNotificationEnabled(true);
            appPreferences.commit();
        } else {
            NotificationHelper.removeNotificationSounds(getContext());
            ToastUtils.show(getActivity(), R.string.toast_error_sound_save);
        }
    }

    /**
     * A stored preview value wins; if it is empty, the default comes from
     * isSmartDeviceSyncEnabled. For example, stored "true" checks the switch, stored "yes" parses
     * to false, and no stored value with sync enabled checks it.
     */
    private void updateDisplayMessageSwitch() {
        String value = getSettingService().getSetting(NotificationSettingType.PUSH_NOTIFICATION_MESSAGE_PREVIEW_ENABLED.getKey());
        boolean isChecked;
        if (StringUtils.isNotEmpty(value)) {
            isChecked = Boolean.parseBoolean(value);
        } else {
            isChecked = getDeviceService().isSmartDeviceSyncEnabled();
        }
        // The switch is set from a posted runnable, which runs after initViews has attached the
        // change listener. The skip flag is cleared only when the state actually differs. If the
        // states already match, setChecked fires no change, and a cleared flag would instead
        // swallow the user's next real toggle.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (displayMessageSwitch.isChecked() != isChecked) {
                    displayMessageChangeEnabled = false;
                    displayMessageSwitch.setChecked(isChecked);
                }
            }
        });
    }

    /**
     * On API 26 and later, the sound comes from the system channel settings, so the name text is
     * blanked. Below that, the stored sound key is read. If there is none, the network service's
     * default key is used and sent back through saveSoundKey, and the key is then mapped to a
     * title string resource.
     */
    private void updateSoundName() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationSoundNameText.setText("");
        } else {
        String soundKey = getNotificationSettingService().getNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, getLoginId());
        if (soundKey == null) {
            soundKey = getNetworkService().getDefaultSoundKey();
            saveSoundKey(soundKey);
        }
        Integer soundTitleResId = NotificationSounds.getTitleRes(soundKey);
            notificationSoundNameText.setText(getResources().getString(soundTitleResId));
        }
    }


    /**
     * parseBoolean yields false for null or for anything other than "true" (case ignored), so a
     * missing mention setting shows the switch off.
     */
    private void updateMentionSwitch() {
        String value = getSettingService().getSetting(NotificationSettingType.PUSH_NOTIFICATION_MENTION_ENABLED.getKey());
        final boolean isChecked = Boolean.parseBoolean(value);
        // Applied at once, before the change listener is attached, so opening the screen sends
        // no server update.
        notifyMentionsSwitch.setChecked(isChecked);
    }

    /**
     * On API 26 and later, opens the system settings page for this app's notification channel,
     * found by package name and R.string.channel_id, with no network check. Below that, a
     * connection is required before NotificationSoundFragment is pushed through MainActivity.
     */
    private void openSoundSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getContext().getString(R.string.channel_id));
            getContext().startActivity(intent);
        } else {
            if (!isNetworkConnected(getNetworkState())) {
                ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                return;
            }
        // The host activity is cast to MainActivity here, so this branch only works when the
        // fragment lives there.
        NotificationSoundFragment notificationSoundFragment = NotificationSoundFragment.showForcePasswordCreate();
        ((MainActivity) getActivity()).showFragment(notificationSoundFragment, 1);
    }
    }

    private void showRemoveSoundsRows() {
        removeSoundsRow.setVisibility(View.VISIBLE);
        removeSoundsSeparator.setVisibility(View.VISIBLE);
    }

    private void showSaveSoundsRows() {
        saveSoundsRow.setVisibility(View.VISIBLE);
        saveSoundsSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Repeats the two server-dependent setup steps after an auth retry: the settings fetch and the
     * network-based row state.
     */
    @Override
    protected void afterAuthRetry() {
        loadNotificationSettings();
        applyNetworkState(getNetworkState());
    }

    // Requests the WRITE_EXTERNAL_STORAGE permission.
    public void requestWritePermission() {
        // Set before launch so the flag is already in place when the system permission prompt
        // covers the app.
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // Sound file save, Show Permissions dialog.
    public void showPermissionDialog() {

        final boolean firstRequest = appPreferences.canWriteExternalStorage();
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !firstRequest) {
            progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_unauthorized, false);
            ((ConfirmDialog) progressView).show2();
        } else {
            progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_write_confirm);
            ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    if (firstRequest) {
                        appPreferences.setWriteExternalStorage(false);
                        appPreferences.commit();
                    }
                    progressView.dismiss2();
                    requestWritePermission();
                    return null;
                }
            });
            ((ConfirmDialog) progressView).show2();
        }
    }

    // Confirmation dialog when deleting notification sound
    public void confirmRemoveSounds() {
        progressView = new ConfirmDialog(getActivity(), R.string.dialog_remove_notification_sounds_confirm);
        ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                progressView.dismiss2();
                removeSound();
                return null;
            }
        });
        ((ConfirmDialog) progressView).show2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a grant, the callback resumes the flow the user started. If sounds are not saved yet
        // it saves them; otherwise it asks to remove them, using the AppPreferences flag to tell
        // which row led here. A denial shows a dialog and takes no further action.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                if (result) {
                    {
                        if (!appPreferences.isSaveNotificationEnabled()) {
                            saveSound();
                        } else {
                            confirmRemoveSounds();
                        }
                    }
                } else {
                    progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_write_cancel, false);
                    ((ConfirmDialog) progressView).show2();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The settings fetch starts before the views are bound. Its resumed-time work touches
        // notificationSoundNameText, which initViews assigns in this same call.
        View view = inflater.inflate(R.layout.fragment_notification_menu, container, false);

        loadNotificationSettings();
        initViews(view);
        // Assigned after initViews, so nothing initViews runs synchronously may read
        // appPreferences; only its listeners, which run later, use it.
        appPreferences = getMainActivity().getAppPreferences();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up item pops the back stack. Other items, and taps refused by ClickGuard, fall
        // through to the base class.
        if (ClickGuard.allowClick() && item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the network state whenever the screen comes back, so the rows match the
        // current connection.
        applyNetworkState(getNetworkState());
    }

    /**
     * Enables or greys out each row; a null switch means only the row and its texts change. When
     * offline on API 26 and later, the sounds row stays enabled because it opens system settings
     * rather than the in-app sound screen.
     */
    private void applyNetworkState(NetworkStatus.State state) {
        if (isNetworkConnected(state)) {
            enableRows(notificationSoundsRow, null /*switch*/,
                    notificationSoundsText, notificationSoundNameText);
            enableRows(displayMessageRow, displayMessageSwitch /*switch*/,
                    displayMessageText);
            enableRows(notifyMentionsRow, notifyMentionsSwitch /*switch*/,
                    notifyMentionsText, notifyMentionsSubText);
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enableRows(notificationSoundsRow, null,
                        notificationSoundsText, notificationSoundNameText);
            } else {
                disableRows(notificationSoundsRow, null /*switch*/,
                        notificationSoundsText, notificationSoundNameText);
            }
            disableRows(displayMessageRow, displayMessageSwitch /*switch*/,
                    displayMessageText);
            disableRows(notifyMentionsRow, notifyMentionsSwitch /*switch*/,
                    notifyMentionsText, notifyMentionsSubText);
        }
        // The save/remove rows are looked up only on API 26 and later and stay null below that, so
        // this block must stay behind the same version check. It shows exactly one of the two
        // rows, chosen from the saved flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!appPreferences.isSaveNotificationEnabled()){
                hideRemoveSoundsRows();
                showSaveSoundsRows();
            }else {
                hideSaveSoundsRows();
                showRemoveSoundsRows();
            }
        }
    }

    /**
     * Sends the key on the async queue. setNotificationSetting runs only in the result listener,
     * that is, after updateNotificationSetting returned without throwing.
     */
    private void saveSoundKey(final String soundKey) {
        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getNotificationSettingService().updateNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, soundKey, getLoginId());
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        getNotificationSettingService().setNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, soundKey);
                    }
                })
                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onNetworkStatusUpdated(@NonNull NetworkStatus networkStatus) {
        applyNetworkState(networkStatus.getState());
    }

    /**
     * Only the two disconnected states count as offline; every other state counts as connected.
     */
    private boolean isNetworkConnected(NetworkStatus.State state) {
        switch (state) {
            case NETWORK_DISCONNECTED:
            case SERVER_DISCONNECTED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Looks up each row, loads its current value, then attaches listeners. Row taps act through
     * handler runnables delayed by 300 ms, and switch listeners send the new value to the server.
     */
    private void initViews(View view) {

        notificationSoundsRow = (LinearLayout) view.findViewById(R.id.rowNotificationSounds);
        notificationSoundsText = (TextView) view.findViewById(R.id.textNotificationSounds);
        notificationSoundNameText = (TextView) view.findViewById(R.id.textNotificationSoundName);
        updateSoundName();
        notificationSoundsRow.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View v) {
                // The network state is read when the posted runnable runs, 300 ms after the tap,
                // not at tap time.
                handler.postDelayed(new Runnable() {
                    @Override

                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isNetworkConnected(getNetworkState())) {
                            openSoundSettings();
                        } else {
                            ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                        }
                    }
                }, 300L);
            }
        });

        // The save and remove rows are bound and wired only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            saveSoundsRow = (LinearLayout) view.findViewById(R.id.rowSaveNotificationSounds);
            saveSoundsSeparator = (View) view.findViewById(R.id.separatorSaveNotificationSounds);
            saveSoundsRow.setOnClickListener(new ClickGuardListener() {
                @Override
                public void onGuardedClick(View v) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Without storage permission, the tap goes to showPermissionDialog,
                            // and the permission result later continues with saveSound or
                            // confirmRemoveSounds.
                            if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showPermissionDialog();
                            } else {
                                saveSound();
                            }
                        }
                    }, 300L);
                }
            });

            removeSoundsRow = (LinearLayout) view.findViewById(R.id.rowRemoveNotificationSounds);
            removeSoundsSeparator = (View) view.findViewById(R.id.separatorRemoveNotificationSounds);
            removeSoundsRow.setOnClickListener(new ClickGuardListener() {
                @Override
                public void onGuardedClick(View v) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showPermissionDialog();
                            } else {
                                confirmRemoveSounds();
                            }
                        }
                    }, 300L);
                }
            });
        }

        displayMessageRow = (LinearLayout) view.findViewById(R.id.rowDisplayMessage);
        displayMessageSwitch = (Switch) view.findViewById(R.id.displayMessageSwitch);
        displayMessageText = (TextView) view.findViewById(R.id.textDisplayMessage);
        // The preview row is shown and wired only when the policy lets the preview be edited.
        // Otherwise it is hidden and its switch gets no listener.
        if (getDeviceService().isSmartDeviceAutoLock()) {
            updateDisplayMessageSwitch();
            displayMessageRow.setOnClickListener(new ClickGuardListener() {
                @Override
                public void onGuardedClick(View v) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isNetworkConnected(getNetworkState())) {
                                // The row only toggles the switch, and the switch's change
                                // listener does the saving, so row taps and direct switch taps
                                // share one path.
                                displayMessageSwitch.setChecked(!displayMessageSwitch.isChecked());
                            } else {
                                ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                            }
                        }
                    }, 300L);
                }
            });
            displayMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Consumes the one-shot skip set by updateDisplayMessageSwitch or by the
                    // failure rollback, and re-arms it for the next real change.
                    if(!displayMessageChangeEnabled){
                        displayMessageChangeEnabled = true;
                        return;
                    }
                    showLoadingDialog();
                    getAsyncQueue()
                            .submitRunnable(new java.lang.Runnable() {
                                @Override
                                public void run() {
                                    // The saved value is read from the switch when the task runs,
                                    // not from the listener argument b.
                                    getSettingService().saveSetting(NotificationSettingType.PUSH_NOTIFICATION_MESSAGE_PREVIEW_ENABLED.getKey(), Boolean.toString(displayMessageSwitch.isChecked()));
                                }
                            })
                            .addResultListener(new ResultListener<Void>() {
                                @Override
                                public void onResult(Void unused) {
                                    // saveSettingValue runs only after saveSetting returned
                                    // without throwing.
                                    getSettingService().saveSettingValue(NotificationSettingType.PUSH_NOTIFICATION_MESSAGE_PREVIEW_ENABLED.getKey(), Boolean.toString(displayMessageSwitch.isChecked()));
                                }
                            }).addFailureListener(new FailureListener() {
                        @Override
                        public void onFailure(Throwable cause) {
                            // Reverts the switch after a failed save. The flag is cleared first so
                            // the revert does not start another save. For example, the user turns
                            // preview on, the save fails, and the switch goes back to off while
                            // the listener returns early once.
                            displayMessageChangeEnabled = false;
                            displayMessageSwitch.setChecked(!displayMessageSwitch.isChecked());
                            ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                        }
                    }).addCompletionListener(new CompletionListener() {
                        @Override
                        public void onComplete() {
                            hideMainMenu();
                        }
                    });
                }
            });
        } else {
            displayMessageRow.setVisibility(View.GONE);
        }

        notifyMentionsRow = (LinearLayout) view.findViewById(R.id.rowNotifyMentions);
        notifyMentionsText = (TextView) view.findViewById(R.id.textNotifyMentions);
        notifyMentionsSwitch = (Switch) view.findViewById(R.id.notifyMentionsSwitch);
        notifyMentionsSubText = (TextView) view.findViewById(R.id.subTextNotifyMentions);
        updateMentionSwitch();
        notifyMentionsRow.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View v) {
                handler.postDelayed(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        if (isNetworkConnected(getNetworkState())) {
                            notifyMentionsSwitch.setChecked(!notifyMentionsSwitch.isChecked());
                        } else {
                            ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                        }
                    }
                }, 300L);
            }
        });
        // No skip flag is involved here. updateMentionSwitch sets the initial state before this
        // listener exists, so every later change, from the row or the switch, is sent.
        notifyMentionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showLoadingDialog();
                getAsyncQueue()
                        .submitRunnable(new Runnable() {
                            @Override
                            public void run() {
                                getSettingService().saveSetting(NotificationSettingType.PUSH_NOTIFICATION_MENTION_ENABLED.getKey(), Boolean.toString(notifyMentionsSwitch.isChecked()));
                            }
                        })
                        .addResultListener(new ResultListener<Void>() {
                            @Override
                            public void onResult(Void unused) {
                                getSettingService().saveSettingValue(NotificationSettingType.PUSH_NOTIFICATION_MENTION_ENABLED.getKey(), Boolean.toString(notifyMentionsSwitch.isChecked()));
                            }
                        }).addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(Throwable cause) {
                        // On failure, only a toast is shown; the switch keeps the state the user
                        // chose.
                        ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                    }
                }).addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                    }
                });
            }
        });
        hideMainMenu();
    }

    /**
     * texts may be empty, and sw may be null for a row with no switch, such as the sounds row.
     */
    private void enableRows(LinearLayout row, @Nullable Switch sw, TextView... texts) {
        row.setClickable(true);
        for (TextView tv : texts) {
            tv.setTextColor(getContext().getColor(R.color.activecolor));
        }
        if (sw != null) sw.setEnabled(true);
    }

    /**
     * A non-clickable row drops taps and a disabled switch blocks direct toggles, so neither path
     * starts a server save while offline.
     */
    private void disableRows(LinearLayout row, @Nullable Switch sw, TextView... texts) {
        row.setClickable(false);
        for (TextView tv : texts) {
            tv.setTextColor(getContext().getColor(R.color.inactivecolor));
        }
        if (sw != null) sw.setEnabled(false);
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_notification;
    }

}
