/*
 * Runs a stepwise login screen. The user enters a server URI, the server is asked which login
 * method it supports, and the screen then shows a username/password form, an OIDC button, or both.
 * Each step sets the visibility of one shared set of views, bound once in onCreateView, so
 * whichever show* method ran last decides what is on screen. Server calls run on the RxJava io
 * scheduler, report back on the main thread, and each subscription is added to DisposableManager.
 * After a password login, session and app-setting state pick the next screen, and each kind of
 * failure maps to a dialog or a toast.
 */
package com.pelsatix.messenger.view.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.AppVersionException;
import com.pelsatix.messenger.LoginException;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.rest.SmartDeviceLockedException;
import com.pelsatix.messenger.rest.SmartDeviceNotEnabledException;
import com.pelsatix.messenger.rest.SmartDeviceUnAuthorizedException;
import com.pelsatix.messenger.service.AppSettingService;
import com.pelsatix.messenger.service.AuthenticationFacade;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.DatabaseCleaner;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.InformationDialog;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.fragment.password.PasswordState;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.PasswordExpiredDialogs;
import com.pelsatix.messenger.view.helper.SimpleTextWatcher;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;
import org.jetbrains.annotations.NotNull;

/**
 * The view fields are assigned only in onCreateView, so no show* method or click handler may run
 * before it.
 */
public final class LoginFragment extends BaseFragment {

    /**
     * Bundle keys that onSaveInstanceState writes and onViewCreated reads back when the fragment
     * is recreated.
     */
    private static final String KEY_SAVED_USER_NAME = "savedUserName";
    private static final String KEY_SAVED_PASSWORD = "savedPassword";
    private static final String MARKET_URL_PREFIX = "market://details?id=";

    private static final TaggedLogger LOGGER = TaggedLogger.forClass(LoginFragment.class);

    /**
     * Set by bindViews; null until onCreateView has inflated the layout.
     */
    private EditText serverUriInput;
    private EditText userNameInput;
    private EditText passwordInput;
    private TextInputLayout hostUriInputArea;
    private TextInputLayout passwordInputArea;
    private TextInputLayout userNameInputArea;

    private Button   loginButton;

    private TextView deleteLocalCacheButton;

    private TextView forgotPasswordView;

