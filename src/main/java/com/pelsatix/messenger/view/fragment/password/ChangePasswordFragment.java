/*
 * Shows a form for changing the account password, either as an optional settings screen or as a
 * screen the user cannot leave when the password was forced or has expired. The PasswordState
 * passed through showPasswordScreen is read in onViewCreated and sets passwordChangeRequired. That
 * flag then controls the title, the menu, back navigation, the logout button and where the user
 * goes after a successful change. Input is checked locally against the device password policy and
 * the confirm field, then passed to the session's storeCredentials on an IO thread. Server
 * validation errors come back as one list, which is split between the current-password and
 * new-password fields. The logout and outdated-policy paths reset the session in the background
 * and open the login screen; the logout path falls back to forceSignOut if the reset fails.
 */
package com.pelsatix.messenger.view.fragment.password;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.rest.ErrorKey;
import com.pelsatix.messenger.rest.PasswordValidationException;
import com.pelsatix.messenger.rest.service.PasswordRestService;
import com.pelsatix.messenger.service.AppSettingService;
import com.pelsatix.messenger.service.AuthenticationFacade;
import com.pelsatix.messenger.service.PasswordPolicyException;
import com.pelsatix.messenger.service.PasswordPolicyNotLatestException;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SimpleTextWatcher;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import io.reactivex.observers.DisposableCompletableObserver;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ChangePasswordFragment extends BaseFragment {

    private static final TaggedLogger LOG6 = TaggedLogger.forClass(ChangePasswordFragment.class);

    /**
     * Bundle key holding the int value of a PasswordState, written by showPasswordScreen and read
     * in onViewCreated; it carries any state, not only FORCED.
     */
    private final static String ARG_PASSWORD_FORCED = "passwordForced";
    /**
     * Appended after every collected error message, so the combined error text always ends with a
     * newline.
     */
    private static final String NEW_LINE = "\n";

    private EditText currentPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private Button changePasswordButton;
    private Button logoutButton;
    private TextInputLayout currentPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private TextView forgotPasswordView;
    private TextView informationTextView;
    /**
     * True for the FORCED and EXPIRED states. While true, the screen reports its title, menu and
     * main screen as disabled, home-up does not pop the back stack, and a successful change leads
     * to the talk list instead of a form reset.
     */
    private boolean passwordChangeRequired = false;

    /**
     * Used after an optional change succeeds so the same screen can be used again; setting the
     * texts to null also fires the text watchers, which disable the change button.
     */
    private void resetForm() {
        clearInformationText();
        clearInputFields();
        clearCurrentPasswordError();
        clearNewPasswordError();
        clearConfirmPasswordError();
    }

    private void clearConfirmPasswordError() {
        // Setting the error to null removes the message, and turning error mode off also hides the
        // layout's error area.
        confirmPasswordLayout.setError(null);
        confirmPasswordLayout.setErrorEnabled(false);
    }

    private void clearCurrentPasswordError() {
        currentPasswordLayout.setError(null);
        currentPasswordLayout.setErrorEnabled(false);
    }

    private void clearInputFields() {
        currentPasswordEditText.setText(null);
        newPasswordEditText.setText(null);
        confirmPasswordEditText.setText(null);
    }

    private void clearNewPasswordError() {
        newPasswordLayout.setError(null);
        newPasswordLayout.setErrorEnabled(false);
    }

    private void clearInformationText() {
        informationTextView.setText(null);
    }

    /**
     * This is the fallback when reset fails or there is no network. hideProgress runs in both
     * outcomes because the logoutWithProgress path arrives here with its dialog still open. On
     * failure the user stays on this screen and sees a toast.
     */
    private void forceSignOut() {
        DisposableManager.add(io.reactivex.Completable.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                // This path uses clearSession rather than reset; it runs on the IO scheduler, and
                // its result is handled on the main thread.
                getSession().clearSession();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        getMainActivity().hideProgress();
                        getMainActivity().openLogin();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getMainActivity().hideProgress();
                        ToastUtils.showError(getContext(), R.string.toast_error_force_logout);
                        LOG6.error("Force-signing out failed.", e);
                    }
                }));
    }

    /**
     * Supplies the account id that initForgotPassword uses as a URL template for the
     * forgot-password link.
     */
    private AuthenticationFacade getForgotPasswordSettings() {
        return getAppContainer().getService(AuthenticationFacade.class);
    }

    /**
     * The isPinEnabled flag of this service's app setting decides, after a successful change,
     * whether the PIN screen is shown.
     */
    private AppSettingService getLoginStateService() {
        return getService(AppSettingService.class);
    }

    /**
     * Decides the change button state: each of the three fields must be non-empty, and their
     * content is not checked here.
     */
    private boolean areAllFieldsFilled() {
        return StringUtils.isNotEmpty(currentPasswordEditText.getText()) && StringUtils.isNotEmpty(newPasswordEditText.getText()) && StringUtils.isNotEmpty(confirmPasswordEditText.getText());
    }

    /**
     * Logout used when the network was available at the time the confirm dialog was built. reset
     * runs on the IO thread; on success the progress dialog is hidden and login opened, and on any
     * error control passes to forceSignOut.
     */
    private void logoutWithProgress() {
        showProgress(R.string.dialog_progress_message_logout);
        DisposableManager.add(io.reactivex.Completable.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                getSession().reset();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        getMainActivity().hideProgress();
                        getMainActivity().openLogin();
                    }

                    @Override
                    public void onError(Throwable e) {
                        forceSignOut();
                    }
                }));
    }

    /**
     * Called when the server reports that the password policy used is not the latest. It resets
     * the session like a normal logout, then shows a toast saying the policy is old and opens
     * login; on error it closes the progress dialog and leaves reporting to ErrorHandlingObserver.
     */
    private void showOutdatedPolicyAndExit() {
        showProgress(R.string.dialog_progress_message_logout);
        DisposableManager.add(io.reactivex.Completable.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                getSession().reset();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        getMainActivity().hideProgress();
                        ToastUtils.showError(getActivity(), R.string.toast_error_password_policy_old);
                        ((MainActivity) getActivity()).openLogin();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getMainActivity().hideProgress();
                        super.onError(e);
                    }
                }));
    }

    /**
     * Greys out the button; the three text watchers switch between this and enableChangeButton.
     */
    private void disableChangeButton() {
        changePasswordButton.setEnabled(false);
        ViewHighlighter.setBackgroundTint(getActivity(), changePasswordButton, R.color.gray_300);
    }

    private void enableChangeButton() {
        changePasswordButton.setEnabled(true);
        ViewHighlighter.setBackgroundTint(getActivity(), changePasswordButton, R.color.pureblue);
    }

    private void confirmLogout() {
        // Network availability is read once, when the dialog is built, so a change in connectivity
        // while the dialog is open does not alter the path taken.
        boolean networkAvailable = isNetworkAvailable(getNetworkState());
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, R.string.dialog_message_confirm_logout_from_changing_password);
        // The logout runs from the dialog's negative listener; the dialog is dismissed before the
        // progress dialog or sign-out starts.
        confirmDialog.setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                confirmDialog.dismiss2();
                if (networkAvailable) {
                    logoutWithProgress();
                } else {
                    forceSignOut();
                }
                return null;
            }
        });
        confirmDialog.show2();
    }

    private void showPinFragment() {
        ((MainActivity) getActivity()).showFragment(PinFragment.newInstance());
    }

    private void showPostChangeFragment() {
        ((MainActivity) getActivity()).showFragment(TalkListFragment.newInstance());
    }

    @Override
    protected boolean isMainScreenEnabled() {
        return !passwordChangeRequired;
    }

    /**
     * Every session call in this fragment (reset, clearSession, storeCredentials) goes to the
     * container's repository.
     */
    @Override
    protected SessionManager getSession() {
        return getAppContainer().getRepository();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password, container, false);

        informationTextView = (TextView) view.findViewById(R.id.textViewPasswordInformation);

        changePasswordButton = (Button) view.findViewById(R.id.buttonChangePassword);
        // Starts disabled; the text watchers below enable it once all three fields hold text.
        changePasswordButton.setEnabled(false);
        changePasswordButton.setBackgroundColor(getContext().getColor(R.color.inactivecolor));
        changePasswordButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                // Passes the raw texts of all three fields to changePassword, which validates them
                // before any request is made.
                changePassword(currentPasswordEditText.getText().toString(), newPasswordEditText.getText().toString(), confirmPasswordEditText.getText().toString());
            }
        });

        currentPasswordLayout = (TextInputLayout) view.findViewById(R.id.textInputLayoutCurrentPassword);
        currentPasswordEditText = (EditText) view.findViewById(R.id.editTextCurrentPassword);
        // Each field gets the same watcher, so editing any one of them re-checks all three and
        // sets the button state.
        currentPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (areAllFieldsFilled()) {
                    enableChangeButton();
                } else {
                    disableChangeButton();
                }
            }
        });

        newPasswordLayout = (TextInputLayout) view.findViewById(R.id.textInputLayoutNewPassword);
        newPasswordEditText = (EditText) view.findViewById(R.id.editTextNewPassword);
        newPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (areAllFieldsFilled()) {
                    enableChangeButton();
                } else {
                    disableChangeButton();
                }
            }
        });


        confirmPasswordLayout = (TextInputLayout) view.findViewById(R.id.textInputLayoutConfirmPassword);
        confirmPasswordEditText = (EditText) view.findViewById(R.id.editTextConfirmPassword);
        confirmPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (areAllFieldsFilled()) {
                    enableChangeButton();
                } else {
                    disableChangeButton();
                }
            }
        });

        // Shows or hides the forgot-password link depending on whether an account id is
        // configured.
        initForgotPassword(view);

        logoutButton = (Button) view.findViewById(R.id.buttonLogout);
        // onViewCreated makes this button visible for the FORCED and EXPIRED states; in other
        // states its visibility comes from the layout.
        logoutButton.setEnabled(true);
        logoutButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                confirmLogout();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every menu item, before the click guard is checked.
        KeyboardUtils.hideKeyboard(this);
        if (ClickGuard.allowClick()) {
            // Home-up pops the back stack only when no change is required; when a change is
            // required, or the guard rejects the click, handling falls through to the superclass.
            if (item.getItemId() == android.R.id.home) {
                if (!passwordChangeRequired) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must be non-null, so the fragment has to be created through
        // showPasswordScreen; an int that matches no state maps to UNKNOWN.
        PasswordState state = PasswordState.toState(getArguments().getInt(ARG_PASSWORD_FORCED));

        switch (state) {
            case FORCED:
                passwordChangeRequired = true;
                informationTextView.setText(R.string.message_password_changed_by_administrator);
                logoutButton.setVisibility(View.VISIBLE);
                break;
            case EXPIRED:
                passwordChangeRequired = true;
                informationTextView.setText(R.string.message_password_expired);
                logoutButton.setVisibility(View.VISIBLE);
                break;
            // NORMAL and UNKNOWN both land here, which leaves the information text empty and keeps
            // the screen optional.
            default:
                passwordChangeRequired = false;
                break;
        }
    }

    @Override
    protected boolean isTitleShown() {
        return !passwordChangeRequired;
    }

    @Override
    protected boolean isMenuEnabled() {
        return !passwordChangeRequired;
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_change_password;
    }

    private void showProgress(int messageId) {
        ((MainActivity) getActivity()).showProgress(getText(messageId));
    }

    /**
     * Returns true when an error was shown and false when the fields match. The comparison is
     * exact and case-sensitive, so "Abc1" against "abc1" sets the not-match error on the confirm
     * field.
     */
    private boolean validateConfirmPassword(String newPassword, String confirmPassword) {
        StringBuilder builder = new StringBuilder();
        if (!confirmPassword.equals(newPassword)) {
            builder.append(getString(R.string.message_error_password_not_match));
        }
        String error = builder.toString();
        if (StringUtils.isNotEmpty(error)) {
            confirmPasswordLayout.setError(error);
            return true;
        } else {
            confirmPasswordLayout.setErrorEnabled(false);
            return false;
        }
    }

    /**
     * Only the current-password-mismatch key produces text; every other key yields an empty
     * string, which showCurrentPasswordErrors skips.
     */
    private String getCurrentPasswordError(String code) {
        ErrorKey errorKey = ErrorKey.toError(code);
        StringBuilder builder = new StringBuilder();
        switch (errorKey) {
            case PASSWORD_CURRENT_PASSWORD_MISMATCHED:
                builder.append(getString(R.string.message_error_password_not_match_current));
                break;
        }
        return builder.toString();
    }

    /**
     * Returns true when an error was shown on the new-password field and false when the policy
     * check passes. Only the reason carried by the thrown exception is shown, and a reason not
     * listed below leaves the builder empty and counts as a pass.
     */
    private boolean validateNewPassword(String newPassword) {
        StringBuilder builder = new StringBuilder();
        try {
            getDeviceService().validatePassword(newPassword);
        } catch (PasswordPolicyException ex) {
            switch (ex.getReason()) {
                case MIN_LENGTH: {
                    // The minimum-length message is formatted with the value of getUserListLimit
                    // as its number.
                    builder.append(getActivity().getString(R.string.message_error_password_min_length, getDeviceService().getUserListLimit()));
                    break;
                }
                case NUMERIC_REQUIRED: {
                    builder.append(getActivity().getString(R.string.message_error_password_numeric_required));
                    break;
                }
                case SYMBOL_REQUIRED: {
                    builder.append(getActivity().getString(R.string.message_error_password_symbol_required));
                    break;
                }
                case ALPHABET_REQUIRED: {
                    builder.append(getActivity().getString(R.string.message_error_password_alphabet_required));
                    break;
                }
                case CASE_SENSITIVITY_REQUIRED: {
                    builder.append(getActivity().getString(R.string.message_error_password_case_sensitivity));
                    break;
                }
                case FORBIDDEN: {
                    builder.append(getActivity().getString(R.string.message_error_password_forbidden_characters_contained));
                    break;
                }
                default:
                    break;
            }
        }

        String error = builder.toString();
        if (StringUtils.isNotEmpty(error)) {
            newPasswordLayout.setError(error);
            return true;
        } else {
            newPasswordLayout.setErrorEnabled(false);
            return false;
        }
    }

    /**
     * Builds the new-password error from the server's list, one line per recognised key, and drops
     * unrecognised keys because they produce empty text. With two recognised errors the text is
     * both messages, each followed by a newline; with none, the error area is turned off.
     */
    private void showPasswordValidationErrors(List<PasswordRestService.PasswordValidationError> errors) {
        StringBuilder builder = new StringBuilder();
        for (PasswordRestService.PasswordValidationError error : errors) {
            String newPasswordError = getPolicyErrorMessage(error.getKey(), error.getArgs());
            if (StringUtils.isNotEmpty(newPasswordError)) {
                builder.append(newPasswordError + NEW_LINE);
            }
        }
        String failure = builder.toString();

        if (StringUtils.isNotEmpty(failure)) {
            KeyboardUtils.hideKeyboard(getActivity());
            newPasswordLayout.setError(failure);
        } else {
            newPasswordLayout.setErrorEnabled(false);
        }
    }

    /**
     * Stores the state's int value as the fragment argument, which onViewCreated depends on.
     */
    public static ChangePasswordFragment showPasswordScreen(PasswordState state) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PASSWORD_FORCED, state.getValue());
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private void initForgotPassword(View view) {
        forgotPasswordView = (TextView) view.findViewById(R.id.forgotPassword);
        try {
            // The link appears only when the configured account id is non-empty; a
            // NullPointerException during this setup is caught, and the view then keeps the
            // visibility from the layout.
            if (StringUtils.isNotEmpty(getForgotPasswordSettings().getAccountId())) {
                forgotPasswordView.setVisibility(View.VISIBLE);
                forgotPasswordView.setOnClickListener(new ClickGuardListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        // The account id is used as a URL template. For the login id "user@host",
                        // the part before "@" ("user") is URL-encoded and replaces "{{UserID}}".
                        // Both values are read again on each click.
                        String url = getForgotPasswordSettings().getAccountId().replace("{{UserID}}", Uri.encode(getLoginId().split("@")[0]));
                        IntentUtil.viewUri(getMainActivity(), url);
                    }
                });
            } else {
                forgotPasswordView.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Runs the local checks first; each validate method returns true on failure, and a failure
     * only hides the keyboard. The request is made only when both checks pass, and its progress
     * dialog is closed in every outcome.
     */
    private void changePassword(final String currentPassword, final String newPassword, String confirmPassword) {
        clearCurrentPasswordError();

        if (!validateNewPassword(newPassword)) {
            // Clears both the error text and the error mode left from an earlier attempt.
            clearNewPasswordError();
            if (!validateConfirmPassword(newPassword, confirmPassword)) {
                clearConfirmPasswordError();
                showProgress(R.string.dialog_progress_message_change_password);
                DisposableManager.add(io.reactivex.Completable.fromAction(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs on the IO scheduler; validation failures reported by the server
                        // reach onError as a PasswordValidationException.
                        getSession().storeCredentials(currentPassword, newPassword);
                    }
                })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeWith(new ErrorHandlingObserver() {

                            @Override
                            public void onComplete() {
                                getMainActivity().hideProgress();
                                ToastUtils.show(getActivity(), R.string.toast_info_password_updated);

                                // Boolean.TRUE.equals treats null as false for both flags. With
                                // auto login on and PIN not enabled, the PIN screen comes first;
                                // otherwise a required change leads to the talk list and an
                                // optional one clears the form.
                                boolean userSessionActivated = Boolean.TRUE.equals(getNetworkService().getAutoLogin());
                                boolean appSettingPinResetConfirmed = Boolean.TRUE.equals(getLoginStateService().getAppSetting().isPinEnabled());
                                if (userSessionActivated && !appSettingPinResetConfirmed) {
                                    showPinFragment();
                                } else if (passwordChangeRequired) {
                                    showPostChangeFragment();
                                } else {
                                    resetForm();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                getMainActivity().hideProgress();
                                if (e instanceof PasswordValidationException) {
                                    // The same list feeds both fields, and each method picks out
                                    // the keys it recognises, so a current-password mismatch and a
                                    // policy error can be shown together.
                                    List<PasswordRestService.PasswordValidationError> errors = ((PasswordValidationException) e).getResults();
                                    showCurrentPasswordErrors(errors);
                                    showPasswordValidationErrors(errors);
                                } else if (e instanceof PasswordPolicyNotLatestException) {
                                    showOutdatedPolicyAndExit();
                                } else {
                                    // Any other error goes to ErrorHandlingObserver's default
                                    // handling, after the progress dialog has been closed.
                                    super.onError(e);
                                }
                            }
                        }));
            } else {
                KeyboardUtils.hideKeyboard(getActivity());
            }
        } else {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    /**
     * The two length keys format args.get(0) into their text, so a min-length error with args
     * ["8"] gives the min-length message with 8. Unrecognised keys give an empty string.
     */
    private String getPolicyErrorMessage(String code, List<String> args) {
        ErrorKey errorKey = ErrorKey.toError(code);
        StringBuilder builder = new StringBuilder();
        switch (errorKey) {
            case PASSWORD_MAX_LENGTH: {
                builder.append(getString(R.string.message_error_password_max_length, args.get(0)));
                break;
            }
            case PASSWORD_MIN_LENGTH: {
                builder.append(getString(R.string.message_error_password_min_length, args.get(0)));
                break;
            }
            case PASSWORD_NUMBER_REQUIRED: {
                builder.append(getString(R.string.message_error_password_numeric_required));
                break;
            }
            case PASSWORD_SYMBOL_REQUIRED: {
                builder.append(getString(R.string.message_error_password_symbol_required));
                break;
            }
            case PASSWORD_ALPHABET_REQUIRED: {
                builder.append(getString(R.string.message_error_password_alphabet_required));
                break;
            }
            case PASSWORD_CASE_SENSITIVITY_REQUIRED: {
                builder.append(getString(R.string.message_error_password_case_sensitivity));
                break;
            }
            case PASSWORD_PREVIOUS_PASSWORD_MATCHED: {
                builder.append(getString(R.string.message_error_password_match_previous));
                break;
            }
            case PASSWORD_FORBIDDEN_CHARACTERS_CONTAINED: {
                builder.append(getString(R.string.message_error_password_forbidden_characters_contained));
                break;
            }
            default:
                break;
        }
        return builder.toString();
    }

    /**
     * Works like showPasswordValidationErrors but for the current-password field, filtering the
     * list through getCurrentPasswordError.
     */
    private void showCurrentPasswordErrors(List<PasswordRestService.PasswordValidationError> errors) {
        StringBuilder builder = new StringBuilder();
        for (PasswordRestService.PasswordValidationError error : errors) {
            String currentPasswordError = getCurrentPasswordError(error.getKey());
            if (StringUtils.isNotEmpty(currentPasswordError)) {
                builder.append(currentPasswordError + NEW_LINE);
            }
        }
        String failure = builder.toString();

        if (StringUtils.isNotEmpty(failure)) {
            KeyboardUtils.hideKeyboard(getActivity());
            currentPasswordLayout.setError(failure);
        } else {
            currentPasswordLayout.setErrorEnabled(false);
        }
    }
}
