/*
 * Builds and runs the settings screen: a ListView of rows, one per setting type, plus a logout
 * button and a forced-logout button. createSettingItems decides once per view which rows exist.
 * SettingAdapter's createItemView then hides, greys or badges each row from network state and
 * service flags, and stores the safety-confirmation and questionnaire rows in fields that later
 * callbacks repaint. A row tap travels through ItemClickListener and a delayed
 * DelayedClickRunnable back into onSettingItemClicked, which opens the matching screen or shows a
 * network error. Network updates recolor rows by tag, the safety and questionnaire services are
 * listened to between onResume and onPause, and logout runs on an IO thread, falling back to
 * clearing the session when it fails.
 */
package com.pelsatix.messenger.view.fragment.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Refreshable;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.service.PasswordCanNotChangedException;
import com.pelsatix.messenger.service.QuestionnaireService;
import com.pelsatix.messenger.service.SafetyConfirmationManager;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.questionnaire.QuestionnaireListFragment;
import com.pelsatix.messenger.view.safety.SafetyConfirmationListFragment;
import com.pelsatix.messenger.view.smartdevice.SmartDeviceInfoFragment;
import com.pelsatix.messenger.view.fragment.drawer.DrawerFragment;
import com.pelsatix.messenger.view.fragment.password.ChangePasswordFragment;
import com.pelsatix.messenger.view.fragment.password.PasswordState;
import com.pelsatix.messenger.view.fragment.pin.PinMenuFragment;
import com.pelsatix.messenger.view.fragment.profile.EditProfileFragment;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettingFragment;
import com.pelsatix.messenger.view.fragment.setting.keyword.KeywordSettingFragment;
import com.pelsatix.messenger.view.fragment.setting.notification.NotificationSettingFragment;
import com.pelsatix.messenger.view.fragment.setting.translation.TranslationSettingFragment;
import com.pelsatix.messenger.view.fragment.setting.userSearch.UserSearchSettingFragment;
import com.pelsatix.messenger.view.fragment.setting.webview.WebViewPageSettingFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Implements both service listener interfaces so the safety and questionnaire rows can be
 * repainted while the screen is resumed; as Refreshable, its refresh only asks the questionnaire
 * service to notify again.
 */
public final class SettingFragment extends BaseFragment implements SafetyConfirmationManager.SafetyListener, QuestionnaireService.QuestionnaireListener, Refreshable {

    /**
     * Logger for a failed version lookup while binding rows and for a failed forced logout.
     */
    private static final TaggedLogger LOG7 = TaggedLogger.forClass(SettingFragment.class);

    private static long lastClickTime = 0;

    private static int clickCount = 0;

    /**
     * View references are assigned in onCreateView and onViewCreated and stay null until then.
     */
    private ListView settingListView;
    private Button logoutButton;
    private Button forcedLogoutButton;

    /**
     * Created with the fragment rather than with its view, so it outlives view recreation;
     * onViewCreated reloads its items each time a view is made.
     */
    private SettingAdapter settingAdapter = new SettingAdapter();

    /**
     * Set by createItemView when it binds the safety row and null before that; the update methods
     * below dereference these without a check, so the row must have been bound before they run.
     */
    private ImageView safetyConfirmationBadge;
    private View safetyConfirmationRow;

    /**
     * Same capture for the questionnaire row and its badge; onPause null-checks the badge, but
     * updateQuestionnaireRow and updateQuestionnaireBadge do not.
     */
    private ImageView questionnaireBadge;
    private View questionnaireRow;

    /**
     * Resolved once in onCreateView and shared by rows and buttons: active for usable entries,
     * inactive for those blocked offline or unavailable.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * Drawer of the host activity; its badge is suppressed while this screen is resumed.
     */
    private DrawerFragment drawer;

    /**
     * Read by createItemView to hide the password row for the oidc login method; onCreateView sets
     * it, and that runs before onViewCreated attaches the adapter.
     */
    private AppPreferences sessionStore;

