/*
 * Asks the user for the account password, checks it by logging in with the SHA-256 hex digest of
 * what was typed, and then moves on to a PIN screen or the main screen. Which path it takes
 * depends on a static auth type. onCreateView copies that type from the fragment arguments into
 * the static field. After a successful check the type is reset to NONE. Typing in the field
 * enables or greys out the submit button. A guarded click starts the check 300 ms later on an IO
 * thread, and the result is handled on the main thread. The host must implement Listener and is
 * cast to MainActivity for navigation.
 */
package com.pelsatix.messenger.view.fragment.pin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.hash.Sha256Digest;
import com.pelsatix.messenger.rest.PasswordMismatchException;
import com.pelsatix.messenger.service.AuthenticationFacade;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SimpleTextWatcher;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class AuthPasswordFragment extends BaseFragment {

    private static final String ARG_AUTH_TYPE = "auth_type";
    private Listener listener;
    /**
     * Static, so one value is shared by every instance and by the static accessors; the most
     * recent onCreateView or setAuthType call wins. The switch statements below throw if it is
     * null.
     */
    private static PasswordAuthType authType;

    private EditText passwordEdit;
    private Button submitButton;
    private TextView subtitleView;

    /**
     * NONE is the value left after a completed check. onPasswordAuthComplete has no case for it,
     * so it falls to the unknown-error toast.
     */
    public enum PasswordAuthType {
        NONE,
        CREATE,
        LOCKED,
        RESET,
        FORCECREATE
    }

    /**
     * Runs the blocking login inside a Completable on the IO scheduler and observes the result on
     * the main thread. The subscription is registered with DisposableManager. Anything thrown
     * inside run() arrives in onError.
     */
    private void submitPasswordChange(){
        io.reactivex.Completable c = io.reactivex.Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                String loginId = getLoginId();
                String rawPassword = passwordEdit.getText().toString();
                // The account id is the part of the login id before '@'.
                String accountId = loginId.substring(0, loginId.indexOf("@"));
                // The hex digest is passed to login in place of the typed text.
                String hashedPassword = Sha256Digest.sha256Hex(rawPassword);

                getAccountService().login(accountId, hashedPassword);
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
        DisposableManager.add(c.subscribeWith(
            new ErrorHandlingObserver() {
                @Override
                public void onComplete() {
                    onPasswordAuthComplete();
                }

                @Override
                public void onError(Throwable t) {
                    // Clearing the field fires the text watcher, which disables the submit button
                    // again.
                    passwordEdit.setText("");
                    if(t instanceof PasswordMismatchException) {
                       ToastUtils.showError(getContext(), R.string.message_error_password_not_match_current);
                    } else if(t instanceof NetworkDisconnectedException) {
                        ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                    } else {
                        ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                    }
                }
            }
        ));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here at attach time means a host without Listener never reaches
        // showForcePasswordCreate.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new ClassCastException("Hosting activity must implement PinFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_auth_password, container,false);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // This relies on arguments set by newInstance. Any new instance overwrites the shared
        // static type.
        authType = (PasswordAuthType) getArguments().getSerializable(ARG_AUTH_TYPE);

        // TextView with subtitle
        subtitleView = (TextView) view.findViewById(R.id.textViewAuthPassword);
        // Only RESET replaces the layout's default subtitle.
        if(authType == PasswordAuthType.RESET) {
            subtitleView.setText(R.string.subtitle_auth_password_reset);
        }

        // Button
        submitButton = (Button) view.findViewById(R.id.buttonAuthPassword);
        // The field starts empty, so the button starts disabled and grey until the watcher sees
        // input.
        submitButton.setEnabled(false);
        submitButton.setBackgroundColor(getContext().getColor(R.color.gray_300));
        submitButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View view) {
                // The check starts 300 ms after an accepted click, not immediately.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitPasswordChange();
                    }
                }, 300);
            }
        });

        // EditText
        passwordEdit = (EditText) view.findViewById(R.id.editTextCurrentPassword);
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so clearing the field, including in onError, disables the
                // button.
                if(isPasswordEntered()) {
                    enableSubmitButton();
                } else {
                    disableSubmitButton();
                }
            }
        });

        return view;
    }

    /**
     * Chooses the next screen from the static type. LOCKED and RESET both show a PinFragment when
     * the network is available, otherwise open the main screen, and then notify the listener.
     * LOCKED also switches PinFragment to FORCECREATE first. CREATE starts PIN creation.
     */
    private void onPasswordAuthComplete() {
        boolean isNetworkEnabled = isNetworkAvailable(getNetworkState());
        MainActivity activity = (MainActivity) getActivity();

        switch(authType) {
            case LOCKED:
                // Leaves the locked state for a forced PIN creation, which ends on the main screen.
                PinFragment.setDisplayType(PinFragment.PinDisplayType.FORCECREATE);
                if(isNetworkEnabled) {
                    activity.showFragment(PinFragment.newInstance());
                } else {
                    activity.openMain();
                }
                showForcePasswordCreate();
                break;
            case FORCECREATE:
                activity.showFragment(PinFragment.newInstance());
                break;
            case CREATE:
                showPinCreation();
                break;
            case RESET:
                if(isNetworkEnabled) {
                    activity.showFragment(PinFragment.newInstance());
                } else {
                    activity.openMain();
                }
                showForcePasswordCreate();
                break;
            default:
                ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                break;
        }
        // Runs after every branch, so a second completion without a fresh onCreateView falls into
        // the default case.
        setAuthType(PasswordAuthType.NONE);
    }

    private void disableSubmitButton() {
        submitButton.setEnabled(false);
        ViewHighlighter.applyColor(getActivity(), submitButton, R.color.gray_300);
    }

    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        ViewHighlighter.applyColor(getActivity(), submitButton, R.color.pureblue);
    }

    private boolean isPasswordEntered() {
        // True only when the text is non-empty, so typing "a" enables the button and deleting it
        // disables it again.
        if (!StringUtils.isNotEmpty(passwordEdit.getText())) {
            return false;
        } else {
            return true;
        }
    }

    private void showPinCreation() {
        PinFragment fragment = PinFragment.newCreateInstance();
        MainActivity foo = (MainActivity) getActivity();
        foo.showFragment(fragment, 1);
    }

    @Override
    protected SessionManager getSession() {
        return super.getSession();
    }

    private AuthenticationFacade getAccountService() {
        return getService(AuthenticationFacade.class);
    }

    @Override
    protected boolean isMainScreenEnabled() {
        return false;
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_reset_pin;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden even when ClickGuard rejects the click.
        KeyboardUtils.hideKeyboard(this);

        if (ClickGuard.allowClick()) {
            if (item.getItemId() == android.R.id.home) {
                // Up navigation follows PinFragment's static display type. LAUNCH and LOCKED hand
                // off to the activity. VERIFY and every other type pop the back stack.
                if (PinFragment.getDisplayType() == PinFragment.PinDisplayType.LAUNCH) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.onBackFromLaunchPin();
                } else if (PinFragment.getDisplayType() == PinFragment.PinDisplayType.VERIFY) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if(PinFragment.getDisplayType() == PinFragment.PinDisplayType.LOCKED) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.onBackFromLockedPin();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isMenuLocked() {
        return false;
    }

    @Override
    protected boolean isTitleShown() {
        // The title is shown only for CREATE and RESET. Every other type, including NONE, hides
        // it.
        switch(authType) {
            case CREATE:
            case RESET:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the type in the arguments that onCreateView later reads into the static field.
     */
    public static AuthPasswordFragment newInstance(PasswordAuthType authType) {
        AuthPasswordFragment fragment = new AuthPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_AUTH_TYPE, authType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Callback listener for this Fragment. Any host Activity must implement this interface.
     */
    public interface Listener {

        /**
         * Called when a user completes an authentication process successfully.
         */
        void onAuthFinished();
    }

    public static PasswordAuthType getAuthType() {
        return authType;
    }

    public static void setAuthType(PasswordAuthType authType) {
        AuthPasswordFragment.authType = authType;
    }

    /**
     * Uses the listener set in onAttach, so it only works while the fragment is attached.
     */
    public void showForcePasswordCreate() {
        listener.onAuthFinished();
    }
}
