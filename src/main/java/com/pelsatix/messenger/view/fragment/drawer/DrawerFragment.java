package com.pelsatix.messenger.view.fragment.drawer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.broadcast.SubjectListFragment;
import com.pelsatix.messenger.view.fragment.setting.SettingFragment;
import com.pelsatix.messenger.view.group.GroupListFragment;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.webview.WebViewPagerFragment;
import com.pelsatix.messenger.view.webview.WebViewPortalFragment;
import com.pelsatix.messenger.service.WebViewSettingService;
import com.pelsatix.messenger.service.PolicyService;
import com.pelsatix.messenger.service.QuestionnaireService;
import com.pelsatix.messenger.service.ServiceLocatorAware;
import com.pelsatix.messenger.service.SafetyConfirmationManager;
import com.pelsatix.messenger.view.BadgeDrawable;

/**
 * Fragment of the navigation drawer: its entries open the main screens (talks, broadcasts, groups,
 * settings) as the new root. It owns the badge on the drawer toggle, which shows while a
 * safety confirmation or a questionnaire waits for an answer. A screen that shows those badges
 * itself turns the updates off while it is up.
 */
public class DrawerFragment extends Fragment implements SafetyConfirmationManager.SafetyListener, QuestionnaireService.QuestionnaireListener {

    /**
     * The portal page, served from the app's assets by WebViewPortalFragment's asset loader.
     */
    private static final String PORTAL_URL = "https://appassets.androidplatform.net/assets/webview-portal/index.html";

    private BadgeDrawable badge;

    private final DrawerLayout.DrawerListener webViewEntryUpdater = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
            updateWebViewEntry();
        }
    };

    private boolean badgeEnabled = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (badge == null) {
            badge = new BadgeDrawable(context);
        }
    }

    /**
     * The toggle icon carrying the badge.
     */
    public BadgeDrawable showForcePasswordCreate() {
        return badge;
    }

    /**
     * While disabled, answer changes leave the badge as it is.
     */
    public void setBadgeEnabled(boolean enabled) {
        badgeEnabled = enabled;
        updateBadge();
    }

    /**
     * The web pages entry shows while the policy enables them and pages are stored, as the
     * settings' page row does. Updated as the drawer starts to open.
     */
    private void updateWebViewEntry() {
        if (getView() != null) {
            boolean enabled = getService(PolicyService.class).isPasswordExpirationEnabled() && getService(WebViewSettingService.class).isConfigured();
            getView().findViewById(R.id.drawerWebView).setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    private <T extends ServiceLocatorAware> T getService(Class<T> type) {
        return ((App) requireActivity().getApplication()).getComponent().getService(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        getSafetyConfirmationService().addListener(this);
        getQuestionnaireService().addListener(this);
        ((DrawerLayout) requireActivity().findViewById(R.id.drawerLayout)).addDrawerListener(webViewEntryUpdater);
        updateBadge();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        view.findViewById(R.id.drawerTalks).setOnClickListener(v -> open(TalkListFragment.newInstance()));
        view.findViewById(R.id.drawerSubjects).setOnClickListener(v -> open(SubjectListFragment.newInstance()));
        view.findViewById(R.id.drawerGroups).setOnClickListener(v -> open(GroupListFragment.newInstance()));
        view.findViewById(R.id.drawerSettings).setOnClickListener(v -> open(SettingFragment.newInstance()));
        view.findViewById(R.id.drawerWebView).setOnClickListener(v -> openWebView());
        return view;
    }

    private void open(Fragment screen) {
        ((DrawerLayout) requireActivity().findViewById(R.id.drawerLayout)).closeDrawers();
        ((MainActivity) requireActivity()).replaceFragment(screen);
    }

    /**
     * The web pages lock the drawer and go back with the home button, so they open over the
     * screen shown: the portal when the server sets the portal format, else the pages as tabs.
     */
    private void openWebView() {
        ((DrawerLayout) requireActivity().findViewById(R.id.drawerLayout)).closeDrawers();
        ((MainActivity) requireActivity()).showFragment(getService(WebViewSettingService.class).isSynchronized()
                ? WebViewPortalFragment.newInstance(PORTAL_URL) : WebViewPagerFragment.newInstance());
    }

    @Override
    public void onPause() {
        super.onPause();
        getSafetyConfirmationService().removeListener(this);
        getQuestionnaireService().removeListener(this);
        ((DrawerLayout) requireActivity().findViewById(R.id.drawerLayout)).removeDrawerListener(webViewEntryUpdater);
    }

    private SafetyConfirmationManager getSafetyConfirmationService() {
        return ((App) requireActivity().getApplication()).getComponent().getService(SafetyConfirmationManager.class);
    }

    private QuestionnaireService getQuestionnaireService() {
        return ((App) requireActivity().getApplication()).getComponent().getService(QuestionnaireService.class);
    }

    /**
     * Same rule as the settings rows: an unanswered safety confirmation or questionnaire shows it.
     */
    private void updateBadge() {
        if (!badgeEnabled || !isAdded()) {
            return;
        }
        badge.setBadgeVisible(!getSafetyConfirmationService().isAllAnswered()
                || !getQuestionnaireService().isAllAnswered());
    }

    @Override
    public void onStatusChanged(boolean requested, boolean confirmed) {
        updateBadge();
    }

    @Override
    public void onConfirmedChanged(boolean confirmed) {
        updateBadge();
    }

    @Override
    public void onReset() {
        updateBadge();
    }

    @Override
    public void onAllAnsweredChanged2(boolean allAnswered) {
        updateBadge();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        updateBadge();
    }

    @Override
    public void onAllAnsweredChanged(boolean allAnswered) {
        updateBadge();
    }
}
