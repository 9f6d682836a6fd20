/*
 * Drives the PIN settings screen: it binds the layout's rows and switches, and on each resume
 * rebuilds their visibility, listeners and checked state from the stored PIN flag, the auto-login
 * flag and whether biometrics are available. Row clicks act 300 ms later through the handler,
 * often by flipping a switch whose listener then opens a password-auth screen, the PIN screen or
 * an OIDC confirm dialog. The ignoreCheckChange flag and the password-auth type stored in
 * authSession let a later switch callback skip or consume a flow. Network state is applied last in
 * onResume and again on each status update, enabling or greying rows.
 */
package com.pelsatix.messenger.view.fragment.pin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.service.AppSettingService;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ToastUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PinMenuFragment extends BaseFragment {

    private static final TaggedLogger logger = TaggedLogger.forClass(PinMenuFragment.class);

    /**
     * Holds the confirm dialog that is showing, so its own listeners can dismiss it; it is
     * replaced on each showConfirmOidcDialog call.
     */
    public BaseDialog pendingDialog;

    private RelativeLayout createPinRow;
    private TextView createPinText;
    private Switch createPinSwitch;
    private RelativeLayout changePinRow;
    private TextView changePinText;
    private RelativeLayout resetPinRow;
    private TextView resetPinText;
    private RelativeLayout biometricsRow;
    private TextView biometricsText;
    private Switch biometricsSwitch;
    /**
     * Cached copy of the persisted biometrics flag; the biometrics row click reads it to choose
     * which way to flip the switch, and setBiometricsEnabled keeps it in step.
     */
    private boolean biometricsEnabled;
    /**
     * Assigned in onViewCreated, which the fragment lifecycle runs before onResume, so the
     * listeners built in onResume can use it.
     */
    private AppPreferences authSession;
    /**
     * Set by the OIDC dialog for RESET and cleared by the next create-switch callback in the
     * PIN-enabled branch, which then skips starting another reset flow.
     */
    private boolean ignoreCheckChange;

    /**
     * Returns a plain instance with no arguments, so the fragment behaves the same however it is
     * created.
     */
    public static PinMenuFragment showForcePasswordCreate() {
        PinMenuFragment fragment = new PinMenuFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_menu, container, false);
        createPinRow = view.findViewById(R.id.rowCreatePinArea);
        createPinText = view.findViewById(R.id.textCreatePin);
        createPinSwitch = view.findViewById(R.id.createPinSwitch);
        changePinRow = view.findViewById(R.id.rowChangePinArea);
        changePinText = view.findViewById(R.id.textChangePin);
        resetPinRow = view.findViewById(R.id.rowResetPinArea);
        resetPinText = view.findViewById(R.id.textResetPin);
        biometricsRow = view.findViewById(R.id.rowSetBiometricsArea);
        biometricsText = view.findViewById(R.id.textSetBiometrics);
        biometricsSwitch = view.findViewById(R.id.setBiometricsSwitch);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // allowClick is evaluated first, so it runs for every menu item; if it refuses, even the
        // home item falls through to the superclass.
        if (ClickGuard.allowClick() && item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_setting_privacy;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        PinFragment.setDisplayType(PinFragment.PinDisplayType.NONE);

        // Boolean.TRUE.equals turns a null auto-login value into false instead of failing on
        // unboxing.
        boolean isReadExternal = Boolean.TRUE.equals(getNetworkService().getAutoLogin());
        //PINの利用状態の取得
        boolean pinEnlbed = getSecurityService2().getAppSetting().isPinEnabled();
        //利用状態にあわせてswichも切り替え
        createPinSwitch.setChecked(pinEnlbed);
        //どれを表示するか処理
        if (pinEnlbed) {
            // With PIN enabled and auto-login on, the create row is hidden and only the reset row
            // offers removal; otherwise removal is done by unchecking the create switch.
            if (isReadExternal) {
                createPinRow.setVisibility(View.GONE);
                resetPinRow.setVisibility(View.VISIBLE);
                resetPinRow.setOnClickListener(new ClickGuardAltListener() {
                    @Override
                    public void onGuardedClick(View v) {

                        // The click work is posted to run 300 ms later instead of at click time;
                        // the same pattern is used by every row in this method.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final String logType = authSession.getLoginMethodOrDefault();
                                if (logType.equals("oidc")) {
                                    showConfirmOidcDialog(AuthPasswordFragment.PasswordAuthType.RESET);
                                } else {
                                    openPasswordAuth(AuthPasswordFragment.PasswordAuthType.RESET);
                                }
                            }
                        }, 300);
                    }
                });
            } else {
                createPinRow.setOnClickListener(new ClickGuardAltListener() {
                    @Override
                    public void onGuardedClick(View v) {

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // CompoundButton fires its listener only when the state actually
                                // changes, so this starts the reset flow below only if the switch
                                // is currently checked.
                                createPinSwitch.setChecked(false);
                            }
                        }, 300);
                    }
                });
                createPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        if (isChecked) {
                            // Re-enables the change row whenever the switch becomes checked,
                            // including when a cancelled or failed dialog flips it back on.
                            enableRow(changePinRow, changePinText);
                        }

                        // Example: the user unchecks, confirms OIDC for RESET (flag set true),
                        // login throws, the dialog re-checks the switch; this callback then clears
                        // the flag and starts nothing.
                        if (ignoreCheckChange) {
                            ignoreCheckChange = false;
                        } else if (!isChecked) {
                            final String str = authSession.getLoginMethodOrDefault();
                            if (str.equals("oidc")) {
                                showConfirmOidcDialog(AuthPasswordFragment.PasswordAuthType.RESET);
                            } else {
                                openPasswordAuth(AuthPasswordFragment.PasswordAuthType.RESET);
                            }
                        }
                    }
                });
            }
            // The change row is shown and wired in both PIN-enabled cases; updateEnabledState
            // never touches it, so its clickable state stays as these branches leave it.
            changePinRow.setVisibility(View.VISIBLE);
            changePinRow.setOnClickListener(new ClickGuardAltListener() {
                @Override
                public void onGuardedClick(View v) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openPinFragment();
                        }
                    }, 300);
                }
            });
            //指紋認証のことが可能か判定
            if (getMainActivity().isBiometricsAvailable(getContext())) {
                // A null stored flag is read as false rather than unboxed, e.g. null → switch
                // unchecked.
                if (getSecurityService2().getAppSetting().getBiometricsEnabled() == null) {
                    biometricsEnabled = false;
                } else {
                    biometricsEnabled = getSecurityService2().getAppSetting().getBiometricsEnabled();
                }
                biometricsRow.setVisibility(View.VISIBLE);
                biometricsSwitch.setChecked(biometricsEnabled);
                biometricsRow.setOnClickListener(new ClickGuardAltListener() {
                    @Override
                    public void onGuardedClick(View v) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Toggles from the cached flag, not the switch: with
                                // biometricsEnabled false the switch is checked, the listener
                                // persists true and shows the toast.
                                if (biometricsEnabled) {
                                    biometricsSwitch.setChecked(false);
                                } else {
                                    biometricsSwitch.setChecked(true);
                                }
                            }
                        }, 300);
                    }
                });
                biometricsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Persists and caches the new value before the toast, so the next row
                        // click flips from the updated state.
                        setBiometricsEnabled(isChecked);
                        if (isChecked) {
                            ToastUtils.show(getContext(), R.string.toast_biometrics_available);
                        }
                    }
                });
            } else {
                biometricsRow.setVisibility(View.GONE);
            }
        } else {
            createPinRow.setOnClickListener(new ClickGuardAltListener() {
                @Override
                public void onGuardedClick(View v) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Offline, the click only shows an error and leaves the switch
                            // unchanged, so no create flow starts.
                            if (!isNetworkAvailable(getNetworkState())) {
                                ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                                return;
                            }
                            createPinSwitch.setChecked(true);
                        }
                    }, 300);
                }
            });
            createPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // An uncheck starts no create flow; it only consumes a stored CREATE type.
                    if (!isChecked) {
                        // Commit writes the reset type to preferences so the stored CREATE is not
                        // acted on again.
                        if (authSession.getPasswordAuthType() == AuthPasswordFragment.PasswordAuthType.CREATE) {
                            authSession.setPasswordAuthType(AuthPasswordFragment.PasswordAuthType.NONE);
                            authSession.commit();
                        }
                        return;
                    }
                    String str = authSession.getLoginMethodOrDefault();
                    if (str.equals("oidc")) {
                        // If CREATE is already stored, checking the switch only resets it to NONE
                        // and commits, with no dialog; otherwise the user is asked to confirm the
                        // OIDC login for CREATE.
                        if (authSession.getPasswordAuthType() == AuthPasswordFragment.PasswordAuthType.CREATE) {
                            authSession.setPasswordAuthType(AuthPasswordFragment.PasswordAuthType.NONE);
                            authSession.commit();
                        } else {
                            showConfirmOidcDialog(AuthPasswordFragment.PasswordAuthType.CREATE);
                        }
                    } else {
                        openPasswordAuth(AuthPasswordFragment.PasswordAuthType.CREATE);
                    }
                }
            });
            // With no PIN, change and reset are greyed and biometrics hidden; updateEnabledState
            // below may still make the reset row clickable again when the network is up.
            disableRow(changePinRow, changePinText);
            disableRow(resetPinRow, resetPinText);
            biometricsRow.setVisibility(View.GONE);
        }
        // Runs after the branch setup, so its network-based clickable state wins for the create,
        // reset and biometrics rows.
        updateEnabledState(getNetworkState());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        authSession = getMainActivity().getAppPreferences();
    }

    private void setBiometricsEnabled(boolean enabled) {
        // Writes the flag through the app-setting service, then mirrors it into the field used by
        // the row click.
        getSecurityService2().setAppFlag(enabled);
        biometricsEnabled = enabled;
    }

    @Override
    protected void onNetworkStatusUpdated(NetworkStatus networkStatus) {
        updateEnabledState(networkStatus.getState());
    }

    @Override
    protected void afterAuthRetry() {
        updateEnabledState(getNetworkState());
    }

    private void updateEnabledState(NetworkStatus.State networkState) {

        // All three rows and both switches are switched together; visibility is left as onResume
        // set it.
        if (isNetworkAvailable(networkState)) {
            enableRow(createPinRow, createPinText);
            createPinSwitch.setClickable(true);
            enableRow(resetPinRow, resetPinText);
            enableRow(biometricsRow, biometricsText);
            biometricsSwitch.setClickable(true);
        } else {
            disableRow(createPinRow, createPinText);
            createPinSwitch.setClickable(false);
            disableRow(resetPinRow, resetPinText);
            disableRow(biometricsRow, biometricsText);
            biometricsSwitch.setClickable(false);
        }
    }

    private void disableRow(RelativeLayout row, TextView text) {
        row.setClickable(false);
        // Only clickability and text colour change; the row stays visible and keeps its listener.
        text.setTextColor(getContext().getColor(R.color.inactivecolor));
    }

    private void enableRow(RelativeLayout row, TextView text) {
        row.setClickable(true);
        text.setTextColor(getContext().getColor(R.color.activecolor));
    }

    private void openPasswordAuth(AuthPasswordFragment.PasswordAuthType type) {
        // Checked again here because a switch callback can reach this method without passing
        // through the create-row network check.
        if (!isNetworkAvailable(getNetworkState())) {
            ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
            return;
        }

        // The same screen serves CREATE and RESET, selected by the type passed in.
        AuthPasswordFragment createPinFragment = AuthPasswordFragment.newInstance(type);
        ((MainActivity) getActivity()).showFragment(createPinFragment, 1);
    }

    private void openPinFragment() {
        PinFragment fragment = PinFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    /**
     * Looks up the app-setting service each call rather than caching it in a field.
     */
    private AppSettingService getSecurityService2() {
        return getService(AppSettingService.class);
    }


    public void showConfirmOidcDialog(AuthPasswordFragment.PasswordAuthType passwordAuthType) {
        // Replacing the field before wiring listeners means the callbacks below dismiss this
        // dialog, not an earlier one.
        pendingDialog = new ConfirmDialog(this, R.string.dialog_message_confirm_oidc_login);
        ((ConfirmDialog) pendingDialog).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                // The dialog is dismissed before the login starts, so it is gone even if
                // startOidcLogin throws.
                pendingDialog.dismiss2();
                // The flag is set before a reset login starts, so the switch callback that follows
                // skips the password flow.
                try {
                    ignoreCheckChange = passwordAuthType == AuthPasswordFragment.PasswordAuthType.RESET;
                    getSession().startOidcLogin(passwordAuthType);
                } catch (Exception e) {
                    // Flipping the switch back fires its listener with the opposite value; for a
                    // failed CREATE the uncheck only consumes a stored CREATE type.
                    createPinSwitch.setChecked(!createPinSwitch.isChecked());
                }
                return null;
            }
        });
        ((ConfirmDialog) pendingDialog).setCancelListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                // Cancelling undoes the user's toggle: e.g. PIN disabled, switch checked, cancel →
                // unchecked, and the listener starts no flow.
                createPinSwitch.setChecked(!createPinSwitch.isChecked());
                pendingDialog.dismiss2();
                return null;
            }
        });
        ((ConfirmDialog) pendingDialog).show2();
    }
}
