package com.pelsatix.messenger.view.fragment.drawer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.service.QuestionnaireService;
import com.pelsatix.messenger.service.SafetyConfirmationManager;
import com.pelsatix.messenger.view.BadgeDrawable;

/**
 * Fragment of the navigation drawer. It owns the badge on the drawer toggle, which shows while a
 * safety confirmation or a questionnaire waits for an answer. A screen that shows those badges
 * itself turns the updates off while it is up.
 */
public class DrawerFragment extends Fragment implements SafetyConfirmationManager.SafetyListener, QuestionnaireService.QuestionnaireListener {

    private BadgeDrawable badge;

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

    @Override
    public void onResume() {
        super.onResume();
        getSafetyConfirmationService().addListener(this);
        getQuestionnaireService().addListener(this);
        updateBadge();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSafetyConfirmationService().removeListener(this);
        getQuestionnaireService().removeListener(this);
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
