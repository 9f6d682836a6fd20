/*
 * Shows one switch that controls whether the private organization is displayed in user search. On
 * creation it fetches the logged-in user on the async queue. Only when that succeeds does it bind
 * the views, set the switch from the stored setting, attach listeners and apply the network state;
 * a failure shows an error and pops the back stack. Each user toggle saves the setting remotely,
 * stores it locally, refreshes account settings and queues an organization sync. The restore step
 * and the failure path share the suppressListener flag, so their own setChecked calls do not start
 * another save.
 */
package com.pelsatix.messenger.view.fragment.setting.userSearch;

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

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ToastUtils;

public class UserSearchSettingFragment extends BaseFragment {

    private static final TaggedLogger logger = TaggedLogger.forClass(UserSearchSettingFragment.class);

    /**
     * These views stay null until bindViews runs inside the user-fetch result callback, so every
     * method that touches them must run after that point.
     */
    private Switch organizationSwitch;
    private TextView statusText;
    private View organizationRow;

    // When false, the next switch change is ignored (used when the switch is reverted after a failed save).
    private boolean suppressListener = true;

    /**
     * Called once, after the views are bound. A row click does not save anything itself: it flips
     * the switch after a 300 ms delay posted to handler, and the switch's change listener then
     * runs the save, so row taps and switch taps share one path.
     */
    private void setListeners() {
        organizationRow.setOnClickListener(new ClickGuardAltListener() {
            @Override
            protected void onGuardedClick(View view) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        organizationSwitch.setChecked(!organizationSwitch.isChecked());
                    }
                }, 300L);
            }
        });

        organizationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag skips exactly one change and then resets to true. Only changes made by
                // restoreSwitchState or the failure revert are skipped, so those never trigger a
                // save.
                if (!suppressListener) {
                    suppressListener = true;
                    return;
                } else {
                    saveDisplaySetting();
                    // The organization sync is queued separately and does not wait for the save to
                    // finish; its errors are only logged.
                    getAsyncQueue().submitRunnable(() -> {
                        try {
                            getOrganizationService().syncOrganization();
                        } catch (Exception e) {
                            logger.error("fail to fetch organization.", e.getCause());
                        }
                    });
                }
            }
        });
    }

    public static UserSearchSettingFragment newInstance() {
        return new UserSearchSettingFragment();
    }

    /**
     * Shows the loading dialog, then saves the switch state as "true" or "false" under the setting
     * key on the async queue. On success the same value is also stored with saveSettingValue and
     * account settings are refreshed. The value is read from the switch at each of these points
     * rather than captured once.
     */
    private void saveDisplaySetting() {
        showLoadingDialog();
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSettingService().saveSetting(
                        UserSearchSettingType.PRIVATE_ORGANIZATION_DISPLAY_ENABLED.getKey(),
                        Boolean.toString(organizationSwitch.isChecked()));
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                getSettingService().saveSettingValue(
                        UserSearchSettingType.PRIVATE_ORGANIZATION_DISPLAY_ENABLED.getKey(),
                        Boolean.toString(organizationSwitch.isChecked()));
                getSettingService().refreshAccountSettings();
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable e) {
                // The flag is cleared before the switch is flipped back, so the revert is skipped
                // instead of being saved. The switch is then disabled and its label greyed.
                // Example: the user turns it on, the save fails, the switch returns to off, and no
                // second save runs.
                suppressListener = false;
                organizationSwitch.setChecked(!organizationSwitch.isChecked());
                setInactiveAppearance(statusText, organizationSwitch);
                ToastUtils.showError(getContext(), R.string.toast_error_unknown);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                hideMainMenu();
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case; null or any other stored value
     * gives false, so a missing setting shows the switch off. The posted runnable changes the
     * switch only when it differs, and clears the flag first so the restore is not saved. When the
     * states already match, no change event fires and the flag stays true.
     */
    private void restoreSwitchState() {
        boolean displayEnabled = Boolean.parseBoolean(getSettingService()
                .getSetting(UserSearchSettingType.PRIVATE_ORGANIZATION_DISPLAY_ENABLED.getKey()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (organizationSwitch.isChecked() != displayEnabled) {
                    suppressListener = false;
                    organizationSwitch.setChecked(displayEnabled);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_search_menu, container, false);

        // The inflated view is returned at once but has no bindings or listeners until this fetch
        // succeeds.
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSessionManager().fetchUser(getLoginId());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                bindViews(view);
                restoreSwitchState();
                setListeners();
                applyNetworkState(getNetworkState());
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable e) {
                logger.error(getString(R.string.toast_error_failed_rest), e);
                ToastUtils.showError(getContext(), R.string.toast_error_failed_rest);

                // A failed user fetch leaves the screen, so the switch is never bound or usable.
                getParentFragmentManager().popBackStack();
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                hideMainMenu();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ClickGuard.allowClick() is checked before the item id. When the guard refuses, the event
        // falls through to super.
        if (ClickGuard.allowClick() && item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_user_search_setting;
    }

    /**
     * With no network the label is greyed and the switch disabled; otherwise both are restored to
     * active.
     */
    private void applyNetworkState(NetworkStatus.State state) {
        if (isNetworkAvailable(state)) {
            setActiveAppearance(statusText, organizationSwitch);
        } else {
            setInactiveAppearance(statusText, organizationSwitch);
        }
    }

    /**
     * The switch may be null, in which case only the text colour changes.
     */
    private void setActiveAppearance(@NonNull TextView text, @Nullable Switch settingSwitch) {
        text.setTextColor(getContext().getColor(R.color.activecolor));
        if (settingSwitch != null) {
            settingSwitch.setEnabled(true);
        }
    }

    private void bindViews(View view) {
        organizationSwitch = (Switch) view.findViewById(R.id.setPrivateOrgDisplayEnabledSwitch);
        statusText = (TextView) view.findViewById(R.id.textSetPrivateOrgDisplayEnabled);
        organizationRow = view.findViewById(R.id.rowSetPrivateOrgDisplayEnabledArea);
    }

    private void setInactiveAppearance(@NonNull TextView text, @Nullable Switch settingSwitch) {
        text.setTextColor(getContext().getColor(R.color.inactivecolor));
        if (settingSwitch != null) {
            settingSwitch.setEnabled(false);
        }
    }
}