    /**
     * Taken from the main activity in onCreateView; checkServer, startOidcLogin and login write to
     * it and commit right away.
     */
    private AppPreferences settings;
    private Button oidcLoginButton;
    private Button checkServerButton;
    private TextView backButton;
    private LinearLayout orDivider;
    private TextView versionText;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Step one: only the server URI is editable, and the check and delete-cache buttons are
     * offered. It is the only method that hides orDivider again; of the show* methods only
     * showCombinedLoginForm makes it visible, and the other two leave it as it was.
     */
    private void showInitialView() {
        backButton.setVisibility(View.INVISIBLE);

        checkServerButton.setVisibility(View.VISIBLE);
        serverUriInput.setEnabled(true);
        serverUriInput.setTextColor(getContext().getColor(R.color.textcolor));
        userNameInput.setVisibility(View.INVISIBLE);
        passwordInput.setVisibility(View.INVISIBLE);
        passwordInputArea.setVisibility(View.INVISIBLE);
        userNameInputArea.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.GONE);
        oidcLoginButton.setVisibility(View.INVISIBLE);
        orDivider.setVisibility(View.INVISIBLE);
        deleteLocalCacheButton.setVisibility(View.VISIBLE);
    }

    /**
     * Used when the server answers "oidc": the URI is locked and greyed, and only the OIDC button
     * is offered. GONE buttons give up their space, while INVISIBLE fields keep it so the layout
     * does not shift.
     */
    private void showLoginMethodSelection() {
        checkServerButton.setVisibility(View.GONE);
        serverUriInput.setEnabled(false);
        serverUriInput.setTextColor(getContext().getColor(R.color.login_inactive_text));
        userNameInput.setVisibility(View.INVISIBLE);
        passwordInput.setVisibility(View.INVISIBLE);
        passwordInputArea.setVisibility(View.INVISIBLE);
        userNameInputArea.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.GONE);
        oidcLoginButton.setVisibility(View.VISIBLE);

        backButton.setVisibility(View.VISIBLE);
        deleteLocalCacheButton.setVisibility(View.GONE);
    }

    /**
     * Password-only form, also used for any method string the switch in checkServer does not
     * recognise.
     */
    private void showXmppLoginForm() {
        checkServerButton.setVisibility(View.GONE);
        serverUriInput.setEnabled(false);
        serverUriInput.setTextColor(getContext().getColor(R.color.login_inactive_text));
        userNameInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        passwordInputArea.setVisibility(View.VISIBLE);
        userNameInputArea.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        oidcLoginButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.VISIBLE);
        deleteLocalCacheButton.setVisibility(View.GONE);
    }

    /**
     * Shows both the password form and the OIDC button, separated by the divider.
     */
    private void showCombinedLoginForm() {
        checkServerButton.setVisibility(View.GONE);
        serverUriInput.setEnabled(false);
        serverUriInput.setTextColor(getContext().getColor(R.color.login_inactive_text));
        userNameInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        passwordInputArea.setVisibility(View.VISIBLE);
        userNameInputArea.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        oidcLoginButton.setVisibility(View.VISIBLE);
        orDivider.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        deleteLocalCacheButton.setVisibility(View.GONE);
    }

    /**
     * Validates the URI and the network, shows the loading dialog, and fetches the login method
     * string off the main thread; the answer selects the next view.
     */
    private void checkServer() {
        // Runs before validation, so even a click with a blank URI closes an open database.
        closeDatabase();
        final String hostUri = serverUriInput.getText().toString();
        if (StringUtils.isBlank(hostUri)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_http_host_uri);
            return;
        }
        if (getNetworkState() == NetworkStatus.State.NETWORK_DISCONNECTED) {
            ToastUtils.showError(getActivity(), R.string.network_state_network_disconnected);
            return;
        }
        // Show loading view.
        showLoadingDialog();

        // The callable runs on an io thread; any exception it throws arrives in onError instead of
        // onSuccess.
        DisposableManager.add(Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getSession().getLoginMethod(hostUri);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<String>() {
            @Override
            public void onSuccess(String method) {
                // Matching is exact: "oidc/xmpp" shows the combined form, while an unknown value
                // such as "saml" falls through to the password-only form.
                switch (method) {
                    case "xmpp":
                        showXmppLoginForm();
                        break;
                    case "oidc/xmpp":
                        showCombinedLoginForm();
                        break;
                    case "oidc":
                        // For a pure OIDC server the password auth type is stored as NONE and
                        // committed before the selection view appears.
                        settings.setPasswordAuthType(AuthPasswordFragment.PasswordAuthType.NONE);
                        settings.commit();
                        showLoginMethodSelection();
                        break;
                    default:
                        // Fallback to xmpp only login.
                        showXmppLoginForm();
                        break;
                }
                // hide loading view
                hideMainMenu();
            }

            // No show* method runs here, so the user stays on the initial view and can correct the
            // URI.
            @Override
            public void onError(Throwable e1) {
                LOGGER.error("Failed to get login method.");
                // hide loading view
                hideMainMenu();
                ToastUtils.showError(getActivity(), R.string.toast_error_http_server_connection);
                getSyncService().refreshTalks();
            }
        }));
    }

    /**
     * Removes only this one preference key; called after the local key databases are deleted.
     */
    private void resetSettings() {
        settings.removeKey("webViewToolDisplayEnabled");
        settings.commit();
    }

    /**
     * Looks the service up in the app container on every call; nothing is cached in the fragment.
     */
    private AuthenticationFacade getDeviceService2() {
        return getAppContainer().getService(AuthenticationFacade.class);
    }

    private AppSettingService getAuthService2(){
        return  getAppContainer().getService(AppSettingService.class);
    }

    /**
     * Shows the link only when the account id is not blank. The click handler reads the value
     * again at click time and replaces "{{UserID}}" with the URL-encoded user name, so a template
     * ending in "u={{UserID}}" and the name "a b" gives "u=a%20b".
     */
    private void updateForgotPasswordLink() {
        // Update the forgot password link.
        try {
            AuthenticationFacade deviceService = getDeviceService2();
            String accountId = deviceService.getAccountId();
            if (StringUtils.isNotBlank(accountId)) {
                forgotPasswordView.setVisibility(View.VISIBLE);
                forgotPasswordView.setOnClickListener(new ClickGuardListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        String link = getDeviceService2().getAccountId()
                                .replace("{{UserID}}", Uri.encode(userNameInput.getText().toString()));
                        IntentUtil.viewUri(getMainActivity(), link);
                    }
                });
            } else {
                forgotPasswordView.setVisibility(View.GONE);
            }
        } catch (NullPointerException | IllegalStateException e1) {
            LOGGER.info("initForgotPassword() throws exception, but no problem.", e1);
        }
    }

    /**
     * Records "oidc" as the login method, then opens the string returned by getSmartToken as a URI
     * in another activity. The caller shows the loading dialog, and both callbacks hide it.
     */
    private void startOidcLogin() {
        settings.setLoginMethod("oidc");
        settings.commit();

        DisposableManager.add(Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                final SessionManager session = getSession();
                return session.getSmartToken();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<String>() {
            @Override
            public void onSuccess(String authUri) {
                hideMainMenu();

                final Uri uri = Uri.parse(authUri);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Starts the viewer in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(Throwable e1) {
                hideMainMenu();
                ToastUtils.showError(getContext(), R.string.toast_error_oidc_get_auth_uri);
                LOGGER.error("Failed to get oidc auth uri.", e1);
            }
        }));
    }

    /**
     * Tells the user a PIN is required; the only way out is OK, which opens the PIN screen.
     */
    private void showForcePinDialog(){
        final String message = getString(R.string.dialog_title_confirm_force_pin);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.ThemeDialogCustom);
        builder.setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getMainActivity().showPinScreen();
                    }
                });
        final Dialog dialog = builder.create();
        // Together with the next line this blocks dismissal by the back key and by touches
        // outside, so the OK button is the only exit.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Password login: validates the input, stores the tokens on an io thread, then routes to the
     * next screen or maps the error.
     */
    private void login(){
        closeDatabase();

        // "xmpp" is committed before validation, so even a rejected attempt leaves it stored;
        // onViewCreated uses that value to decide whether to prefill stored credentials.
        settings.setLoginMethod("xmpp");
        settings.commit();

        final String hostUri = serverUriInput.getText().toString();
        if (StringUtils.isBlank(hostUri)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_http_host_uri);
            return;
        }

        final String username = userNameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        // Both fields are required; a blank value in either stops the login with the same toast.
        if (StringUtils.isBlank(username)
                || StringUtils.isBlank(password)) {
            ToastUtils.showError(getActivity(), R.string.toast_error_id_pass);
            return;
        }

        if (getNetworkState() == NetworkStatus.State.NETWORK_DISCONNECTED) {
            ToastUtils.showError(getActivity(), R.string.network_state_network_disconnected);
            return;
        }

        // Show progress dialog
        showLoadingDialog();

        // Final copies used by the error callback for the session cleanup and the smart-device
        // dialog.
        final String usernameFinal = username;
        final String passwordFinal = password;
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                // Any exception thrown by setTokens is delivered to onError instead of onComplete.
                getSession().setTokens(hostUri, username, password);
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                // The hosting activity must be a MainActivity, or this cast throws.
                MainActivity activity= (MainActivity) getActivity();
                AppPreferences appPreferences = getMainActivity().getAppPreferences();
                // When the PIN miss count reaches the server's PIN lock count, the PIN retry state
                // is cleared and the user is told.
                int  passwordMissInt= getAuthService2().getAppSetting().getPinMissCount();
                // With a miss count of 5 and a returned value of 5 the retry state is cleared and
                // the toast shown; with 4 nothing happens.
                if(passwordMissInt >= getNetworkService().getStorageQuota()){
                    activity.clearPinRetry();
                    ToastUtils.createToast(getActivity(), R.string.toast_pin_reset).show();
                }
                boolean isAuthenticated = getSession().isAuthenticated();
                boolean isBusy = getSession().isBusy();
                boolean permissionExternalStorage = appPreferences.canReadExternalStorage();
                // Boolean.TRUE.equals treats a null setting as false, so an unset PIN flag counts
                // as disabled.
                boolean flag=Boolean.TRUE.equals(getAuthService2().getAppSetting().isPinEnabled());
                // The checks are ordered: busy shows the FORCED password screen, then
                // authenticated shows EXPIRED, then readable external storage with the PIN flag
                // off forces the PIN dialog. Only the final branch opens the main screen and
                // enables the menu.
                if (isBusy) {
                    activity.showPasswordScreen(PasswordState.FORCED);
                } else if (isAuthenticated) {
                    activity.showPasswordScreen(PasswordState.EXPIRED);
                } else if ((permissionExternalStorage)&&(flag==false)) {
                    showForcePinDialog();
                } else {
                    // Show information if there is time to expiry.
                    UserService.PasswordExpiryInfo syncState = getSession().getSyncState();
                    // The expiry notice is shown only when a sync state exists and reports that
                    // notice is due.
                    if(syncState != null && syncState.isPreNotificationNeeded()) {
                        PasswordExpiredDialogs.showPasswordExpired(getActivity(), syncState.getRemainingDays());
                    }

                    activity.openMain();
                    activity.setMenuEnabled(true);
                }

                // Runs after every branch, so the progress view is hidden whichever screen comes
                // next.
                activity.hideProgress();
            }

            // The session is disconnected before any error handling, whatever type of error
            // occurred.
            @Override
            public void onError(Throwable e1) {
                // Disconnect any session.
                getSession().disconnect();
                if (e1 instanceof SmartDeviceUnAuthorizedException) {
                    List<String> mailAddresses = ((SmartDeviceUnAuthorizedException) e1).getMailAddresses();
                    showSmartDeviceAuthDialog(usernameFinal, mailAddresses);
                } else if (e1 instanceof SmartDeviceLockedException) {
                    // Smart Device is locked.
                    ToastUtils.showError(getActivity(), R.string.toast_error_smart_device_locked);
                } else if (e1 instanceof SmartDeviceNotEnabledException) {
                    // using flag is off
                    ToastUtils.showError(getActivity(), R.string.toast_error_smart_device_not_enabled);
                } else if (e1 instanceof AppVersionException) {
                    // The session is cleared and given the entered user name, and the removeValue
                    // call gets the password, before the update dialog appears.
                    SessionManager session = getSession();
                    session.clearSession();
                    session.setDomainValue(usernameFinal);
                    session.removeValue(passwordFinal);

                    // version is not corresponding.
                    String versionUpUrl = ((AppVersionException) e1).getVersionUpUrl();
                    showAppUpdateDialog(versionUpUrl);
                } else {
                    // Errors that match no earlier type are logged; a LoginException gets a
                    // message from LoginErrorMessages, and anything else gets the generic
                    // unknown-error text.
                    String message;
                    String exceptionMessage = getString(R.string.toast_error_unknown);

                    // general message
                    LOGGER.error("Fail to login.", e1);

                    if (e1 instanceof LoginException) {
                        message = LoginErrorMessages.toErrorMessage(getContext(), (LoginException) e1);
                    } else {
                        message = exceptionMessage;
                    }
                    ToastUtils.show(getActivity(), message);
                }

                // hide loading view
                hideMainMenu();
                // Refreshed after every failure so the forgot-password link matches the current
                // account id.
                updateForgotPasswordLink();
            }
        }));
    }

    /**
     * All session calls in this fragment go through the repository held by the app container.
     */
    @Override
    protected SessionManager getSession() {
        return getAppContainer().getRepository();
    }

    @Override
    protected boolean isToolbarShown() {
        return false;
    }

    /**
     * Inflates and binds the layout, wires the buttons, starts in the initial view, prefills the
     * server field and sets the version text.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View parentView = inflater.inflate(R.layout.fragment_login, container, false);
        bindViews(parentView);

        // Must be assigned before any click handler runs, because checkServer, login and
        // startOidcLogin all write to it.
        settings = getMainActivity().getAppPreferences();

        loginButton.setBackground(getResources().getDrawable(R.drawable.shape_button_login));
        loginButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View v) {
                KeyboardUtils.hideKeyboard(getActivity());
                login();
            }
        });

        oidcLoginButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View v) {
                KeyboardUtils.hideKeyboard(getActivity());
                // The loading dialog is shown here, before startOidcLogin, whose callbacks are the
                // ones that hide it.
                showLoadingDialog();
                startOidcLogin();
            }
        });

        deleteLocalCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getActivity());
                // The confirm dialog is kept in progressView, and its positive callback dismisses
                // it through that field.
                progressView = new ConfirmDialog(getSelf(), R.string.dialog_message_confirm_delete_local_cache);
                ((ConfirmDialog) progressView).setPositiveListener(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog d) {
                        // The key databases are deleted first, then the related setting is reset,
                        // and a toast confirms both.
                        progressView.dismiss2();

                        // delete key/db.
                        DatabaseCleaner.deleteKeyDatabases(getContext());

                        resetSettings();

                        // Set information
                        ToastUtils.showError(getActivity(), R.string.toast_cache_message_success);

                        return null;
                    }
                });
                ((ConfirmDialog) progressView).show2();
            }
        });

        // step 1
        showInitialView();

        checkServerButton.setBackground(getContext().getDrawable(R.drawable.shape_button_login));
        checkServerButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View v) {
                KeyboardUtils.hideKeyboard(getActivity());
                checkServer();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getActivity());
                showInitialView();
            }
        });

        // get app info from session
        String terminalId = getAppContainer().getRepository().getTerminalIdValue();
        serverUriInput.setText(terminalId);

        // set version text.
        try {
            String versionName = getString(R.string.version_and_distribution_format, SystemServices.getPackageInfo2(getActivity()).versionName);
            versionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            LOGGER.warn("The version name could be not resolved.", e1);
        }
        return parentView;
    }

    @Override
    protected boolean isMainScreenEnabled() {
        return false;
    }

    /**
     * Each time the fragment resumes, the service, login and session listeners are unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        unregisterServiceListener();
        unregisterLoginListener();
        unregisterSessionListener();
    }

    /**
     * Both values pass through getSession().decryptValue before they are stored, and onViewCreated
     * passes them through getEncryptedValue, so the two calls must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save encrypted information.
        if (userNameInput.getText() != null && passwordInput.getText() != null) {
            String userName = userNameInput.getText().toString();
            String password = passwordInput.getText().toString();

            // encrypt
            userName = getSession().decryptValue(userName);
            password = getSession().decryptValue(password);

            outState.putString(KEY_SAVED_USER_NAME, userName);
            outState.putString(KEY_SAVED_PASSWORD, password);
        }
    }

    /**
     * Restores credentials from the saved bundle if there is one; otherwise it fills them from the
     * session only when the stored login method is "xmpp".
     */
    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After an attempt that stored "oidc", the fields stay empty on a fresh start.
        if (savedInstanceState != null) {
            // Retrieve encrypted information.
            String saveInstanceUserName = (String) savedInstanceState.get(KEY_SAVED_USER_NAME);
            String saveInstancePassword = (String) savedInstanceState.get(KEY_SAVED_PASSWORD);

            // decrypt and display.
            try {
                saveInstanceUserName = getSession().getEncryptedValue(saveInstanceUserName);
                saveInstancePassword = getSession().getEncryptedValue(saveInstancePassword);

                userNameInput.setText(saveInstanceUserName);
                passwordInput.setText(saveInstancePassword);
            } catch (GeneralSecurityException e) {
                LOGGER.error("Failed to Decrypt", e);
            }
        } else {
            if ("xmpp".equals(settings.getLoginMethodOrDefault())) {
                final SessionManager sessionManager = getAppContainer().getRepository();
                try {
                    userNameInput.setText(sessionManager.getUserNameValue());
                    passwordInput.setText(sessionManager.getPasswordValue());
                } catch (GeneralSecurityException e) {
                    LOGGER.error("Failed to Decrypt", e);
                }
            }
        }

        // The watchers are attached after the prefill above, so restoring the user name does not
        // clear the restored password.
        serverUriInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hide the forgot password link.
                forgotPasswordView.setVisibility(View.GONE);
                // Any edit to the server URI hides the forgot-password link, because it belonged
                // to the previously checked server.
                getSyncService().refreshTalks();
            }
        });
        userNameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the user name clears the password, so a password is never sent
                // with a different user name.
                passwordInput.setText("");
            }
        });
    }

    /**
     * Gives anonymous listeners a reference to the fragment, where this would mean the listener.
     */
    private LoginFragment getSelf() {
        return this;
    }

    /**
     * Shows the session's domain value as the device id; on confirm it dismisses and sends a
     * feedback mail with that value, the entered user name and the addresses from the exception.
     */
    private void showSmartDeviceAuthDialog(String username, List<String> mailAddresses) {
        String userName = getSession().getDomainValue();
        progressView = new SmartDeviceAuthDialog(getActivity(), userName);
        ((SmartDeviceAuthDialog) progressView).setOnConfirmListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog d) {
                progressView.dismiss2();

                IntentUtil.sendFeedbackMail(getActivity(), userName, username, mailAddresses);
                return null;
            }
        });
        ((SmartDeviceAuthDialog) progressView).showDialog();
    }

    private void showAppUpdateDialog(String versionUpUrl) {
        progressView = new InformationDialog(this);
        ((InformationDialog) progressView).setCallback(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog d) {
                progressView.dismiss2();

                // go to google play.
                if (!StringUtils.isBlank(versionUpUrl)) {
                    String url = versionUpUrl;

                    if (!versionUpUrl.startsWith("https://")) {
                        url = MARKET_URL_PREFIX + url;
                    }

                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return null;
            }
        });
        ((InformationDialog) progressView).showInformation(R.string.dialog_message_confirm_check_app_version);
    }

    /**
     * Closes the database only if it exists and is open. The raw database is cast to the framework
     * SQLiteDatabase type, so a different type throws ClassCastException.
     */
    private void closeDatabase() {
        // The app container must be an ApiClient, or this cast throws ClassCastException.
        Database database = ((ApiClient) getAppContainer()).getDatabase();

        if (database != null && ((SQLiteDatabase) database.getRawDatabase()).isOpen()) {
            database.close();
        }
    }

    /**
     * Each cast must match the view type in fragment_login, or a ClassCastException ends
     * onCreateView.
     */
    private void bindViews(View parentView) {
        loginButton = (Button) parentView.findViewById(R.id.buttonLogin);
        checkServerButton = (Button) parentView.findViewById(R.id.buttonCheckServer);
        backButton = (TextView) parentView.findViewById(R.id.backButton);
        oidcLoginButton = (Button) parentView.findViewById(R.id.buttonOidcLogin);

        forgotPasswordView = (TextView) parentView.findViewById(R.id.forgotPassword);

        serverUriInput = (EditText) parentView.findViewById(R.id.editTextHttpHostUri);
        userNameInput = (EditText) parentView.findViewById(R.id.editTextUsername);
        passwordInput = (EditText) parentView.findViewById(R.id.editTextPassword);

        hostUriInputArea = (TextInputLayout) parentView.findViewById(R.id.hostUriInputArea);
        passwordInputArea = (TextInputLayout) parentView.findViewById(R.id.passwordInputArea);
        userNameInputArea = (TextInputLayout) parentView.findViewById(R.id.userNameInputArea);

        orDivider = (LinearLayout) parentView.findViewById(R.id.orDivider);

        deleteLocalCacheButton = (TextView) parentView.findViewById(R.id.deleteLocalCache);
        versionText = (TextView) parentView.findViewById(R.id.textViewVersionAndDistribution);
    }
}
