/*
 * A ListFragment base class that ties each screen to the app session and to MainActivity. onResume
 * registers the fragment with the SessionManager for seven kinds of callbacks, and onPause removes
 * the same seven, cancels any pending TaskManager work and dismisses open dialogs. onViewCreated
 * sets up the support action bar from overridable hooks that subclasses change. Service getters
 * resolve each call through the TalkHost component held by App. createProfileDialog returns a
 * profile view that is filled in later off the main thread; its views register for context menus,
 * and onCreateContextMenu saves their text or tags per view id so onContextItemSelected can copy
 * them to the clipboard.
 */
package com.pelsatix.messenger.view.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.App;
import com.pelsatix.messenger.AppVersionException;
import com.pelsatix.messenger.ErrorCallback;
import com.pelsatix.messenger.ErrorListener;
import com.pelsatix.messenger.FailureListener;
import com.pelsatix.messenger.LmIntent;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.NetworkStatusListener;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.ResultCallback;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.StateListener;
import com.pelsatix.messenger.async.TaskManager;
import com.pelsatix.messenger.constants.CustomUrlScheme;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.repository.RepositoryInitializer;
import com.pelsatix.messenger.rest.json.Response.BelongTo;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.ProfileInformation;
import com.pelsatix.messenger.service.ContactService;
import com.pelsatix.messenger.service.DraftService;
import com.pelsatix.messenger.service.FileCacheService;
import com.pelsatix.messenger.service.GlobalConfigService;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.service.OrganizationService;
import com.pelsatix.messenger.service.PolicyService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.ProfileService;
import com.pelsatix.messenger.service.PushTokenService;
import com.pelsatix.messenger.service.ServiceLocatorAware;
import com.pelsatix.messenger.service.SettingListService;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.service.SubjectService;
import com.pelsatix.messenger.service.TagService;
import com.pelsatix.messenger.service.TalkService;
import com.pelsatix.messenger.service.UrlPreviewService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.TalkHost;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.password.ChangePasswordFragment;
import com.pelsatix.messenger.view.fragment.password.PasswordState;
import com.pelsatix.messenger.view.fragment.pin.AuthPasswordFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.ClipboardHelper;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.PasswordExpiredDialogs;
import com.pelsatix.messenger.view.helper.ScreenUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Single;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BaseFragment2 extends ListFragment implements ErrorCallback, StateListener, ResultCallback, XmppConnectionManager.ReadyListener, ErrorListener, FailureListener, NetworkStatusListener {

    /**
     * Style key passed to EmoticonHelper.applyEmoticons for the profile comment and the profile
     * table values.
     */
    private static final String SMALL_STYLE = "small";

    private static final TaggedLogger LOGGER = TaggedLogger.forClass(BaseFragment2.class);

    /**
     * Closed in onPause through dismissSnackbar, which checks it for null first.
     */
    public Snackbar snackbar;

    /**
     * Closed in onPause through dismissAlertDialog; the profile-load error path in
     * createProfileDialog also calls dismiss on it.
     */
    public AlertDialog alertDialog;

    /**
     * Text of each long-pressed TextView, keyed by view id, stored in onCreateContextMenu. A later
     * long press on a view with the same id replaces the entry, so only the most recent text per
     * id is kept.
     */
    private final SparseArray<String> commentTexts = new SparseArray<>();

    /**
     * Value of the TAG_KEY_PROFILE_USER_ID tag per view id, used to build a talk link when the
     * copy-talk-link item is chosen.
     */
    private final SparseArray<String> userIdTexts = new SparseArray<>();

    /**
     * Value of the TAG_KEY_PROFILE_INFORMATION tag per view id. onContextItemSelected reads it
     * only under R.id.profileTableRow.
     */
    private final SparseArray<String> informationTexts = new SparseArray<>();

    /**
     * Set again on every onCreateContextMenu, including to null when the view has no such tag.
     */
    private String profileUserId;

    private String profileInformation;

    /**
     * Created lazily by getAsyncManager, so onPause cancels pending work only if some caller has
     * asked for it.
     */
    private TaskManager asyncManager;

    public BaseDialog loadingView;

    public final int delayMillis = 300;

    /**
     * When true, the next onDestroy leaves the shared disposables alone (as in BaseFragment).
     */
    protected boolean keepCache = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment.
     */
    public final Handler handler = new Handler();

    /**
     * Opens the password screen in FORCECREATE mode; onStop2 calls it.
     */
    private void showForceCreatePassword() {
        showFragment(AuthPasswordFragment.newInstance(AuthPasswordFragment.PasswordAuthType.FORCECREATE));
    }

    /**
     * Multiplies by the display density and does not round. For example, 8 dp at density 2.0 gives
     * 16.0 px.
     */
    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return px;
    }

    /**
     * Shows the password-expiry notice only when the session's sync state exists and asks for a
     * pre-notification. It then calls onPasswordDismissed in every case, whether or not a dialog
     * was shown.
     */
    @Override
    public void onNetworkError() {
        SessionManager currentSession = getSession();
        UserService.PasswordExpiryInfo syncState = currentSession.getSyncState();
        if (syncState != null && syncState.isPreNotificationNeeded()) {
            PasswordExpiredDialogs.showPasswordExpired(getActivity(), syncState.getRemainingDays());
        }
        onPasswordDismissed();
    }

    /**
     * Hook for subclasses, also reached from onCancel; the base class ignores it.
     */
    protected void onPasswordDismissed() {
        // do nothing.
    }

    /**
     * The TalkHost repository is used as the SessionManager for all listener registration and
     * state reads in this class.
     */
    private SessionManager getSession() {
        return getAppContainer().getRepository();
    }

    /**
     * Casts the host to MainActivity, so a host of any other type throws ClassCastException.
     */
    protected void showLoadingMessage() {

       getMainActivity().showProgress(getText(R.string.dialog_progress_message_loading));
    }

    /**
     * Applies the gray status bar and dark gray action bar. applyPrimaryToolbarStyle restores the
     * primary colors.
     */
    protected void applyToolbarStyle() {
        getSupportActionBarCompat();
        applyDisconnectedToolbarStyle(getActivity());
    }

    protected void applyPrimaryToolbarStyle() {

        applyPrimaryToolbarStyle(getActivity());
    }

    /**
     * Checking for null lets onPause call this whether or not a dialog was ever created.
     */
    public void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.dismiss2();
        }
    }

    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * The host must be an AppCompatActivity. onViewCreated uses the result without a null check,
     * so the host must also have a support action bar.
     */
    protected ActionBar getSupportActionBarCompat() {
        return  ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * getActivity returns null before attach and after detach, so calling this then throws
     * NullPointerException.
     */
    protected final App getAppInstance() {
        Activity activity = getActivity();
        return (App) activity.getApplication();
    }

    /**
     * Like the other service getters, this looks the service up through getService on each call
     * and keeps no reference to it.
     */
    public SubjectService getAccountService() {
        return getService(SubjectService.class);
    }

    public ContactService getContactService() {
        return getService(ContactService.class);
    }

    public FileCacheService getChatService() {
        return getService(FileCacheService.class);
    }

    public GlobalConfigService getNetworkService() {
        return getService(GlobalConfigService.class);
    }

    public SettingListService getSyncService() {
        return getService(SettingListService.class);
    }
    public MainActivity getMainActivity() {
        return  (MainActivity)getActivity();
    }

    public MucMessageService getSettingsService() {
        return getService(MucMessageService.class);
    }

    /**
     * JID of the signed-in account as reported by the TalkHost.
     */
    public final String getCurrentUserId() {
        String currentJid = getAppContainer().getCurrentJid();
        return currentJid;
    }

    /**
     * Shows the error toast, then starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes
     * any activities above an existing MainActivity in the task. The exception itself is not used.
     */
    @Override
    public void onFatalError(Exception e) {

        ToastUtils.showError(getActivity(), R.string.toast_error_smart_device_locked);

        Intent intent = new Intent(getActivity(),MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Returns the raw state; isNetworkAvailable turns it into a yes or no.
     */
    public NetworkStatus.State getNetworkState() {
        SessionManager session = getSession();
        NetworkStatus networkStatus = session.getNetworkStatus();
        return networkStatus.getState();
    }

    /**
     * Same restart of MainActivity as onFatalError, but with a different toast message.
     */
    @Override
    public void onFailed(Exception e) {

        ToastUtils.showError(getActivity(), R.string.toast_error_smart_device_not_enabled);
        Intent intent = new Intent(getActivity(),MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public OrganizationService getOrganizationService() {
        return getService(OrganizationService.class);
    }

    /**
     * Acts only on AppVersionException and ignores every other exception. It starts the
     * MainActivity.INTERNAL component by class name and passes the exception as a Serializable
     * extra.
     */
    @Override
    public void onError(Exception e) {
        if (e instanceof AppVersionException) {
            Intent intent = new Intent().setClassName(getActivity(),MainActivity.INTERNAL);
            intent.putExtra(LmIntent.EXTRA_APP_VERSION.getValue(),e);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public PolicyService getDeviceService() {
        return getService(PolicyService.class);
    }

    /**
     * Session callback that pushes the password screen in EXPIRED mode.
     */
    @Override
    public void onStart2() {
        showPasswordState(PasswordState.EXPIRED);
    }

    public PresenceService getFileService() {
        return getService(PresenceService.class);
    }

    /**
     * Session callback that pushes the screen for creating a password in FORCECREATE mode.
     */
    @Override
    public void onStop2() {
        showForceCreatePassword();
    }

    public ProfileService getProfileService() {
        return getService(ProfileService.class);
    }

    public MessageService getGroupService() {
        return getService(MessageService.class);
    }

    /**
     * Default avatar drawable: the bot icon for bots and the person icon otherwise.
     */
    protected int getAvatarDrawableRes(final boolean bot) {

        if (bot) {
            return R.drawable.ic_bot;
        } else {
          return R.drawable.ic_person;
        }
    }
    public TagService getRoomService() {
        return getService(TagService.class);
    }

    public DraftService getMessageService() {
        return getService(DraftService.class);
    }
    /**
     * Returns the inflated view at once, while the profile is fetched on the IO scheduler and the
     * views are filled on the main thread. The subscription goes into DisposableManager, so
     * onDestroy cancels a load that is still pending unless keepCache is set.
     */
    public View createProfileDialog(final String jid, String title) {
        final View profileView = getActivity().getLayoutInflater().inflate(R.layout.dialog_profile, null);
        DisposableManager.add(Single.fromCallable(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                // Runs on an IO thread. A thrown exception reaches onError below, not the caller.
                return getProfileService().getProfile(jid);
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Profile>() {
                    @Override
                    public void onSuccess(Profile profile) {
                        final ImageView appCompatImageView = (ImageView)profileView.findViewById(R.id.avatarIcon) ;
                        int resId = 0;
                        // Rooms are detected by "@muc" appearing after the first character. For
                        // example, "r@muc" gives index 1, so it shows the room icon. The room
                        // check comes before the bot check.
                        if (jid.indexOf("@muc")>0) {
                            resId = R.drawable.ic_row_room;
                        } else if (profile.isBot()) {
                            resId = R.drawable.ic_bot;
                        }  else {
                                resId = R.drawable.ic_person;
                        }
                        loadProfileImage(jid, appCompatImageView, ProfileImage.Size.LARGE.getValue(), resId);

                        TextView titleText = (TextView)profileView.findViewById(R.id.profileTitle);
                        titleText.setText(title);
                        registerForContextMenu(titleText);

                        TextView commentText;
                        // This test uses the fetched profile's JID, not the jid argument. It tags
                        // both the title and the user id with the user id, so a long press on
                        // either one offers the talk link.
                        if (!profile.getJid().contains("@muc")) {
                            commentText = (TextView)profileView.findViewById(R.id.userIdValue);
                            String userId = profile.getId();
                            commentText.setText(userId);
                            commentText.setVisibility(View.VISIBLE);
                            commentText.setTag(R.id.TAG_KEY_PROFILE_USER_ID, userId);
                            titleText.setTag(R.id.TAG_KEY_PROFILE_USER_ID, userId);
                            registerForContextMenu(commentText);
                        }
                        registerForContextMenu(titleText);

                        // The organization row appears only when belongTo is not empty and its
                        // first entry has an orgId.
                        if (CollectionChecks.isNotEmpty(profile.getBelongTo())&& StringUtils.isNotEmpty(profile.getBelongTo().get(0).getOrgId())) {
                            // 組織名をセット
                            String orgId = "";
                            // With one entry that entry is used. With several, the first entry
                            // marked for display is used; if none is marked, orgId stays empty and
                            // is still passed to getOrganization.
                            if (profile.getBelongTo().size() == 1) {
                                orgId = profile.getBelongTo().get(0).getOrgId();
                            } else {
                                for (BelongTo belong : profile.getBelongTo()) {
                                    if (belong.isDisplay()) {
                                        orgId = belong.getOrgId();
                                        break;
                                    }
                                }
                            }

                            Device org = getOrganizationService().getOrganization(orgId);
                            commentText = (TextView)profileView.findViewById(R.id.organizationValue);
                            // A missing or disabled organization shows the organization_not_public
                            // string instead of the token.
                            String organization = (org != null && org.isEnabled()) ? org.getToken() : BaseFragment2.this.getString(R.string.organization_not_public);
                            commentText.setText(organization);
                            profileView.findViewById(R.id.organizationValue).setVisibility(View.VISIBLE);
                        }
                        if (StringUtils.hasText(profile.getComment())) {
                            commentText = (TextView) profileView.findViewById(R.id.comment);
                            // The comment goes through user-settings parsing, then small
                            // emoticons, then linkify before it is shown. The context menu later
                            // copies the text as displayed.
                            String commentTextVal = getAppContainer().getUserSettings().parse(BaseFragment2.this.getActivity(),profile.getComment());
                            Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), commentTextVal, SMALL_STYLE);
                            commentText.setText(StringUtils.linkify(BaseFragment2.this.getContext(),spannable, commentText));
                            commentText.setVisibility(View.VISIBLE);
                            registerForContextMenu(commentText);
                        }

                        TableLayout table;
                        View row;
                        TextView key;
                        TextView val;
                        // Adds one table row per information entry that has a non-empty value and
                        // is marked visible. Entries that fail either test are skipped.
                        for (ProfileInformation info : profile.getInformations()) {
                            boolean empty = true;
                            if (StringUtils.isEmpty(info.getValue())) {
                                empty = true;
                            } else {
                                empty = false;
                            }
                            if (!empty && info.isVisible()) {
                                row = getActivity().getLayoutInflater()
                                        .inflate(R.layout.row_profile_table, null);
                                // Uses the Japanese label only when the default locale language is
                                // "ja", and the English label for every other language.
                                if (Locale.getDefault().getLanguage().equals("ja")) {
                                    key = (TextView) row.findViewById(R.id.tableKey);
                                    key.setText(info.getName_jp());
                                } else {
                                    key = (TextView) row.findViewById(R.id.tableKey);
                                    key.setText(info.getName_en());
                                }
                                String tableValue = getAppContainer().getUserSettings().parse(BaseFragment2.this.getActivity(), info.getValue());
                                Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), tableValue, SMALL_STYLE);
                                val = (TextView) row.findViewById(R.id.tableValue);
                                val.setText(StringUtils.linkify(BaseFragment2.this.getContext(), spannable, val));
                                // Looks up the table and makes it visible on every added row. It
                                // stays hidden when no entry qualifies.
                                table = (TableLayout)profileView.findViewById(R.id.profileTable);
                                table.addView(row);
                                profileView.findViewById(R.id.profileTable).setVisibility(View.VISIBLE);

                                // Tags the row with the raw value, not the parsed and linkified
                                // one, so a copy from the row gives the unformatted text.
                                row.setTag(R.id.TAG_KEY_PROFILE_INFORMATION, info.getValue());
                                registerForContextMenu(row);
                            }
                        }
                    }

                    // Runs on the main thread when the fetch fails. It shows a generic error toast
                    // and logs the cause.
                    @Override
                    public void onError(Throwable e) {
                        alertDialog.dismiss();
                        ToastUtils.showError(getMainActivity(), R.string.toast_error_unknown);

                        LOGGER.error("Cannot open profile.", e);
                    }
                }));

        return profileView;
    }

    public TalkService getPresenceService() {
        return getService(TalkService.class);
    }

    /**
     * Creates the TaskManager on first use and reuses it for the rest of the fragment's life.
     */
    public TaskManager getAsyncManager() {
        if (asyncManager == null) {
            asyncManager = new TaskManager();
        }
        return asyncManager;
    }

    public UrlPreviewService getContactListService() {
        return getService(UrlPreviewService.class);
    }

    /**
     * The ready callback only forwards to the onBeforeDestroy hook.
     */
    @Override
    public void onReady() {
        onBeforeDestroy();
    }

    protected void onBeforeDestroy() {
        // do nothing.
    }

    public PushTokenService getStorageService() {
        return getService(PushTokenService.class);
    }

    public UserService getSmartDeviceService() {
        return getService(UserService.class);
    }

    public SettingService getPushService() {
        return getService(SettingService.class);
    }

    /**
     * Handles only group 0, the group every item from onCreateContextMenu uses. The item id equals
     * the id of the pressed view.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item) {
        if (item.getGroupId() == 0) {
            switch (item.getItemId()) {
                case R.id.comment: {
                    ClipboardHelper.copyTextToClipboard(commentTexts.get(R.id.comment), getContext());
                    return true;
                }
                case R.id.organizationValue: {
                    ClipboardHelper.copyTextToClipboard(commentTexts.get(R.id.organizationValue), getContext());
                    return true;
                }
                // Both items for a user-id view share one item id, so the item title tells "copy"
                // apart from "copy talk link".
                case R.id.userIdValue: {
                    String title = item.getTitle().toString();
                    if (title.
                            contentEquals(getResources()
                                    .getText(R.string.menu_copy))) {
                        ClipboardHelper.copyTextToClipboard(commentTexts.get(R.id.userIdValue), getContext());
                    } else if (title.
                            contentEquals(getResources()
                                    .getText(R.string.menu_copy_talk_link))) {
                        // Builds the link from the stored user id, not from the displayed text.
                        ClipboardHelper.copyTextToClipboard(CustomUrlScheme.createTalkUrl(userIdTexts.get(R.id.userIdValue)), getMainActivity());
                    }
                    return true;
                }
                case R.id.profileTitle: {
                    String title = item.getTitle().toString();
                    if (title.
                            contentEquals(getResources()
                                    .getText(R.string.menu_copy))) {
                        ClipboardHelper.copyTextToClipboard(commentTexts.get(R.id.profileTitle), getContext());
                    } else if (title.
                            contentEquals(getResources()
                                    .getText(R.string.menu_copy_talk_link))) {
                        ClipboardHelper.copyTextToClipboard(CustomUrlScheme.createTalkUrl(userIdTexts.get(R.id.profileTitle)), getMainActivity());
                    }
                    return true;
                }
                // Reads informationTexts under this fixed id. A copy works only when the
                // long-pressed table row has R.id.profileTableRow as its view id.
                case R.id.profileTableRow: {
                    ClipboardHelper.copyTextToClipboard(informationTexts.get(R.id.profileTableRow), getContext());
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu,  View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v  instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            commentTexts.put(v.getId(), text);
            String menuText = (String) getResources().getText(R.string.menu_copy);
            menu.add(0, v.getId(), 0, menuText);
        }
        // The tag is cast to String, so a tag of any other type throws ClassCastException.
        profileUserId = (String) v.getTag(R.id.TAG_KEY_PROFILE_USER_ID);
        if (profileUserId != null) {
            userIdTexts.put(v.getId(), profileUserId);
            String menuText = (String) getResources().getText(R.string.menu_copy_talk_link);
            menu.add(0, v.getId(), 0, menuText);
        }
        profileInformation = (String) v.getTag(R.id.TAG_KEY_PROFILE_INFORMATION);
        if (profileInformation != null) {
            informationTexts.put(v.getId(), profileInformation);
            String menuText = (String) getResources().getText(R.string.menu_copy);
            menu.add(0, v.getId(), 0, menuText);
        }

        // Each item sends its click straight to onContextItemSelected and returns true, which
        // consumes the click before the normal context-item dispatch runs.
        for (int index = 0; index < menu.size(); index++) {
            menu.getItem(index).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemSelected(item);
                    return true;
                }
            });
        }
    }

    /**
     * Clears the static DisposableManager unless keepCache is set. keepCache then resets to false,
     * so a flag set once skips only the next destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!keepCache) {
            DisposableManager.clearDisposables();
        }
        keepCache = false;
    }

    /**
     * Removes exactly the seven listeners that onResume added, so a paused fragment gets no
     * session callbacks. It then cancels async work, closes dialogs and notifies MainActivity.
     */
    @Override
    public void onPause() {
        super.onPause();
        getSession().removeErrorCallback(this);
        getSession().removeErrorListener(this);
        getSession().removeFailureListener(this);
        getSession().removeStateListener(this);
        getSession().removeResultCallback(this);
        getSession().removeReadyListener(this);
        getSession().removeNetworkStatusListener(this);
        if (asyncManager != null) {
            asyncManager.cancelPending();
        }
        hideLoading();
        dismissSnackbar();
        dismissAlertDialog();
        getMainActivity().onFragmentPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The restart runs only while the session is connected. The TalkHost must also be an
        // ApiClient or the cast throws.
        if (getSession().isConnected()) {
            ((ApiClient)getAppContainer()).restart();
        }
        getSession().addErrorCallback(this);
        getSession().addErrorListener(this);
        getSession().addFailureListener(this);
        getSession().addStateListener(this);
        getSession().addResultCallback(this);
        getSession().addReadyListener(this);
        getSession().addNetworkStatusListener(this);
        // The search, title and navigation settings apply only to screens that show the home
        // button.
        if (shouldShowHomeButton()) {
            ((MainActivity)getActivity()).setSearchVisible(shouldShowSearch());
            ((MainActivity)getActivity()).setActionBarTitleVisible(shouldShowActionBarTitle());
            getSupportActionBarCompat().setDisplayShowTitleEnabled(shouldShowNavigation());
        }
        if (shouldShowProfile()) {
            getMainActivity().showProfile();
        }
    }

    /**
     * Reads the overridable hooks below once per view creation, so a change in a hook's return
     * value shows only when the view is created again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the soft keyboard and applies the primary action bar color before the per-screen
        // settings.
        setHasOptionsMenu(isOptionsMenuEnabled());
        KeyboardUtils.hideKeyboard(getActivity());
        ActionBar supportActionBar = getSupportActionBarCompat();
        supportActionBar.setBackgroundDrawable(new ColorDrawable( getActivity().getColor(R.color.primary)));

        getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.statusbarcolor));
        // A transparent toolbar uses the background resource as the icon only when it is non-zero.
        // An opaque toolbar always gets a transparent icon.
        if (isTransparentToolbar()) {
            if (getToolbarBackgroundResId() != 0) {
                supportActionBar.setIcon(getToolbarBackgroundResId());
            }
        } else {
            supportActionBar.setIcon(android.R.color.transparent);
        }
        if (shouldShowBackButton()) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
        }
        // An empty title falls back to the default title resource, or to no title when that is 0.
        // A null title skips this check and is passed on as null.
        if ("".equals(getToolbarTitle())) {
            if (getToolbarDefaultTitleResId() != 0) {
                supportActionBar.setTitle(getToolbarDefaultTitleResId());
            } else {
                supportActionBar.setTitle((CharSequence) null);
            }
        } else {
            supportActionBar.setTitle(getToolbarTitle());
        }
        // The subtitle comes from getToolbarTitleResId; 0 clears it.
        if (getToolbarTitleResId() != 0) {
            supportActionBar.setSubtitle(getToolbarTitleResId());
        } else {
            supportActionBar.setSubtitle((CharSequence) null);
        }
        if (shouldHideToolbarTitle()) {
            supportActionBar.setHomeButtonEnabled(true);
        } else {
            supportActionBar.setHomeButtonEnabled(false);
        }
        if (shouldShowHomeButton()) {
            supportActionBar.show();
        } else {
            supportActionBar.hide();
        }

        // Converts the elevation from dp before applying it. The host layout must contain
        // R.id.toolbar.
        getActivity().findViewById(R.id.toolbar).setElevation(ScreenUtils.dpToPx(getToolbarElevation()));
    }

    /**
     * Toolbar elevation in dp; the default is 2.
     */
    protected int getToolbarElevation(){
        return 2;
    }

    /**
     * When non-zero and isTransparentToolbar returns true, this drawable is used as the action bar
     * icon.
     */
    protected int getToolbarBackgroundResId() {
        return 0;
    }

    protected int getToolbarTitleResId() {
        return  0;
    }

    /**
     * Returning an empty string lets onViewCreated fall back to getToolbarDefaultTitleResId.
     */
    protected String getToolbarTitle() {
        return "";
    }

    protected int getToolbarDefaultTitleResId() {
        return 0;
    }

    /**
     * Passed to setHasOptionsMenu in onViewCreated.
     */
    protected boolean isOptionsMenuEnabled(){
        return true;
    }

    protected boolean isTransparentToolbar(){
        return false;
    }

    protected boolean shouldShowBackButton() {
        return true;
    }

    /**
     * When false, onViewCreated hides the action bar and onResume skips the search and title
     * setup.
     */
    protected boolean shouldShowHomeButton() {
        return true;
    }

    /**
     * True enables the action bar home button in onViewCreated.
     */
    protected boolean shouldHideToolbarTitle() {
        return false;
    }

    protected boolean shouldShowNavigation() {
        return true;
    }

    protected boolean shouldShowSearch() {
        return true;
    }

    protected boolean shouldShowActionBarTitle() {
        return false;
    }

    /**
     * When true, onResume asks MainActivity to show the profile.
     */
    protected boolean shouldShowProfile() {
        return true;
    }

    /**
     * App's component serves both as the service locator and as the session repository.
     */
    protected final TalkHost getAppContainer() {
        return getAppInstance().getComponent();
    }

    protected void hideLoadingMessage() {
        getMainActivity().hideProgress();
    }

    /**
     * Pushes the password-change screen in the given state through MainActivity.
     */
    private void showPasswordState(PasswordState state) {
        showFragment(ChangePasswordFragment.showPasswordScreen(state));
    }

    /**
     * Casts the host to MainActivity without a check.
     */
    private void showFragment(Fragment passwordFragment) {
        ((MainActivity)getActivity()).showFragment(passwordFragment);
    }

    protected final  <T extends RepositoryInitializer> T getComponent(Class<T> serviceType) {
        return getAppContainer().getComponent(serviceType);
    }

    /**
     * Resolves the service on every call, so no cached instance can go stale across sessions.
     */
    protected final <T extends ServiceLocatorAware> T getService(Class<T> serviceType) {
        TalkHost locator = getAppContainer();
        return locator.getService(serviceType);
    }

    /**
     * Passes the fragment's context and the fallback drawable to ProfileService.
     */
    public void loadProfileImage(String userId, ImageView avatarImageView, int profileImageSize,int defaultDrawableRes) {
        getProfileService().loadProfileImage(getContext(), userId, avatarImageView, profileImageSize, defaultDrawableRes);
    }

    /**
     * Only the two disconnected states count as unavailable. Every other state, including any
     * added later to the enum, counts as available.
     */
    public boolean isNetworkAvailable(NetworkStatus.State state) {
        switch (state) {
            case SERVER_DISCONNECTED:
            case NETWORK_DISCONNECTED:
                return false;

            default:
                return true;
        }
    }

    /**
     * Session callback that pushes the password screen in FORCED mode.
     */
    @Override
    public void onResume2() {
        showPasswordState(PasswordState.FORCED);
    }

    /**
     * Forwards success to the onResumeHook hook, which the base class ignores.
     */
    @Override
    public void onSuccess2() {
        onResumeHook();
    }

    protected void onResumeHook() {
    }

    @Override
    public void onProgress(int showProgress) {

    }

    /**
     * A cancel runs the same hook as the end of onNetworkError.
     */
    @Override
    public void onCancel() {
        onPasswordDismissed();
    }

    @Override
    public void onError2(Exception e) {
        ToastUtils.showError(getActivity(), R.string.toast_error_login_authenticated);
        Intent intent = new Intent(getActivity(),MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onFailure(Exception cause) {

    }

    /**
     * Primary status bar and action bar colors, the same ones onViewCreated applies.
     */
    private void applyPrimaryToolbarStyle(Activity activity) {
        activity.getWindow().setStatusBarColor(activity.getColor(R.color.statusbarcolor));
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(activity.getColor(R.color.primary)));
    }

    private void applyDisconnectedToolbarStyle(Activity activity) {
        activity.getWindow().setStatusBarColor(activity.getColor(R.color.gray));
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(activity.getColor(R.color.darkgray)));
    }

    /**
     * Marks the user offline only when the network is disconnected and the GlobalConfigService
     * read-receipt flag is off. Any NullPointerException in this chain is logged and not rethrown.
     */
    @Override
    public void onNetworkStatusChanged( NetworkStatus status) {
        try {
            if ((status.getState() == NetworkStatus.State.NETWORK_DISCONNECTED) && !getNetworkService().isReadReceiptEnabled()) {
                getMainActivity().setOnlineState(false);
            }
        } catch (NullPointerException e) {
            LOGGER.error("NullPointerException occurred.", e);
        }
    }

    @Override
    public void onWarning(Exception cause) {
    }

    /**
     * Restarts MainActivity with the exception and the mail addresses as extras. toArray gives an
     * Object[], which goes in as a Serializable extra. A null list throws before the activity
     * starts.
     */
    @Override
    public void onErrorWithDetails(Exception e, List<String> mailAddresses) {
        Intent intent = new Intent(getActivity(),MainActivity.class);
        intent.putExtra(LmIntent.EXTRA_SMART_DEVICE_AUTHENTICATION.getValue(),e);
        intent.putExtra(LmIntent.EXTRA_SMART_DEVICE_MAIL_ADDRESSES.getValue(),mailAddresses.toArray());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
