package com.pelsatix.messenger.view.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.App;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.AppVersionException;
import com.pelsatix.messenger.LmIntent;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Options;
import com.pelsatix.messenger.net.NetworkStateReceiver;
import com.pelsatix.messenger.service.AppSettingService;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.PinStateChecker;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.fragment.drawer.DrawerFragment;
import com.pelsatix.messenger.view.fragment.password.ChangePasswordFragment;
import com.pelsatix.messenger.view.fragment.password.PasswordState;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;
import com.pelsatix.messenger.view.fragment.pin.PinFragment;
import com.pelsatix.messenger.view.helper.FragmentTransitions;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.login.LoginFragment;
import com.pelsatix.messenger.view.splash.SplashFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

/**
 * The one activity: it hosts every screen as a fragment in R.id.fragmentPlaceholder, under its
 * toolbar and beside the navigation drawer. It starts on the splash screen, which goes on to
 * login or, with a stored session, to the talk list; it asks for the PIN when the app comes back
 * and one is set, and takes the links and notification taps that the app sends itself.
 */
public class MainActivity extends AppCompatActivity implements PinStateChecker.OnLinkClickListener,
        XmppConnectionManager.ReadyListener, AuthPasswordFragment.Listener, NetworkStateReceiver.NetworkStateListener {

    /**
     * The tag of the screens that showFragment shows over another.
     */
    private static final String SHOWN_OVER = "shownOver";
    /** The manifest's alias of this screen that only the app itself can start. */
    public static final String INTERNAL = "com.pelsatix.messenger.view.activity.MainActivityInternal";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View progressArea;
    private TextView progressMessage;
    private View networkNotice;

    private boolean menuEnabled;
    private boolean customSchemePending;
    private boolean sharePending;
    private boolean stopped;
    private boolean pinVerified;
    private NetworkStateReceiver networkStateReceiver;

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // Without the drawer's indicator the toolbar's home button is the screen's Up.
        drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        drawerToggle.setToolbarNavigationClickListener(v -> onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                new ActionMenuItem(this, 0, android.R.id.home, 0, 0, null)));
        progressArea = findViewById(R.id.progressArea);
        progressMessage = findViewById(R.id.progressMessage);
        networkNotice = findViewById(R.id.networkNotice);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new ScreenToolbar(), false);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.drawerContainer, new DrawerFragment())
                    .commitNow();
            drawerToggle.setDrawerArrowDrawable(getDrawerFragment().showForcePasswordCreate());
            setMenuEnabled(false);
            handleIntent(getIntent());
            replaceFragment(SplashFragment.newInstance(true));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        if (getApiClient().getAppPreferences().isLoggedIn() && !customSchemePending && !sharePending) {
            return;
        }
        if (getApiClient().getAppPreferences().isLoggedIn()
                && !(getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof PinFragment)) {
            openMain();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getApiClient().addReadyListener(this);
        networkStateReceiver = NetworkStateReceiver.register(this, this);
    }

    /**
     * Coming back from the background asks for the PIN when one is set, unless the app itself
     * opened the other screen (camera, gallery, map, settings) that the user returns from.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ApiClient client = getApiClient();
        client.resume();
        boolean external = client.consumeLaunchingExternalActivity();
        if (stopped && !external && isPinLocked()) {
            pinVerified = false;
            showPinScreen();
        }
        stopped = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApiClient().pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        getApiClient().removeReadyListener(this);
        NetworkStateReceiver.unregister(this, networkStateReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (menuEnabled && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() == 1
                && TalkListFragment.class.getName().equals(manager.getBackStackEntryAt(0).getName())) {
            finish();
            return;
        }
        // The screens' own back handlers first, then the back stack.
        super.onBackPressed();
    }

    /**
     * The session's sign-in finished: the splash goes on.
     */
    @Override
    public void onReady() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        if (current instanceof SplashFragment) {
            if (isAccountReady()) {
                openMain();
            } else {
                openLogin();
            }
        }
    }

    /**
     * The device is back online: the session signs in again where it was signed in.
     */
    @Override
    public void onConnected2() {
        getApiClient().onNetworkChanged();
    }

    @Override
    public void onDisconnected() {
        getApiClient().setNetworkStatus(new NetworkStatus(NetworkStatus.State.NETWORK_DISCONNECTED));
    }

    // ---------------------------------------------------------------------------------------------
    // Intents the app sends itself
    // ---------------------------------------------------------------------------------------------

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AppPreferences preferences = getAppPreferences();
        // The version extra is read only from the app's own intents.
        boolean own = intent.getComponent() != null && INTERNAL.equals(intent.getComponent().getClassName());
        Object appVersion = own ? intent.getSerializableExtra(LmIntent.EXTRA_APP_VERSION.getValue()) : null;
        if (appVersion instanceof AppVersionException) {
            showAppUpdate(((AppVersionException) appVersion).getVersionUpUrl());
        }
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            String link = data.toString();
            if (StringUtils.isInternalLink(link)) {
                preferences.setDestinationTalkJid(StringUtils.extractInternalLink(link));
                customSchemePending = true;
            } else if (StringUtils.isServiceLink(link) || StringUtils.isAlternateServiceLink(link)) {
                preferences.setDestinationMediaCode(StringUtils.extractServiceLink(link));
                customSchemePending = true;
            } else {
                ToastUtils.showError(this, R.string.toast_error_invalid_custom_scheme_url);
            }
            preferences.commit();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (StringUtils.isNotEmpty(text)) {
                preferences.setShareMessage(text);
                preferences.commit();
                sharePending = true;
            }
        }
    }

    private void showAppUpdate(final String url) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_message_confirm_check_app_version)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    if (StringUtils.isNotEmpty(url)) {
                        IntentUtil.openLink(this, url);
                    }
                })
                .show();
        openLogin();
    }

    /**
     * A talk link opens the talk with that user from the talk list.
     */
    public void openInternalLink(String user) {
        getAppPreferences().setDestinationTalkJid(user);
        getAppPreferences().commit();
        customSchemePending = true;
        openMain();
    }

    /**
     * A service link opens the service page with that key from the talk list.
     */
    public void openServiceLink(String key) {
        getAppPreferences().setDestinationMediaCode(key);
        getAppPreferences().commit();
        customSchemePending = true;
        openMain();
    }

    @Override
    public void onLinkClicked(String url) {
        IntentUtil.handleLink(this, url);
    }

    public void setCustomSchemePending(boolean pending) {
        customSchemePending = pending;
    }

    public void setSharePending(boolean pending) {
        sharePending = pending;
    }

    // ---------------------------------------------------------------------------------------------
    // Screens
    // ---------------------------------------------------------------------------------------------

    public void showFragment(Fragment fragment) {
        showFragment(fragment, FragmentTransitions.DIRECTION_NONE);
    }

    /**
     * Shows the screen over the current one; back returns to it. The entry is named after the
     * screen's class, which the screens' popBackStack(name, 0) returns to.
     */
    public void showFragment(Fragment fragment, int slideDirection) {
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentTransitions.setEnterSlide(transaction, fragment, slideDirection);
        transaction.replace(R.id.fragmentPlaceholder, fragment, SHOWN_OVER)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    public void replaceFragment(Fragment fragment) {
        replaceFragment(fragment, FragmentTransitions.DIRECTION_NONE);
    }

    /**
     * Shows the screen in place of the one shown. Before sign-in, and for the login, PIN and
     * password screens, it starts afresh: the screens shown before are dropped. Otherwise the
     * screens back to its own earlier entry, if any, are dropped and the others kept, and its entry
     * is named after its class as in showFragment, so that back and the screens'
     * popBackStack(name, 0) return to them. The talk list always has its entry.
     */
    public void replaceFragment(Fragment fragment, int slideDirection) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        boolean afresh = manager.getBackStackEntryCount() == 0 || fragment instanceof LoginFragment
                || fragment instanceof PinFragment || fragment instanceof ChangePasswordFragment;
        manager.popBackStackImmediate(afresh ? null : fragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        findViewById(R.id.fragmentPlaceholder).setVisibility(View.VISIBLE);
        FragmentTransaction transaction = manager.beginTransaction();
        FragmentTransitions.setEnterSlide(transaction, fragment, slideDirection);
        transaction.replace(R.id.fragmentPlaceholder, fragment);
        if (!afresh || fragment instanceof TalkListFragment) {
            // The talk list's entry is the one the talk and room screens pop back to by its name.
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
    }

    /**
     * The talk list; with a PIN set, the PIN is asked first, once a start of the app. The PIN
     * screen itself comes back here once the PIN was entered or created.
     */
    public void openMain() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof PinFragment) {
            pinVerified = true;
        }
        if (!pinVerified && isPinLocked()) {
            showPinScreen();
            return;
        }
        hideProgress();
        setMenuEnabled(true);
        replaceFragment(TalkListFragment.newInstance());
    }

    public void openLogin() {
        hideProgress();
        setMenuEnabled(false);
        replaceFragment(LoginFragment.newInstance());
    }

    /**
     * The server no longer takes the session: the user signs in again.
     */
    public void handleSessionExpired() {
        ToastUtils.showError(this, R.string.toast_error_sign_in_again);
        getApiClient().clearSession();
        openLogin();
    }

    public void showPasswordScreen(PasswordState state) {
        replaceFragment(ChangePasswordFragment.showPasswordScreen(state));
    }

    public void showPinScreen() {
        PinFragment.setDisplayType(isPinLocked() ? PinFragment.PinDisplayType.LAUNCH : PinFragment.PinDisplayType.FORCECREATE);
        replaceFragment(PinFragment.newInstance());
    }

    /**
     * Back on the PIN screen at launch leaves the app; the PIN is asked again on return.
     */
    public void onBackFromLaunchPin() {
        moveTaskToBack(true);
    }

    public void onBackFromLockedPin() {
        showPinScreen();
    }

    public void clearPinRetry() {
        AppSettingService settings = getApiClient().getService(AppSettingService.class);
        Options options = settings.getAppSetting();
        if (options != null) {
            options.setPinMissCount(0);
            settings.saveAppSetting(options);
        }
    }

    /**
     * The password unlocked a locked or forgotten PIN: the misses are cleared and the old PIN is
     * dropped, so that the PIN screen that follows asks for a new one.
     */
    @Override
    public void onAuthFinished() {
        AppSettingService settings = getApiClient().getService(AppSettingService.class);
        Options options = settings.getAppSetting();
        if (options != null) {
            options.setPinMissCount(0);
            options.setPinAuthEnabled(false);
            options.setPinCode(null);
            settings.saveAppSetting(options);
        }
    }

    /**
     * Every list screen calls this as it resumes: the drawer shows the user's state (its badge)
     * again. The profile screen itself opens from the settings.
     */
    public void showProfile() {
        getDrawerFragment().setBadgeEnabled(true);
    }

    public void refreshProfile() {
        getApiClient().refresh();
    }

    public void refresh() {
        getApiClient().refresh();
    }

    public void refreshMainContent() {
        setMenuEnabled(true);
        invalidateOptionsMenu();
    }

    public void onFragmentPause() {
        hideProgress();
    }

    // ---------------------------------------------------------------------------------------------
    // Toolbar, drawer and progress
    // ---------------------------------------------------------------------------------------------

    public void updateToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(menuEnabled);
        }
        drawerToggle.setDrawerIndicatorEnabled(menuEnabled);
        drawerToggle.syncState();
    }

    /**
     * The toolbar's custom view belongs to the screen that sets it (as its view is made or as it
     * resumes): a screen shows its own and none when it sets none. The custom view of a screen
     * that goes is dropped, and one that such a screen clears as its view goes is put back. A
     * screen shown over another gets Up in place of the drawer's indicator.
     */
    private class ScreenToolbar extends FragmentManager.FragmentLifecycleCallbacks {
        private View customView;

        @Override
        public void onFragmentPaused(FragmentManager manager, Fragment fragment) {
            if (fragment.isRemoving() && fragment.getId() == R.id.fragmentPlaceholder) {
                getSupportActionBar().setCustomView(customView = null);
            }
        }

        @Override
        public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedInstanceState) {
            customView = getSupportActionBar().getCustomView();
        }

        @Override
        public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
            if (getSupportActionBar().getCustomView() != null) {
                customView = getSupportActionBar().getCustomView();
            }
            getSupportActionBar().setDisplayShowCustomEnabled(customView != null);
            if (fragment.getId() == R.id.fragmentPlaceholder) {
                // A screen shown over another has Up where the drawer's indicator would be.
                drawerToggle.setDrawerIndicatorEnabled(menuEnabled && !SHOWN_OVER.equals(fragment.getTag()));
            }
        }

        @Override
        public void onFragmentViewDestroyed(FragmentManager manager, Fragment fragment) {
            if (customView != null && getSupportActionBar().getCustomView() == null) {
                getSupportActionBar().setCustomView(customView, (ActionBar.LayoutParams) customView.getLayoutParams());
            }
        }
    }

    public void clearToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
            actionBar.setSubtitle(null);
        }
    }

    public void setActionBarTitleVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(visible);
        }
    }

    /**
     * The search field is the custom view that a screen puts into the toolbar.
     */
    public void setSearchVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(visible);
        }
    }

    /**
     * The drawer and its toggle: off on the splash, login and PIN screens.
     */
    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        setMenuLocked(!enabled);
        updateToolbar();
    }

    public void setMenuLocked(boolean locked) {
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void setActionsEnabled(boolean enabled) {
        setMenuLocked(!enabled);
    }

    public DrawerFragment getDrawerFragment() {
        return (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerContainer);
    }

    public void showProgress(CharSequence message) {
        progressMessage.setText(message);
        progressArea.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressArea.setVisibility(View.GONE);
    }

    public void showConnecting(boolean connecting) {
        if (connecting) {
            showProgress(getText(R.string.dialog_progress_message_connecting));
        } else {
            hideProgress();
        }
    }

    public void showMessage(CharSequence message) {
        progressMessage.setText(message);
    }

    /**
     * The screen behind the progress is not shown until it is ready.
     */
    public void hideContent() {
        findViewById(R.id.fragmentPlaceholder).setVisibility(View.INVISIBLE);
        progressArea.setVisibility(View.VISIBLE);
    }

    public void setNetworkNoticeVisible(boolean visible) {
        networkNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnlineState(boolean online) {
        setNetworkNoticeVisible(!online);
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    public ApiClient getApiClient() {
        return (ApiClient) ((App) getApplication()).getComponent();
    }

    public AppPreferences getAppPreferences() {
        return getApiClient().getAppPreferences();
    }

    /**
     * Signed in, or no sign-in left to wait for: the splash may go on.
     */
    public boolean isLoggedIn() {
        return !getApiClient().isRunning();
    }

    private boolean isAccountReady() {
        return getAppPreferences().isLoggedIn() && getApiClient().getCurrentJid() != null;
    }

    private boolean isPinLocked() {
        if (!getAppPreferences().isLoggedIn()) {
            return false;
        }
        Options options = getApiClient().getService(AppSettingService.class).getAppSetting();
        return options != null && Boolean.TRUE.equals(options.isPinEnabled());
    }

    public boolean isBiometricsAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