    @NonNull
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {

        // Colors are read before anything is styled, because updateButtonState below already uses
        // them.
        activeColor = getContext().getColor(R.color.activecolor);
        inactiveColor = getContext().getColor(R.color.inactivecolor);

        View view = inflater.inflate(R.layout.fragment_list_setting, container, false);

        // set up logout button
        logoutButton = (Button) view.findViewById(R.id.buttonLogout);
        // Grey when offline; updateLogoutButtons repeats this on every network update.
        updateButtonState(logoutButton);
        logoutButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View v) {
                showLogoutConfirmation(false);
            }
        });

        // set up force logout button
        forcedLogoutButton = (Button) view.findViewById(R.id.buttonForcedLogout);
        forcedLogoutButton.setOnClickListener(new ClickGuardListener() {
            @Override
            public void onGuardedClick(View v) {
                showLogoutConfirmation(true);
            }
        });
        // Hide forced logout button if there is network connectivity
        if (isNetworkAvailable(getNetworkState())) {
            // INVISIBLE rather than GONE, so the hidden button keeps its space in the layout.
            forcedLogoutButton.setVisibility(View.INVISIBLE);
        } else {
            forcedLogoutButton.setVisibility(View.VISIBLE);
        }

        // obtain drawer fragment instance
        drawer = getMainActivity().getDrawerFragment();

        // Assumes the host activity is MainActivity; the cast throws ClassCastException otherwise.
        sessionStore = ((MainActivity) getActivity()).getAppPreferences();

        return view;
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_settings;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Items are rebuilt on each view creation, so the conditional translation, smart device
        // info and web view rows reflect the flags at that moment and are not re-evaluated on
        // later network or policy changes.
        settingAdapter.setItems(createSettingItems());
        settingListView = (ListView) view.findViewById(R.id.settingList);
        // Attaches the adapter only when the list has none yet, so an adapter already in use is
        // not set again.
        if (settingListView.getAdapter() == null) {
            settingListView.setAdapter(settingAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so service callbacks reach this screen
        // only while it is resumed.
        getSafetyConfirmationService().addListener(this);
        getQuestionnaireService().addListener(this);
        // The drawer item returned by showForcePasswordCreate has its badge hidden and the drawer
        // badge is disabled while this screen is shown; onPause reverses both.
        drawer.showForcePasswordCreate().setBadgeVisible(false);
        drawer.setBadgeEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSafetyConfirmationService().removeListener(this);
        getQuestionnaireService().removeListener(this);
        // The non-short-circuit | evaluates both sides, and each side is null-guarded, so a badge
        // that was never bound counts as not visible. Example: questionnaire badge VISIBLE and
        // safety badge null gives true, and the drawer badge is shown again.
        boolean isUnansweredItemPresent = (questionnaireBadge != null && questionnaireBadge.getVisibility() == View.VISIBLE)
                | (safetyConfirmationBadge != null && safetyConfirmationBadge.getVisibility() == View.VISIBLE);
        if (isUnansweredItemPresent) {
            drawer.showForcePasswordCreate().setBadgeVisible(true);
        }
        // Re-enabled whatever the badges show, undoing onResume.
        drawer.setBadgeEnabled(true);
    }

    @Override
    protected boolean isMenuLocked() {
        return true;
    }

    @Override
    public boolean isOptionsMenuEnabled() {
        return false;
    }

    @Override
    protected void onNetworkStatusUpdated(@NonNull NetworkStatus status) {
        // Both the row colors and the logout buttons follow every network status change.
        updateTextColors(status.getState());
        updateLogoutButtons();
    }

    @Override
    protected SessionManager getSession() {
        // Session comes from the app container's repository; logout, clearSession and
        // removeNetworkStatusListener all go through it.
        return getAppContainer().getRepository();
    }

    private SafetyConfirmationManager getSafetyConfirmationService() {
        return getService(SafetyConfirmationManager.class);
    }

    private QuestionnaireService getQuestionnaireService() {
        return getService(QuestionnaireService.class);
    }

    /**
     * Recolors rows in place by finding each one through the tag createItemView puts on its main
     * text, the boxed string resource id. findViewWithTag only finds rows currently attached to
     * the list, so a null result is skipped.
     */
    private void updateTextColors(@NonNull NetworkStatus.State state) {
        // The password text is recolored only when the password can be changed; otherwise it keeps
        // the color it was bound with.
        if (isPasswordChangeable()) {
            TextView textView = (TextView) settingListView.findViewWithTag(R.string.description_change_password);
            if (textView != null) {
                if (isNetworkAvailable(state)) {
                    setActiveColor(textView);
                } else {
                    setInactiveColor(textView);
                }
            }
        }

        TextView safetyTextView = (TextView) settingListView.findViewWithTag(R.string.title_safety_confirmation_list);
        // Also re-reads whether safety confirmation is requested and shows or hides that row,
        // which needs safetyConfirmationRow to be bound.
        updateSafetyConfirmationRow(getSafetyConfirmationService().isRequested());
        if (safetyTextView != null) {
            if (isNetworkAvailable(state)) {
                setActiveColor(safetyTextView);
            } else {
                setInactiveColor(safetyTextView);
            }
        }

        TextView questionnaireTextView = (TextView) settingListView.findViewWithTag(R.string.title_questionnaire_list);
        // Same for the questionnaire row, driven by the service's visibility flag.
        updateQuestionnaireRow(getQuestionnaireService().isVisible());
        if (questionnaireTextView != null) {
            if (isNetworkAvailable(state)) {
                setActiveColor(questionnaireTextView);
            } else {
                setInactiveColor(questionnaireTextView);
            }
        }

        TextView textView = (TextView) settingListView.findViewWithTag(R.string.title_profile_edit);
        if (textView != null) {
            if (isNetworkAvailable(state)) {
                setActiveColor(textView);
            } else {
                setInactiveColor(textView);
            }
        }

        TextView keywordTextView = (TextView) settingListView.findViewWithTag(R.string.title_keyword);
        if (keywordTextView != null) {
            if (isNetworkAvailable(state)) {
                setActiveColor(keywordTextView);
            } else {
                setInactiveColor(keywordTextView);
            }
        }

        TextView translationTextView = (TextView) settingListView.findViewWithTag(R.string.title_translation);
        if (translationTextView != null) {
            if (isNetworkAvailable(state)) {
                setActiveColor(translationTextView);
            } else {
                setInactiveColor(translationTextView);
            }
        }

        TextView userSearchTextView = (TextView) settingListView.findViewWithTag(R.string.title_user_search_setting);
        if (userSearchTextView != null) {
            if (isNetworkAvailable(state)) {
                setActiveColor(userSearchTextView);
            } else {
                setInactiveColor(userSearchTextView);
            }
        }
    }

    /**
     * Button is a TextView, so updateButtonState reuses these same helpers for the logout button.
     */
    private void setInactiveColor(@NonNull TextView textView) {
        textView.setTextColor(inactiveColor);
    }

    private void setActiveColor(@NonNull TextView textView) {
        textView.setTextColor(activeColor);
    }

    /**
     * Keeps both logout buttons in step with the current network state, matching the setup done in
     * onCreateView.
     */
    private void updateLogoutButtons() {
        updateButtonState(logoutButton);
        // Force logout button
        if (isNetworkAvailable(getNetworkState())) {
            forcedLogoutButton.setVisibility(View.INVISIBLE);
        } else {
            forcedLogoutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-safe so it can run before the button is found; it only changes the text color, never
     * the enabled state.
     */
    private void updateButtonState(@Nullable Button button) {
        if (button == null) return;
        if (isNetworkAvailable(getNetworkState())) {
            setActiveColor(button);
        } else {
            setInactiveColor(button);
        }
    }

    /**
     * Dispatches a row tap. ClickGuard drops taps it rejects. Items needing the server show a
     * network error toast instead of opening while offline. PASSWORD does nothing at all when the
     * password is not changeable. VERSION falls to default and has no action.
     */
    void onSettingItemClicked(@NonNull SettingItemModel item) {
        // Checked before the item type, so a rejected tap produces nothing, not even the offline
        // toast.
        if (!ClickGuard.allowClick()) {
            return;
        }
        switch (item.getSettingItemType()) {
            case SAFETY_CONFIRMATION:
                if (isNetworkAvailable(getNetworkState())) {
                    openSafetyConfirmation();
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                }
                break;
            case QUESTIONNAIRE:
                if (isNetworkAvailable(getNetworkState())) {
                    openQuestionnaire();
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                }
                break;
            case PROFILE:
                if (isNetworkAvailable(getNetworkState())) {
                    openProfileEdit();
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                }
                break;
            case PASSWORD:
                // The changeable check comes first, so an unchangeable password gives no toast
                // even while offline.
                if (isPasswordChangeable()) {
                    if (isNetworkAvailable(getNetworkState())) {
                        openPasswordSettings();
                    } else {
                        ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                    }
                }
                break;
            case PIN:
                openPinSettings();
                break;
            case KEYWORD:
                if (isNetworkAvailable(getNetworkState())) {
                    openKeywordSettings();
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                }
                break;
            case TRANSLATION:
                if (isNetworkAvailable(getNetworkState())) {
                    openTranslationSettings();
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                }
                break;
            case SEARCH:
                if (isNetworkAvailable(getNetworkState())) {
                    openUserSearchSettings();
                } else {
                    ToastUtils.showError(getContext(), R.string.toast_error_network_disconnected);
                }
                break;
            case NOTIFICATION:
                openNotificationSettings();
                break;
            case INLINE_MEDIA:
                openInlineMediaSettings();
                break;
            case WEBVIEW:
                openWebViewSettings();
                break;
            case CACHE:
                openCacheSettings();
                break;
            case SMARTDEVICEINFO:
                openSmartDeviceInfo();
                break;
            case COPYRIGHT:
                openCopyright();
                break;
            default:
                break;
        }
    }

    /**
     * Turns the throwing check into a boolean: PasswordCanNotChangedException means false. Other
     * exceptions are not caught and reach the caller, which may be createItemView during list
     * binding.
     */
    private boolean isPasswordChangeable() {
        try {
            getDeviceService().requirePasswordChangeable();
            return true;
        } catch (PasswordCanNotChangedException e) {
            return false;
        }
    }

    @NonNull
    private List<SettingItemModel> createSettingItems() {
        List<SettingItemModel> items = new ArrayList<>();

        SettingItemModel safetyConfirmationItem = new SettingItemModel(SettingItemType.SAFETY_CONFIRMATION);
        SettingItemModel questionnaireItem = new SettingItemModel(SettingItemType.QUESTIONNAIRE);
        SettingItemModel profileItem = new SettingItemModel(SettingItemType.PROFILE);
        SettingItemModel passwordItem = new SettingItemModel(SettingItemType.PASSWORD);
        SettingItemModel pinItem = new SettingItemModel(SettingItemType.PIN);
        SettingItemModel keywordItem = new SettingItemModel(SettingItemType.KEYWORD);
        SettingItemModel notificationItem = new SettingItemModel(SettingItemType.NOTIFICATION);
        SettingItemModel cacheItem = new SettingItemModel(SettingItemType.CACHE);
        SettingItemModel searchItem = new SettingItemModel(SettingItemType.SEARCH);
        SettingItemModel smartDeviceInfoItem = new SettingItemModel(SettingItemType.SMARTDEVICEINFO);
        SettingItemModel copyRightItem = new SettingItemModel(SettingItemType.COPYRIGHT);
        SettingItemModel versionItem = new SettingItemModel(SettingItemType.VERSION);
        SettingItemModel inlineMediaItem = new SettingItemModel(SettingItemType.INLINE_MEDIA);
        SettingItemModel translationItem = new SettingItemModel(SettingItemType.TRANSLATION);
        SettingItemModel webViewItem = new SettingItemModel(SettingItemType.WEBVIEW);

        items.add(safetyConfirmationItem);
        items.add(questionnaireItem);
        items.add(profileItem);
        items.add(passwordItem);
        items.add(pinItem);
        items.add(keywordItem);
        items.add(notificationItem);
        items.add(inlineMediaItem);
        items.add(cacheItem);
        items.add(searchItem);
        // Translation, smart device info and web view rows exist only when their flags hold at
        // build time; the other rows are always added and may instead be hidden per row in
        // createItemView.
        if (getNetworkService().isTypingEnabled()) {
            items.add(translationItem);
        }
        if (getNetworkService().isAutoSync()) {
            items.add(smartDeviceInfoItem);
        }
        // All three must hold. Example: transport configured but already synchronized leaves the
        // web view row out. createItemView later hides the row unless password expiration is
        // enabled, which this condition already requires.
        if (getDeviceService().isPasswordExpirationEnabled() && getTransportService().isConfigured() && !getTransportService().isSynchronized()) {
            items.add(webViewItem);
        }
        items.add(copyRightItem);
        items.add(versionItem);

        return items;
    }

    /**
     * Each open method builds its target fragment and hands it to MainActivity.showFragment with
     * the same second argument 1; all of them assume the host is MainActivity.
     */
    private void openSafetyConfirmation() {
        SafetyConfirmationListFragment safetyConfirmationListFragment = new SafetyConfirmationListFragment();
        ((MainActivity) getActivity()).showFragment(safetyConfirmationListFragment, 1);
    }

    private void openQuestionnaire() {
        QuestionnaireListFragment questionnaireListFragment = QuestionnaireListFragment.getSession();
        ((MainActivity) getActivity()).showFragment(questionnaireListFragment, 1);
    }

    private void openProfileEdit() {
        // Opens profile editing for the signed-in login id with TalkType.SUC.
        EditProfileFragment editProfileFragment = EditProfileFragment.newInstance(getLoginId(), TalkType.SUC);
        ((MainActivity) getActivity()).showFragment(editProfileFragment, 1);
    }

    private void openPasswordSettings() {
        ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.showPasswordScreen(PasswordState.NORMAL);
        ((MainActivity) getActivity()).showFragment(changePasswordFragment, 1);
    }

    private void openPinSettings() {
        PinMenuFragment pinMenuFragment = PinMenuFragment.showForcePasswordCreate();
        ((MainActivity) getActivity()).showFragment(pinMenuFragment, 1);
    }

    private void openKeywordSettings() {
        KeywordSettingFragment keywordSettingFragment = KeywordSettingFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(keywordSettingFragment, 1);
    }

    private void openTranslationSettings() {
        TranslationSettingFragment translationSettingFragment = new TranslationSettingFragment();
        ((MainActivity) getActivity()).showFragment(translationSettingFragment, 1);
    }

    private void openUserSearchSettings() {
        UserSearchSettingFragment userSearchSettingFragment = new UserSearchSettingFragment();
        ((MainActivity) getActivity()).showFragment(userSearchSettingFragment, 1);
    }

    private void openNotificationSettings() {
        NotificationSettingFragment notificationSettingFragment = NotificationSettingFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(notificationSettingFragment, 1);
    }

    private void openSmartDeviceInfo() {
        SmartDeviceInfoFragment smartDeviceInfoFragment = SmartDeviceInfoFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(smartDeviceInfoFragment, 1);
    }

    private void openCopyright() {
        WebPageFragment webPageFragment = WebPageFragment.newInstance("file:///android_asset/copyrights.html");
        ((MainActivity) getActivity()).showFragment(webPageFragment, 1);
    }

    private void openInlineMediaSettings() {
        InlineMediaSettingFragment inlineMediaSettingFragment = new InlineMediaSettingFragment();
        ((MainActivity) getActivity()).showFragment(inlineMediaSettingFragment, 1);
    }

    private void openCacheSettings() {
        CacheFragment cacheFragment = new CacheFragment();
        ((MainActivity) getActivity()).showFragment(cacheFragment, 1);
    }

    private void openWebViewSettings() {
        WebViewPageSettingFragment webViewPageSettingFragment = new WebViewPageSettingFragment();
        ((MainActivity) getActivity()).showFragment(webViewPageSettingFragment, 1);
    }

    /**
     * Inline media row visibility follows the device service's isMucAllowed flag, read on every
     * bind.
     */
    private boolean isInlineMediaEnabled() {
        return getDeviceService().isMucAllowed();
    }

    /**
     * The profile row is shown only while isPasswordChangeRequired returns true; the flag is read
     * on every bind.
     */
    private boolean isProfileEditEnabled() {
        return getDeviceService().isPasswordChangeRequired();
    }

    /**
     * Web view row visibility; createSettingItems already requires this flag before adding the
     * row.
     */
    private boolean isWebViewEnabled() {
        return getDeviceService().isPasswordExpirationEnabled();
    }

    /**
     * Shows a progress message, then runs the session logout on the IO scheduler with results
     * delivered on the main thread. Success opens the login screen and hides the main menu; any
     * error falls back to forceLogout, so a failed logout still tries to clear the session.
     */
    private void logout() {
        showToast(R.string.dialog_progress_message_logout);
        // The subscription is handed to DisposableManager rather than kept in a field of this
        // fragment.
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getSession().logout();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        getMainActivity().openLogin();
                        hideMainMenu();
                    }

                    @Override
                    public void onError(Throwable e) {
                        forceLogout();
                    }
                }));
    }

    /**
     * Clears the session on the IO scheduler without calling logout. Success goes to login as in
     * logout; failure stays on this screen with the main menu hidden, an error toast and the
     * exception logged.
     */
    private void forceLogout() {
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getSession().clearSession();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        getMainActivity().openLogin();
                        hideMainMenu();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideMainMenu();
                        ToastUtils.showError(getContext(), R.string.toast_error_force_logout);
                        LOG7.error("Force-signing out failed.", e);
                    }
                }));
    }

    /**
     * The dialog message depends on forced, and nothing is signed out unless the positive button
     * is pressed.
     */
    private void showLogoutConfirmation(final boolean forced) {
        final ConfirmDialog dialogToDismiss;
        if (forced) {
            dialogToDismiss = new ConfirmDialog(this, R.string.dialog_message_confirm_forced_logout);
        } else {
            dialogToDismiss = new ConfirmDialog(this, R.string.dialog_message_confirm_logout);
        }
        dialogToDismiss.setPositiveListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog dialog) {
                // Dismissed first so the dialog is gone before sign-out begins.
                dialogToDismiss.dismiss2();
                // The screen stops drawing its rows and taking status changes before the sign-out drops the policies they read.
                settingListView.setVisibility(View.GONE);
                getSession().removeNetworkStatusListener(SettingFragment.this);

                // The same flag that chose the message chooses the path: forced skips logout and
                // clears the session directly.
                if (forced) {
                    forceLogout();
                } else {
                    logout();
                }
                return null;
            }
        });
        dialogToDismiss.show2();
    }

    @Override
    public void onReset() {
        // A reset hides the safety confirmation row, which also recomputes its badge.
        updateSafetyConfirmationRow(false);
    }

    @Override
    public void refresh() {
        // Only asks the questionnaire service to notify; the row itself is repainted by listener
        // callbacks such as onVisibilityChanged, registered in onResume.
        getQuestionnaireService().notifyVisibilityChanged();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Shows or hides the questionnaire row as the service reports, then recomputes its badge.
        updateQuestionnaireRow(visible);
    }

    @Override
    public void onConfirmedChanged(boolean confirmed) {
        // Any confirmation change makes the safety row visible; the confirmed value is not read,
        // and the badge is recomputed from the service.
        updateSafetyConfirmationRow(true);
    }

    @Override
    public void onAllAnsweredChanged(boolean allAnswered) {
        // The passed value decides the questionnaire half of the badge rule; the safety half is
        // still read from the service.
        updateQuestionnaireBadge(allAnswered);
    }

    @Override
    public void onStatusChanged(boolean requested, boolean confirmed) {
        // Row visibility follows requested only; confirmed is not consulted here.
        updateSafetyConfirmationRow(requested);
    }

    /**
     * Requires questionnaireRow to be bound. After the visibility change the badge is recomputed
     * from the service's current all-answered flag, not from a passed value.
     */
    private void updateQuestionnaireRow(boolean visible) {
        if (visible) {
            questionnaireRow.setVisibility(View.VISIBLE);
        } else {
            questionnaireRow.setVisibility(View.GONE);
        }
        updateQuestionnaireBadge(getQuestionnaireService().isAllAnswered());
    }

    private void updateQuestionnaireBadge(boolean isAllAnswered) {
        // The questionnaire badge appears only when the safety service reports all answered and
        // the questionnaire is not. Example: safety all answered, questionnaire not gives VISIBLE;
        // safety not all answered gives GONE whatever the questionnaire state, so once both badges
        // are updated at most one of them shows.
        if (getSafetyConfirmationService().isAllAnswered()) {
            if (isAllAnswered) {
                questionnaireBadge.setVisibility(View.GONE);
            } else {
                questionnaireBadge.setVisibility(View.VISIBLE);
            }
        } else {
            questionnaireBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Requires safetyConfirmationRow and safetyConfirmationBadge to be bound; the badge is
     * recomputed even when the row is hidden.
     */
    private void updateSafetyConfirmationRow(boolean isRequested) {
        if (isRequested) {
            safetyConfirmationRow.setVisibility(View.VISIBLE);
        } else {
            safetyConfirmationRow.setVisibility(View.GONE);
        }
        updateSafetyConfirmationBadge();
    }

    @Override
    public void onAllAnsweredChanged2(boolean allAnswered) {
        // Ignores the argument and re-reads the all-answered state from the safety service.
        updateSafetyConfirmationBadge();
    }

    private void updateSafetyConfirmationBadge() {
        // The badge shows whenever the service reports that not everything is answered, regardless
        // of row visibility.
        if (getSafetyConfirmationService().isAllAnswered()) {
            safetyConfirmationBadge.setVisibility(View.GONE);
        } else {
            safetyConfirmationBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes the message through MainActivity.showMessage; used for the logout progress notice.
     */
    private void showToast(@StringRes int messageResource) {
        ((MainActivity) getActivity()).showMessage(getText(messageResource));
    }

    @Override
    protected void afterAuthRetry() {
        // After an auth retry the current network state is read again and applied, as on a status
        // update.
        updateTextColors(getNetworkState());
        updateLogoutButtons();
    }

    /**
     * Inner class so each row can use the fragment's colors, services and network state;
     * ItemClickListener gets back to the fragment through getSettingFragment.
     */
    final class SettingAdapter extends ItemListAdapter<SettingItemModel> {

        /**
         * Private, so only the fragment's own field creates an instance.
         */
        private SettingAdapter() {
        }

        // Owning fragment, used by the row click listeners.
        SettingFragment getSettingFragment() {
            return SettingFragment.this;
        }

        @Override
        protected View createItemView(int position, @NonNull SettingItemModel item, @Nullable View convertView, @Nullable ViewGroup parent) {
            // A recycled row keeps everything set on it in its previous binding, so the defaults
            // below are reapplied on every bind before the per-type changes.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_setting, parent, false);
            }

            SettingViewHolder vh = SettingViewHolder.from(convertView);

            // The tag is the boxed main text resource id, and updateTextColors looks rows up by
            // the same ids; boxing to Integer lets findViewWithTag match them by equals.
            vh.mainText.setTag((Integer) item.getSettingItemType().getMainTextResource());
            vh.mainText.setText(item.getSettingItemType().getMainTextResource());
            vh.rowView.setVisibility(View.VISIBLE);
            vh.mainText.setTextColor(activeColor);
            vh.subText.setVisibility(View.GONE);
            // INVISIBLE, not GONE, so the badge keeps its space in the row.
            vh.errorBadge.setVisibility(View.INVISIBLE);

            if (item.getSettingItemType() == SettingItemType.VERSION) {
                try {
                    // If the package info cannot be resolved, the warning is logged and the
                    // subtext stays hidden from the defaults above.
                    PackageInfo packageInfo = SystemServices.getPackageInfo2(getActivity());
                    vh.subText.setText(packageInfo.versionName);
                    vh.subText.setVisibility(View.VISIBLE);
                } catch (PackageManager.NameNotFoundException e) {
                    LOG7.warn("The version name could be not resolved.", e);
                }
            } else if (item.getSettingItemType() == SettingItemType.PASSWORD) {
                // The row is hidden outright for the oidc login method; otherwise the text is
                // greyed when the password cannot be changed, or when it can but the network is
                // down.
                if (sessionStore.getLoginMethodOrDefault().equals("oidc")) {
                    vh.rowView.setVisibility(View.GONE);
                } else if (isPasswordChangeable()) {
                    if (!isNetworkAvailable(getNetworkState())) {
                        vh.mainText.setTextColor(inactiveColor);
                    }
                } else {
                    vh.mainText.setTextColor(inactiveColor);
                }
            } else if (item.getSettingItemType() == SettingItemType.SAFETY_CONFIRMATION) {
                // Stores this row and its badge for later callbacks; with recycled views the
                // fields always hold the view most recently bound for this type.
                safetyConfirmationRow = vh.rowView;
                safetyConfirmationBadge = vh.errorBadge;
                // Hidden entirely when not requested; otherwise the badge is recomputed and the
                // text greyed while offline.
                if (getSafetyConfirmationService().isRequested()) {
                    updateSafetyConfirmationBadge();
                    if (!isNetworkAvailable(getNetworkState())) {
                        vh.mainText.setTextColor(inactiveColor);
                    }
                } else {
                    vh.rowView.setVisibility(View.GONE);
                }
            } else if (item.getSettingItemType() == SettingItemType.QUESTIONNAIRE) {
                questionnaireRow = vh.rowView;
                questionnaireBadge = vh.errorBadge;
                // Visibility comes from the service, and the badge combines the questionnaire and
                // safety answered states through updateQuestionnaireBadge.
                if (getQuestionnaireService().isVisible()) {
                    vh.rowView.setVisibility(View.VISIBLE);
                    updateQuestionnaireBadge(getQuestionnaireService().isAllAnswered());
                    if (!isNetworkAvailable(getNetworkState())) {
                        vh.mainText.setTextColor(inactiveColor);
                    }
                } else {
                    vh.rowView.setVisibility(View.GONE);
                }
            } else if (item.getSettingItemType() == SettingItemType.INLINE_MEDIA) {
                // Shown only while isInlineMediaEnabled holds at bind time.
                if (isInlineMediaEnabled()) {
                    vh.rowView.setVisibility(View.VISIBLE);
                } else {
                    vh.rowView.setVisibility(View.GONE);
                }
            } else if (item.getSettingItemType() == SettingItemType.PROFILE) {
                // The profile text is greyed offline before the visibility check, so a row that is
                // shown already has the right color.
                if (!isNetworkAvailable(getNetworkState())) {
                    vh.mainText.setTextColor(inactiveColor);
                }
                if (isProfileEditEnabled()) {
                    vh.rowView.setVisibility(View.VISIBLE);
                } else {
                    vh.rowView.setVisibility(View.GONE);
                }
            } else if (item.getSettingItemType() == SettingItemType.KEYWORD) {
                if (!isNetworkAvailable(getNetworkState())) {
                    vh.mainText.setTextColor(inactiveColor);
                }
            } else if (item.getSettingItemType() == SettingItemType.TRANSLATION) {
                if (!isNetworkAvailable(getNetworkState())) {
                    vh.mainText.setTextColor(inactiveColor);
                }
            } else if (item.getSettingItemType() == SettingItemType.WEBVIEW) {
                if (isWebViewEnabled()) {
                    vh.rowView.setVisibility(View.VISIBLE);
                } else {
                    vh.rowView.setVisibility(View.GONE);
                }
            }

            // A new listener on each bind replaces whatever a recycled row carried, so a tap
            // reports the item the row now shows; VERSION rows get one too, and their tap reaches
            // the default case.
            vh.rowView.setOnClickListener(new ItemClickListener(this, item));

            return convertView;
        }
    }
}
