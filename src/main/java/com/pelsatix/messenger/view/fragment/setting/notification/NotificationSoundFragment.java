/*
 * Shows the notification sounds as a single-choice list, saves the chosen sound to the server and
 * to local settings, and plays it as a preview. onViewCreated first fills the list from locally
 * stored settings. loadSettings then fetches the server copy, stores it, and rebuilds the list
 * from local storage once the fragment is resumed. A row tap moves the check and calls saveSound,
 * which updates the server on the async queue and, on success, stores the key locally and plays it
 * through the shared ringtone field. Network status changes only switch whether row taps save or
 * show an error, and onPause stops a playing preview.
 */
package com.pelsatix.messenger.view.fragment.setting.notification;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.rest.service.NotificationSettingRestService;
import com.pelsatix.messenger.service.NotificationSettingService;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.NotificationSounds;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NotificationSoundFragment extends BaseFragment {

    /**
     * The preview started by the last successful saveSound. A playing one is stopped before it is
     * replaced, so previews started here do not overlap.
     */
    private Ringtone                           ringtone;
    private ListView                           soundListView;
    /**
     * Created with the fragment, so setItems and setItemsEnabled work before the list view has it
     * as its adapter.
     */
    private SoundItemAdapter                   soundAdapter = new SoundItemAdapter();

    /**
     * Returns a plain instance with no arguments bundle; everything shown comes from the settings
     * service and the login id.
     */
    public static NotificationSoundFragment showForcePasswordCreate() {
        return new NotificationSoundFragment();
    }

    /**
     * Refreshes local notification settings from the server, then rebuilds the list. Fetch errors
     * are ignored here. The rebuild in the completion callback reads only local storage, so it
     * shows whatever is stored whether or not this fetch saved new values.
     */
    private void loadSettings() {
        showLoadingDialog();

        getAsyncQueue().submit(new Callable<NotificationSettingRestService.JsonNotificationSettingsResults>() {
            @Override
            public NotificationSettingRestService.JsonNotificationSettingsResults call() throws Exception {
                return getNotificationSettingService().fetchNotificationSettings(getLoginId());
            }
        }).addResultListener(new ResultListener<NotificationSettingRestService.JsonNotificationSettingsResults>() {
            @Override
            public void onResult(NotificationSettingRestService.JsonNotificationSettingsResults results) {
                getNotificationSettingService().saveNotificationSettings(results);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                // Do nothing.
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Runs through FragmentResumedCallback's onResumed, so the adapter is rebuilt only
                // on that path and not directly from the async result.
                soundAdapter.setItems(buildSoundItems());
                hideMainMenu();
            }
        });
    }


    /**
     * Builds one row per sound name, in the order NotificationSounds lists them, and checks the
     * row whose name equals the stored key. With no stored key it uses the network service default
     * and calls saveSound, which also plays that sound and shows a toast once the save succeeds.
     * Example: names [a, b, c] with stored key b give rows a, b (checked), c; a key that is not
     * among the names leaves every row unchecked.
     */
    private List<NotificationSoundItem> buildSoundItems() {
        List<NotificationSoundItem> items = new ArrayList<>();
        List<String> soundNames = NotificationSounds.listSoundNames(getContext());

        String selectedKey;

        selectedKey = getNotificationSettingService().getNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, getLoginId());
        if (selectedKey == null) {
            selectedKey = getNetworkService().getDefaultSoundKey();
            saveSound(selectedKey);
        }


        for (String soundName : soundNames) {
            Integer titleKey = NotificationSounds.getTitleRes(soundName);
            if (selectedKey.equals(soundName)) {
                items.add(new NotificationSoundItem(soundName, getResources().getString(titleKey), true));
            } else {
                items.add(new NotificationSoundItem(soundName, getResources().getString(titleKey)));
            }

        }
        return items;
    }


    private NotificationSettingService getNotificationSettingService() {
        return getService(NotificationSettingService.class);
    }

    /**
     * Sends the key to the server from a background task after a 500 ms wait. Only on success does
     * it write the key locally, replace the preview and show a toast. There is no failure
     * listener, so a failed save changes neither the local setting nor the preview.
     */
    private void saveSound(final String key) {
        showLoadingDialog();

        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the wait short; the server update still runs.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    //ignore
                }
                getNotificationSettingService().updateNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, key, getLoginId());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                getNotificationSettingService().setNotificationSetting(NotificationSettingType.NOTIFICATION_SOUND_KEY, key);

                // The old preview is stopped only if it is still playing, then the field is
                // replaced with the new sound's ringtone.
                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }

                Uri ringtoneUri = NotificationSounds.getSoundUri(getContext(), key);
                ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                ringtone.play();

                ToastUtils.show(getContext(), R.string.toast_info_password_updated);
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                hideMainMenu();
            }
        });
    }

    /**
     * After an auth retry, refetch settings and reapply the row state from the current network
     * state.
     */
    @Override
    protected void afterAuthRetry() {
        loadSettings();
        soundAdapter.setItemsEnabled(isNetworkAvailable(getNetworkState()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_notification_sound, container, false);
    }

    /**
     * allowClick is evaluated first, so it is consulted for every menu item; only the home item
     * pops this fragment off the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (ClickGuard.allowClick() && item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The field is cleared only when a preview was still playing. A finished ringtone stays
     * referenced until the next save replaces it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * The network may have changed while the fragment was paused, so rows are re-enabled or
     * disabled on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        soundAdapter.setItemsEnabled(isNetworkAvailable(getNetworkState()));
    }

    /**
     * The adapter is filled from local storage before it is attached, so the stored choice shows
     * at once; loadSettings then refreshes it. The list view is looked up through the activity,
     * not through view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        soundAdapter.setItems(buildSoundItems());

        soundListView = (ListView) getActivity().findViewById(R.id.notificationSoundList);
        soundListView.setAdapter(soundAdapter);

        loadSettings();
    }

    /**
     * Reads the state from getNetworkState() rather than from the status argument.
     */
    @Override
    protected void onNetworkStatusUpdated(NetworkStatus status) {
        soundAdapter.setItemsEnabled(isNetworkAvailable(getNetworkState()));
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_notification_sounds;
    }

    /**
     * Renders sound rows as radio items. One enabled flag covers every row: when true a tap
     * selects and saves that sound, when false it only shows a network error toast. Selection
     * lives in each item's checked field.
     */
    private final class SoundItemAdapter extends ItemListAdapter<NotificationSoundItem> {

        private boolean enabled = true;

        /**
         * Unchecks every item; the click handler then checks one, so exactly one row is checked
         * after a tap.
         */
        protected void clearSelection() {
            for (NotificationSoundItem item : getItems()) {
                item.checked = false;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * Reuses convertView when given, with its holder cached in the view tag. A fresh click
         * listener is set on every bind so it captures this item and the current enabled flag.
         * Colour and radio state are set in both branches because a recycled row may carry the
         * other state.
         */
        @Override
        protected View createItemView(int position, final NotificationSoundItem item, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = NotificationSoundFragment.this.getLayoutInflater().inflate(R.layout.row_notification_sound_item, parent, false);
            }
            SoundItemViewHolder holder = SoundItemViewHolder.from(convertView);

            holder.titleView.setText(item.label);
            holder.radioView.setChecked(item.checked);
            if (enabled) {
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ClickGuard.allowClick()) {
                            // The check moves before the save finishes, so the list shows the new
                            // choice while saveSound is still running.
                            soundAdapter.clearSelection();
                            saveSound(item.value);
                            item.checked = true;
                            SoundItemAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                holder.titleView.setTextColor(NotificationSoundFragment.this.getContext().getColor(R.color.material_gray));
                holder.radioView.setEnabled(true);
            } else {
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.allowClick()) {
                            ToastUtils.showError(NotificationSoundFragment.this.getContext(), R.string.toast_error_network_disconnected);
                        }
                    }
                });
                holder.radioView.setEnabled(false);
                holder.titleView.setTextColor(NotificationSoundFragment.this.getContext().getColor(R.color.gray_300));
            }
            return convertView;
        }

        /**
         * Redraws every row so the listeners and colours follow the new flag.
         */
        public void setItemsEnabled(boolean enabled) {
            this.enabled = enabled;
            notifyDataSetChanged();
        }
    }
}
