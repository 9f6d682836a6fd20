/*
 * Shows one questionnaire in a WebView, using a page bundled in the app's assets. The page is
 * given the questionnaire id, a token, the login id, the client name, the server host and the
 * language as query parameters. The page sends commands back through JavaScript alerts shaped as
 * "action::value", and the chrome client turns those into native dialogs. The back key and the
 * toolbar home button both ask for a discard before popping this fragment. Every dialog is kept in
 * the inherited progressDialog field, so onPause can dismiss whichever one is open.
 */
package com.pelsatix.messenger.view.questionnaire;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.service.QuestionnaireService;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;

import java.util.Locale;

public final class QuestionnaireFragment extends BaseFragment {

    private static final String QUESTIONNAIRE_URL       = "file:///android_asset/questionnaire-client/index.html";
    private static final String PARAM_QUESTIONNAIRE_ID  = "questionnaireId";
    private static final String PARAM_TOKEN             = "token";
    private static final String PARAM_USER_JID          = "userJid";
    private static final String PARAM_CLIENT            = "client";
    private static final String PARAM_SERVER            = "server";
    private static final String PARAM_LANG              = "lang";
    private static final String SEPARATOR               = "::";

    // commands sent from the page through js alerts
    private static final String ACTION_CLOSE_WINDOW = "@closeWindow";
    private static final String ACTION_ALERT        = "@alert";
    private static final String ACTION_LINK         = "@link";

    // for web url
    private static final String CLIENT_ANDROID  = "android";

    // for language
    private static final String LANG_EN         = "en";
    private static final String LANG_JA         = "ja";

    private AppPreferences session;

    /**
     * The id goes into the arguments Bundle, which Android keeps when it recreates the fragment;
     * onCreateView reads it back under the same key.
     */
    public static QuestionnaireFragment newInstance(String questionnaireId) {
        Bundle args = new Bundle();
        args.putString(PARAM_QUESTIONNAIRE_ID, questionnaireId);

        QuestionnaireFragment questionnaireFragment = new QuestionnaireFragment();
        questionnaireFragment.setArguments(args);
        return questionnaireFragment;
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_questionnaire;
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_questionnaire, container, false);
        // The root view has to be focusable and focused to receive key events, or the back-key
        // listener below would never fire.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press opens one dialog. Returning true
                // consumes the key, which leaves the dialog to decide whether the fragment closes.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // show a discard dialog
                    showMessageDialog(getString(R.string.questionnaire_dialog_discard), true);
                    return true;
                }
                return false;
            }
        });
        String questionnaireId = getArguments().getString(PARAM_QUESTIONNAIRE_ID);
        // session is read here and used for the server parameter further down.
        session = getMainActivity().getAppPreferences();
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setDefaultFontSize(12);
        // JavaScript is required because the page reports every command through alert().
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // A message with no "::" at all yields a one-element array, so element 1 is only
                // present when the page follows the action::value form.
                String action = message.split(SEPARATOR)[0];
                String value = message.split(SEPARATOR)[1];

                // An unknown action shows nothing, but the alert is still confirmed below.
                switch (action) {
                    case ACTION_CLOSE_WINDOW:  // close window
                        showMessageDialog(value, false);
                        break;
                    case ACTION_ALERT:  // alert
                        showAlertDialog(value);
                        break;
                    case ACTION_LINK:
                        showLinkDialog(value);
                        break;
                    default:
                        break;
                }
                // Confirming the result and returning true marks the alert as handled. The WebView
                // then shows no dialog of its own, and the page's alert() call returns.
                result.confirm();
                return true;
            }
        });

        // Create a url
        Uri.Builder builder = Uri.parse(QUESTIONNAIRE_URL).buildUpon();
        // The token value comes from the service's fetchQuestionnaireId(), reached through
        // showForcePasswordCreate().
        builder.appendQueryParameter(PARAM_TOKEN, showForcePasswordCreate().fetchQuestionnaireId());
        builder.appendQueryParameter(PARAM_QUESTIONNAIRE_ID, questionnaireId);
        builder.appendQueryParameter(PARAM_USER_JID, getLoginId());
        builder.appendQueryParameter(PARAM_CLIENT, CLIENT_ANDROID);
        builder.appendQueryParameter(PARAM_SERVER, session.getHttpHostUri());

        // Only a Japanese default locale sends "ja"; every other language sends "en", so a French
        // device gets lang=en.
        if (LANG_JA.equals(Locale.getDefault().getLanguage())) {
            builder.appendQueryParameter(PARAM_LANG, LANG_JA);
        } else {
            builder.appendQueryParameter(PARAM_LANG, LANG_EN);
        }

        String url = Uri.decode(builder.toString());
        webView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).setMenuEnabled(false);
    }

    public QuestionnaireService showForcePasswordCreate() {
        return getService(QuestionnaireService.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When ClickGuard refuses the click, the item falls through to the superclass handler.
        if (ClickGuard.allowClick()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // show a discard dialog
                    showMessageDialog(getString(R.string.questionnaire_dialog_discard), true);
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // This is set before super.onDestroy(), so the base class's teardown already sees
        // keepCache as true.
        keepCache = true;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        getMainActivity().hideProgress();
        // Pausing closes any dialog still showing, so none stays attached to the activity window.
        dismissDialog();
    }

    /**
     * Dismisses the current dialog and drops the reference, so a second pause does nothing.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Pressing OK pops this fragment off the back stack. With showCancel, a Cancel button whose
     * listener is null simply closes the dialog and leaves the user on the page.
     */
    private void showMessageDialog(String message, boolean showCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity(), R.style.ThemeDialogCustom)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        progressDialog.dismiss();
                    }
                });
        if (showCancel) {
            builder.setNegativeButton(R.string.button_cancel, null);
        }
        progressDialog = builder.create();
        // Tapping outside does not close the dialog, so the user must choose a button.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * This is for information only: OK closes the dialog and the questionnaire stays open.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder(getMainActivity(), R.style.ThemeDialogCustom)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null);
        progressDialog = builderAlert.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The message is the discard text, not the URL. OK leaves the questionnaire and then passes
     * the URL to IntentUtil.handleLink, while Cancel keeps the user on the page.
     */
    private void showLinkDialog(final String url) {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder(getMainActivity(), R.style.ThemeDialogCustom)
                .setMessage(R.string.questionnaire_dialog_discard)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        IntentUtil.handleLink(getMainActivity(), url);
                        progressDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
        progressDialog = builderAlert.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
