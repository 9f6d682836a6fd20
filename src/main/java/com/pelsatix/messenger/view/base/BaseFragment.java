/*
 * Base fragment for screens hosted by MainActivity: it subscribes itself to the session's error,
 * failure, state, result, ready and network-status callbacks in onResume and removes them in
 * onPause, and turns those callbacks into toasts, dialogs or navigation back to MainActivity.
 * onViewCreated and onResume set up the action bar from a set of overridable hooks (title,
 * subtitle, icon, elevation, menu flags). createProfileView fills a profile dialog asynchronously,
 * and long presses on its views feed a context menu whose copy actions read text cached in three
 * SparseArrays keyed by view id. Services are resolved by class from the application's container
 * through getService.
 */
package com.pelsatix.messenger.view.base;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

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
import com.pelsatix.messenger.service.PostbackService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.ProfileService;
import com.pelsatix.messenger.service.PushTokenService;
import com.pelsatix.messenger.service.ResourceImageService;
import com.pelsatix.messenger.service.ServiceLocatorAware;
import com.pelsatix.messenger.service.SettingListService;
import com.pelsatix.messenger.service.SettingService;
import com.pelsatix.messenger.service.StampService;
import com.pelsatix.messenger.service.SubjectService;
import com.pelsatix.messenger.service.TagService;
import com.pelsatix.messenger.service.TalkService;
import com.pelsatix.messenger.service.UrlPreviewService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.service.WebViewSettingService;
import com.pelsatix.messenger.service.XmppServerConfig;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.TalkHost;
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
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Fragment base.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class BaseFragment extends Fragment implements ErrorCallback, StateListener, ResultCallback, XmppConnectionManager.ReadyListener, ErrorListener, FailureListener, NetworkStatusListener {

    /**
     * Size key passed to EmoticonHelper.applyEmoticons when rendering the profile comment and the
     * profile information values.
     */
    private static final String SIZE_SMALL = "small";

    private static final TaggedLogger LOG = TaggedLogger.forClass(BaseFragment.class);

    /**
     * Never assigned in this class; onPause dismisses it through dismissProgressDialog, and the
     * profile load error path dismisses it directly.
     */
    public AlertDialog progressDialog;

    public Snackbar snackbar;

    public BaseDialog progressView;

    /**
     * Text of the long-pressed TextView, stored by onCreateContextMenu under the view's id and
     * read back by onContextItemSelected; a later long press on another view with the same id
     * replaces the entry.
     */
    private final SparseArray<String> textByViewId;

    /**
     * User id read from the TAG_KEY_PROFILE_USER_ID tag of the pressed view; onContextItemSelected
     * turns it into a talk URL with CustomUrlScheme.createTalkUrl.
     */
    private final SparseArray<String> talkLinkByViewId;

    /**
     * Raw information value read from the TAG_KEY_PROFILE_INFORMATION tag of a profile table row,
     * copied as is by the context menu.
     */
    private final SparseArray<String> informationByViewId;

    /**
     * Null until getAsyncQueue first creates it; onPause cancels its pending tasks only when it
     * exists.
     */
    private TaskManager asyncTasks;

    public final int handlerDelay = 300;

    /**
     * When true, the next onDestroy leaves the DisposableManager subscriptions in place; onDestroy
     * resets it to false, so each setting covers a single destruction.
     */
    protected boolean keepCache = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    public final Handler handler = new Handler();

    /**
     * Overwritten on every onCreateContextMenu call, becoming null for views without the user id
     * tag.
     */
    private String userIdTag;

    /**
     * Overwritten on every onCreateContextMenu call, becoming null for views without the
     * information tag.
     */
    private String profileInfoTag;

    public BaseFragment() {
        textByViewId = new SparseArray<>();
        talkLinkByViewId = new SparseArray<>();
        informationByViewId = new SparseArray<>();
    }

    /**
     * Only an AppVersionException triggers navigation; other exceptions are ignored here. The
     * exception travels as an intent extra to the activity named by MainActivity.INTERNAL, and
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of it come to the front with the
     * activities above it closed.
     */
    @Override
    public void onError(Exception e) {
        if (e instanceof AppVersionException) {
            Intent intent = new Intent().setClassName(getActivity(), MainActivity.INTERNAL);
            intent.putExtra(LmIntent.EXTRA_APP_VERSION.getValue(), e);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Shows the reconnect-success toast, then calls the afterAuthRetry hook so subclasses can
     * reload what they need.
     */
    @Override
    public void onCancel() {
        ToastUtils.show(getActivity(), R.string.toast_info_reconnect_success);
        afterAuthRetry();
    }

    /**
     * Left empty so subclasses can override it; the session still delivers failures here while the
     * fragment is resumed.
     */
    @Override
    public void onFailure(Exception e) {

    }

    public void onConnectionError(Exception e) {

    }

    /**
     * Replaces the current fragment with the password change screen in the EXPIRED state.
     */
    @Override
    public void onStart2() {
        showPasswordScreen(PasswordState.EXPIRED);
    }

    /**
     * Same as onStart2, but opens the password change screen in the FORCED state.
     */
    @Override
    public void onResume2() {
        showPasswordScreen(PasswordState.FORCED);
    }

    public void onSessionExpired() {
        getMainActivity().handleSessionExpired();
    }

    protected void afterAuthRetry() {

    }

    /**
     * Shows the device-locked error, then returns to MainActivity, closing any activities stacked
     * above it.
     */
    @Override
    public void onFatalError(Exception e) {
        ToastUtils.showError(getActivity(), R.string.toast_error_smart_device_locked);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows the device-not-enabled error, then returns to MainActivity, closing any activities
     * stacked above it.
     */
    @Override
    public void onFailed(Exception e) {
        ToastUtils.showError(getActivity(), R.string.toast_error_smart_device_not_enabled);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Forwards to the afterSessionChanged hook, which is empty here.
     */
    @Override
    public void onSuccess2() {
        afterSessionChanged();
    }

    /**
     * Unlike the other handlers, this one shows no toast and passes the exception and the mail
     * addresses on to MainActivity. mailAddresses.toArray() yields an Object array, and a null
     * list would throw before navigation.
     */
    @Override
    public void onErrorWithDetails(Exception e, List<String> mailAddresses) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra(LmIntent.EXTRA_SMART_DEVICE_AUTHENTICATION.getValue(), e);
        intent.putExtra(LmIntent.EXTRA_SMART_DEVICE_MAIL_ADDRESSES.getValue(), mailAddresses.toArray());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows the login error, then returns to MainActivity, closing any activities stacked above
     * it.
     */
    @Override
    public void onError2(Exception e) {
        ToastUtils.showError(getActivity(), R.string.toast_error_login_authenticated);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Inflates the profile dialog view and fills it once the profile has been loaded.
     */
    public View createProfileView(String jid, String displayName) {
        // Inflated with no parent, so the caller can show the empty dialog at once; the fields are
        // filled in later by the subscriber below.
        View profileView = getActivity().getLayoutInflater().inflate(R.layout.dialog_profile, null);
        // refreshProfile runs on the IO scheduler and the result arrives on the main thread, where
        // the views are touched. The subscription goes to DisposableManager, so onDestroy disposes
        // of it unless keepCache is set.
        DisposableManager.add(Single.fromCallable(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                return getProfileService().refreshProfile(jid);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                ImageView avatarView = (ImageView) profileView.findViewById(R.id.avatarIcon);
                int placeholder = jid.indexOf("@muc") > 0 ? R.drawable.ic_row_room : getAvatarIconRes(profile.isBot());
                loadAvatar(jid, avatarView, ProfileImage.Size.LARGE.getValue(), placeholder);
                TextView titleView = (TextView) profileView.findViewById(R.id.profileTitle);
                titleView.setText(displayName);
                registerForContextMenu(titleView);
                // This check uses the jid returned in the profile rather than the argument. For
                // non-room profiles the user id is shown, and it is also tagged on the title view,
                // so onCreateContextMenu adds a copy-talk-link item for both views.
                if (!profile.getJid().contains("@muc")) {
                    TextView userIdView = (TextView) profileView.findViewById(R.id.userIdValue);
                    String userId = profile.getId();
                    userIdView.setText(userId);
                    userIdView.setVisibility(View.VISIBLE);
                    userIdView.setTag(R.id.TAG_KEY_PROFILE_USER_ID, userId);
                    titleView.setTag(R.id.TAG_KEY_PROFILE_USER_ID, userId);
                    registerForContextMenu(userIdView);
                }
                registerForContextMenu(titleView);
                // The organization line appears only when the list is non-empty and its first
                // entry has an org id.
                if (CollectionChecks.isNotEmpty(profile.getBelongTo())
                        && StringUtils.isNotEmpty(profile.getBelongTo().get(0).getOrgId())) {
                    String orgId;
                    // With several entries, the first one whose isDisplay is true wins. For
                    // example, with entries [A display=false, B display=true] the result is B. If
                    // no entry is marked, orgId stays "" and the lookup runs with it.
                    if (profile.getBelongTo().size() != 1) {
                        // The first organization marked for display wins
                        orgId = "";
                        for (BelongTo belongTo : profile.getBelongTo()) {
                            if (belongTo.isDisplay()) {
                                orgId = belongTo.getOrgId();
                                break;
                            }
                        }
                    } else {
                        orgId = profile.getBelongTo().get(0).getOrgId();
                    }
                    Device organization = getOrganizationService().getOrganization(orgId);
                    TextView organizationView = (TextView) profileView.findViewById(R.id.organizationValue);
                    String organizationName;
                    // An enabled organization shows its token and a disabled one shows the
                    // not-public string. If the lookup returns null, the name is empty.
                    if (organization != null) {
                        if (Boolean.TRUE.equals(organization.isEnabled())) {
                            organizationName = organization.getToken();
                        } else {
                            organizationName = getString(R.string.organization_not_public);
                        }
                    } else {
                        organizationName = "";
                    }
                    organizationView.setText(organizationName);
                    // The copy menu is registered only for a non-empty name, yet the row is made
                    // visible either way, even when it has no text.
                    if (!"".equals(organizationName)) {
                        registerForContextMenu(organizationView);
                    }
                    profileView.findViewById(R.id.organizationValue).setVisibility(View.VISIBLE);
                }
                // The comment is first parsed through the user settings, then given emoticons in
                // the small size, then linkified into the view. It is shown and made copyable only
                // when it has text.
                if (StringUtils.hasText(profile.getComment())) {
                    TextView commentView = (TextView) profileView.findViewById(R.id.comment);
                    String comment = getAppContainer().getUserSettings().parse(getActivity(), profile.getComment());
                    Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), comment, SIZE_SMALL);
                    commentView.setText(StringUtils.linkify(getContext(), spannable, commentView));
                    commentView.setVisibility(View.VISIBLE);
                    registerForContextMenu(commentView);
                }
                // Each information entry that is visible and has a non-empty value adds one table
                // row. The key label uses the Japanese name only when the device language is "ja"
                // and the English name for every other language.
                for (ProfileInformation information : profile.getInformations()) {
                    if (!StringUtils.isEmpty(information.getValue()) && information.isVisible()) {
                        View row = getActivity().getLayoutInflater().inflate(R.layout.row_profile_table, null);
                        if (Locale.getDefault().getLanguage().equals("ja")) {
                            ((TextView) row.findViewById(R.id.tableKey)).setText(information.getName_jp());
                        } else {
                            ((TextView) row.findViewById(R.id.tableKey)).setText(information.getName_en());
                        }
                        String value = getAppContainer().getUserSettings().parse(getActivity(), information.getValue());
                        Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), value, SIZE_SMALL);
                        ((TextView) row.findViewById(R.id.tableValue))
                                .setText(StringUtils.linkify(getContext(), spannable,
                                (TextView) row.findViewById(R.id.tableValue)));
                        ((TableLayout) profileView.findViewById(R.id.profileTable)).addView(row);
                        // The table stays hidden when no entry qualifies, and becomes visible with
                        // the first row added.
                        profileView.findViewById(R.id.profileTable).setVisibility(View.VISIBLE);
                        // The tag holds the unparsed value, so the context menu copies the raw
                        // text and not the rendered spannable.
                        row.setTag(R.id.TAG_KEY_PROFILE_INFORMATION, information.getValue());
                        registerForContextMenu(row);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure the progress dialog is dismissed, an unknown-error toast is shown,
                // and the empty profile view stays as it was.
                progressDialog.dismiss();
                ToastUtils.showError(getMainActivity(), R.string.toast_error_unknown);
                LOG.error("Cannot open profile.", e);
            }
        }));
        return profileView;
    }

    /**
     * Creates one TaskManager the first time it is asked for and returns the same one after that;
     * onPause cancels its pending tasks but keeps the instance.
     */
    public TaskManager getAsyncQueue() {
        if (asyncTasks == null) {
            asyncTasks = new TaskManager();
        }
        return asyncTasks;
    }

    /**
     * Items from onCreateContextMenu use group Menu.NONE (0) with the pressed view's id as the
     * item id, so the id chooses which cached map to copy from. Items in any other group go
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 0) {
            switch (item.getItemId()) {
                case R.id.comment:
                    ClipboardHelper.copyTextToClipboard(textByViewId.get(R.id.comment), getContext());
                    return true;
                case R.id.organizationValue:
                    ClipboardHelper.copyTextToClipboard(textByViewId.get(R.id.organizationValue), getContext());
                    return true;
                case R.id.profileTableRow:
                    ClipboardHelper.copyTextToClipboard(informationByViewId.get(R.id.profileTableRow), getContext());
                    return true;
                // The title and user id views can carry two items with the same id. The item
                // title, compared with the localized menu strings, tells plain copy apart from
                // copy talk link, and an unmatched title still consumes the event.
                case R.id.profileTitle: {
                    String title = item.getTitle().toString();
                    if (title.contentEquals(getResources().getText(R.string.menu_copy))) {
                        ClipboardHelper.copyTextToClipboard(textByViewId.get(R.id.profileTitle), getContext());
                    } else if (title.contentEquals(getResources().getText(R.string.menu_copy_talk_link))) {
                        ClipboardHelper.copyTextToClipboard(CustomUrlScheme.createTalkUrl(talkLinkByViewId.get(R.id.profileTitle)), getMainActivity());
                    }
                    return true;
                }
                case R.id.userIdValue: {
                    String title = item.getTitle().toString();
                    if (title.contentEquals(getResources().getText(R.string.menu_copy))) {
                        ClipboardHelper.copyTextToClipboard(textByViewId.get(R.id.userIdValue), getContext());
                    } else if (title.contentEquals(getResources().getText(R.string.menu_copy_talk_link))) {
                        ClipboardHelper.copyTextToClipboard(CustomUrlScheme.createTalkUrl(talkLinkByViewId.get(R.id.userIdValue)), getMainActivity());
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * One view can get up to three items, all with its own id: copy text when it is a TextView,
     * copy talk link when it has a user id tag, and copy when it has an information tag. For
     * example, the profile user id view gets copy plus copy talk link.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            String clicked = textView.getText().toString();
            textByViewId.put(v.getId(), clicked);
            String copy = (String) getResources().getText(R.string.menu_copy);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, copy);
        }
        userIdTag = (String) v.getTag(R.id.TAG_KEY_PROFILE_USER_ID);
        if (userIdTag != null) {
            talkLinkByViewId.put(v.getId(), userIdTag);
            String copyTalkLink = (String) getResources().getText(R.string.menu_copy_talk_link);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, copyTalkLink);
        }

        profileInfoTag = (String) v.getTag(R.id.TAG_KEY_PROFILE_INFORMATION);
        if (profileInfoTag != null) {
            informationByViewId.put(v.getId(), profileInfoTag);
            String copy = (String) getResources().getText(R.string.menu_copy);
            menu.add(Menu.NONE, v.getId(), Menu.NONE, copy);
        }
        // Every item in the menu, including any added by the superclass, is routed to
        // onContextItemSelected. The click is then reported as handled whatever that method
        // returns.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemSelected(item);
                    return true;
                }
            });
        }
    }

    /**
     * DisposableManager is used statically, so the clearing reaches every subscription it holds
     * and not just those this fragment added.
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
     * Reverses the registrations made in onResume, each through an overridable unregister hook,
     * then cancels pending async tasks, dismisses progress and snackbar UI, and resets the host
     * toolbar. A subclass that overrides an unregister hook without calling it keeps receiving
     * that callback after pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterAccountListener();
        unregisterLoginListener();
        unregisterSessionListener();
        unregisterServiceListener();
        unregisterSyncListener();
        getSession().removeReadyListener(this);
        getSession().removeNetworkStatusListener(this);

        if (asyncTasks != null) {
            asyncTasks.cancelPending();
        }

        dismissProgressView();
        dismissSnackbar();
        dismissProgressDialog();

        getMainActivity().clearToolbar();
        getMainActivity().hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The container is cast to ApiClient, so this throws if the container is not one. The
        // restart happens only while the session reports a connection.
        if (getSession().isConnected()) {
            ((ApiClient) getAppContainer()).restart();
        }

        // Registers for all seven callback kinds on each resume; onPause removes each of them, so
        // the registrations stay balanced across repeated resume and pause cycles.
        getSession().addErrorCallback(this);
        getSession().addErrorListener(this);
        getSession().addFailureListener(this);
        getSession().addStateListener(this);
        getSession().addResultCallback(this);
        getSession().addReadyListener(this);
        getSession().addNetworkStatusListener(this);

        if (isToolbarShown()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setMenuEnabled(isMenuEnabled());
            mainActivity.setMenuLocked(isMenuLocked());
            ActionBar toolbar = getActionBar();

            toolbar.setDisplayShowTitleEnabled(isTitleShown());
            // The title text takes priority over everything else. When it is "" the subtitle
            // resource becomes the title, and when that is also 0 the title is cleared. With the
            // defaults ("" and 0) no title is shown.
            if ("".equals(getTitleText())) {
                if (getSubtitleResId() != 0) {
                    toolbar.setTitle(getSubtitleResId());
                } else {
                    toolbar.setTitle((CharSequence) null);
                }
            } else {
                toolbar.setTitle(getTitleText());
            }
        }
        if (isMainScreenEnabled()) {
            getMainActivity().refreshMainContent();
        }
    }

    /**
     * Sets up the action bar from the hooks every time a view is created. The title comes from
     * getTitleText or getSubtitleResId, while the subtitle comes from getTitleResId. onResume
     * repeats the title step only when the toolbar is shown.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(isOptionsMenuEnabled());

        KeyboardUtils.hideKeyboard(getActivity());

        ActionBar toolbar = getActionBar();
        Drawable toolbarColor = new ColorDrawable(getActivity().getColor(R.color.primary));
        toolbar.setBackgroundDrawable(toolbarColor);
        getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.statusbarcolor));

        // A transparent toolbar shows the background resource as its icon only when it is
        // non-zero. Otherwise the icon is set to the transparent color, which hides it.
        if (isTransparentToolbar()) {
            if (getBackgroundResId() != 0) {
                toolbar.setIcon(getBackgroundResId());
            }
        } else {
            toolbar.setIcon(android.R.color.transparent);
        }

        if (isHomeUpEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(true);
        } else {
            toolbar.setDisplayHomeAsUpEnabled(false);
        }

        if ("".equals(getTitleText())) {
            if (getSubtitleResId() != 0) {
                toolbar.setTitle(getSubtitleResId());
            } else {
                toolbar.setTitle((CharSequence) null);
            }
        } else {
            toolbar.setTitle(getTitleText());
        }

        if (getTitleResId() != 0) {
            toolbar.setSubtitle(getTitleResId());
        } else {
            toolbar.setSubtitle((CharSequence) null);
        }

        if(isHomeButtonEnabled()){
            toolbar.setHomeButtonEnabled(true);
        }else{
            toolbar.setHomeButtonEnabled(false);
        }

        if (isToolbarShown()) {
            toolbar.show();
        } else {
            toolbar.hide();
        }

        // getElevationLevel is in dp and is converted to pixels before being applied to the
        // activity's toolbar view; the default is 2.
        getActivity().findViewById(R.id.toolbar).setElevation(ScreenUtils.dpToPx(getElevationLevel()));
    }

    protected final App getApp() {
        return (App) getActivity().getApplication();
    }

    /**
     * Container behind getSession, getLoginId and getService; it throws if the fragment is not
     * attached, because getActivity is then null.
     */
    protected final TalkHost getAppContainer() {
        return getApp().getComponent();
    }

    /**
     * Each getter below delegates to getService with the class in its return type, so the object
     * returned depends only on that class and not on the method name.
     */
    public UserService getSessionManager() {
        return getService(UserService.class);
    }

    public com.pelsatix.messenger.service.ProfileService getProfileService() {
        return getService(ProfileService.class);
    }

    public com.pelsatix.messenger.service.PresenceService getFileService() {
        return getService(PresenceService.class);
    }

    public TagService getCacheService() {
        return getService(TagService.class);
    }

    public com.pelsatix.messenger.service.SubjectService getAuthService() {
        return getService(SubjectService.class);
    }

    public com.pelsatix.messenger.service.ContactService getContactService() {
        return getService(ContactService.class);
    }

    public com.pelsatix.messenger.service.FileCacheService getGroupService() {
        return getService(FileCacheService.class);
    }

    public com.pelsatix.messenger.service.GlobalConfigService getNetworkService() {
        return getService(GlobalConfigService.class);
    }

    public com.pelsatix.messenger.service.PostbackService getMessageService() {
        return getService(PostbackService.class);
    }

    public MessageService getStorageService() {
        return getService(MessageService.class);
    }

    public com.pelsatix.messenger.service.ResourceImageService getSecurityService() {
        return getService(ResourceImageService.class);
    }

    public com.pelsatix.messenger.service.SettingListService getRoomService() {
        return getService(SettingListService.class);
    }

    public com.pelsatix.messenger.service.MucMessageService getSettingsService() {
        return getService(MucMessageService.class);
    }

    public com.pelsatix.messenger.service.OrganizationService getOrganizationService() {
        return getService(OrganizationService.class);
    }

    public com.pelsatix.messenger.service.StampService getNotificationService() {
        return getService(StampService.class);
    }

    public com.pelsatix.messenger.service.TalkService getSyncService() {
        return getService(TalkService.class);
    }

    public com.pelsatix.messenger.service.WebViewSettingService getTransportService() {
        return getService(WebViewSettingService.class);
    }

    public WebViewSettingService getWebViewSettingService() {
        return getService(WebViewSettingService.class);
    }

    public PolicyService getDeviceService() {
        return getService(PolicyService.class);
    }

    public SettingService getSettingService() {
        return getService(SettingService.class);
    }

    protected com.pelsatix.messenger.service.XmppServerConfig getTalkServiceConfig() {
        return getService(XmppServerConfig.class);
    }

    public com.pelsatix.messenger.service.DraftService getChatService() {
        return getService(DraftService.class);
    }

    public com.pelsatix.messenger.service.PushTokenService getPresenceService() {
        return getService(PushTokenService.class);
    }

    public com.pelsatix.messenger.service.UrlPreviewService getRegistrationService() {
        return getService(UrlPreviewService.class);
    }

    /**
     * The container's repository, which acts as the session; every listener registration in this
     * class goes through it.
     */
    protected SessionManager getSession() {
        return getAppContainer().getRepository();
    }

    public final String getLoginId() {
        return getAppContainer().getCurrentJid();
    }

    public NetworkStatus.State getNetworkState() {
        return getSession().getNetworkStatus().getState();
    }

    /**
     * Single lookup point behind every service getter; the type bound limits lookups to
     * ServiceLocatorAware classes.
     */
    protected final <T extends ServiceLocatorAware> T getService(Class<T> clazz) {
        return getAppContainer().getService(clazz);
    }

    /**
     * These hooks supply the toolbar and menu settings read by onViewCreated and onResume;
     * subclasses override them to change a screen.
     */
    protected int getElevationLevel() {
        return 2;
    }

    protected boolean isOptionsMenuEnabled() {
        return true;
    }

    protected boolean isHomeUpEnabled() {
        return true;
    }

    protected boolean isToolbarShown() {
        return true;
    }

    protected boolean isMainScreenEnabled() {
        return true;
    }

    protected boolean isHomeButtonEnabled() {
        return false;
    }

    protected boolean isTitleShown() {
        return true;
    }

    protected int getTitleResId() {
        return 0;
    }

    protected String getTitleText() {
        return "";
    }

    protected int getSubtitleResId() {
        return 0;
    }

    protected boolean isMenuEnabled() {
        return true;
    }

    protected boolean isMenuLocked() {
        return false;
    }

    protected boolean isTransparentToolbar() {
        return false;
    }

    protected int getBackgroundResId() {
        return 0;
    }

    @Override
    public void onNetworkStatusChanged(NetworkStatus networkStatus) {
        // A NullPointerException, for example from getMainActivity after the fragment has
        // detached, is logged and swallowed, so onNetworkStatusUpdated still runs.
        try {
            // The user is shown offline only when the device network is down and read receipts are
            // disabled; every other state leaves it unchanged.
            if (networkStatus.getState() == NetworkStatus.State.NETWORK_DISCONNECTED &&
                    !getNetworkService().isReadReceiptEnabled()) {
                getMainActivity().setOnlineState(false);
            }
        } catch (NullPointerException npe) {
            LOG.error("NullPointerException occurred.", npe);
        }
        onNetworkStatusUpdated(networkStatus);
    }

    protected void onToolbarReset() {
    }

    protected void afterSessionChanged() {
    }


    protected void onNetworkStatusUpdated(NetworkStatus networkStatus) {
    }

    /**
     * Disabling also swaps the background to gray; enableButton restores the primary color.
     */
    protected void disableButton(Button button) {
        button.setEnabled(false);
        button.setBackgroundResource(R.color.gray_500);
    }

    protected void enableButton(Button button) {
        button.setEnabled(true);
        button.setBackgroundResource(R.color.primary);
    }

    public void loadAvatar(String userId, ImageView imageView, int viewSize, int placeholder) {
        getProfileService().loadProfileImage(getContext(), userId, imageView, viewSize, placeholder);
    }

    /**
     * Picks the bot icon or the person icon; getWhiteAvatarIconRes makes the same choice with
     * white icons.
     */
    protected int getAvatarIconRes(boolean isBot) {
        if (isBot) {
            return R.drawable.ic_bot;
        }
        return R.drawable.ic_person;

    }

    protected int getWhiteAvatarIconRes(boolean isBot) {
        if (isBot) {
            return R.drawable.ic_bot_white;
        }
        return R.drawable.ic_person_white;

    }

    /**
     * Returns null when the fragment is not attached, and throws if the host is not a
     * MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Null-safe, so onPause can call it whether or not a dialog was ever created.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Null-safe, so onPause can call it whether or not a progress view was ever created.
     */
    public void dismissProgressView() {
        if (progressView != null) {
            progressView.dismiss2();
        }
    }

    /**
     * Null-safe, so onPause can call it whether or not a snackbar was ever created.
     */
    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onWarning(Exception e) {
    }

    /**
     * Removes the error callback added in onResume.
     */
    protected void unregisterAccountListener() {
        getSession().removeErrorCallback(this);
    }

    /**
     * Removes the error listener added in onResume.
     */
    protected void unregisterLoginListener() {
        getSession().removeErrorListener(this);
    }

    /**
     * Removes the result callback added in onResume.
     */
    protected void unregisterSyncListener() {
        getSession().removeResultCallback(this);
    }

    /**
     * Removes the failure listener added in onResume.
     */
    protected void unregisterSessionListener() {
        getSession().removeFailureListener(this);
    }

    /**
     * Removes the state listener added in onResume.
     */
    protected void unregisterServiceListener() {
        getSession().removeStateListener(this);
    }

    /**
     * Always call on the actionbar after onviewcreated. onviewcreated has
     * default behaviour.
     */
    protected ActionBar getActionBar() {
        // The activity must be an AppCompatActivity; the callers here use the result without a
        // null check.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    protected void hideMainMenu() {
        getMainActivity().hideProgress();
    }

    protected void showLoadingDialog() {
        getMainActivity().showProgress(getText(R.string.dialog_progress_message_loading));
    }

    /**
     * Only NETWORK_DISCONNECTED and SERVER_DISCONNECTED count as unavailable; every other state
     * returns true.
     */
    public boolean isNetworkAvailable(NetworkStatus.State networkState) {
        switch (networkState) {
            case NETWORK_DISCONNECTED:
            case SERVER_DISCONNECTED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Builds the password change fragment for the given state and hands it to MainActivity to
     * replace the current one.
     */
    private void showPasswordScreen(PasswordState state) {
        Fragment fragment = ChangePasswordFragment.showPasswordScreen(state);
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
 ((MainActivity) getActivity()).replaceFragment(fragment);

    }

    @Override
    public void onStop2() {
        // Sends the user to the password authentication screen in FORCECREATE mode.
        Fragment fragment = AuthPasswordFragment.newInstance(AuthPasswordFragment.PasswordAuthType.FORCECREATE);
        showFragment(fragment);
    }

    @Override
    public void onNetworkError() {
        // Shows the password-expiry warning with the remaining days only when a sync state exists
        // and asks for a pre-notification; afterAuthRetry runs in every case.
        UserService.PasswordExpiryInfo syncState = getSession().getSyncState();
        if (syncState != null && syncState.isPreNotificationNeeded()) {
            PasswordExpiredDialogs.showPasswordExpired(getActivity(), syncState.getRemainingDays());
        }

        afterAuthRetry();
    }

    @Override
    public void onReady() {
    }

    /**
     * The one-to-one message service, for the talk screen's helpers in other packages.
     */
    public MessageService getTalkMessageService() {
        return getStorageService();
    }
}
