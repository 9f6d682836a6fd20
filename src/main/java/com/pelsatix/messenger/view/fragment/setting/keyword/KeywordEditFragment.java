/*
 * Lets the user edit the keyword setting for either chats or rooms, chosen by the TalkType passed
 * to newInstance. onCreateView maps that type to three setting keys. onViewCreated and refresh
 * load the stored keyword into the input and remember it as originalKeyword. The back key on the
 * input or the root view, or the home button, calls confirmEdit, which either closes the screen
 * unchanged or hands the text to saveKeyword. saveKeyword writes and syncs on the async queue and
 * pops the fragment on completion, while onResume and onPause register and unregister the fragment
 * as a Refreshable so outside changes reload the input.
 */
package com.pelsatix.messenger.view.fragment.setting.keyword;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelsatix.messenger.ApiClient;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Refreshable;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

public class KeywordEditFragment extends BaseFragment implements Refreshable {

    /**
     * Bundle key under which newInstance stores the TalkType and onCreateView reads it back.
     */
    private static final String ARG_TALK_TYPE = "keyword_talk_type";

    private TalkType talkType;

    private EditText keywordInput;

    /**
     * Keyword as last loaded from settings; confirmEdit compares the input against it to decide
     * whether anything must be saved.
     */
    private String originalKeyword;

    /**
     * Setting keys chosen in onCreateView from the TalkType: room keys for MUC, chat keys for SUC.
     */
    private String keywordKey;
    private String highlightKey;
    private String notificationKey;

    /**
     * Returns the stored keyword for keywordKey, or an empty string when the setting is null, so
     * callers can call length() on the result without a null check.
     */
    private String showForcePasswordCreate() {
        return java.util.Objects.toString(getSettingService().getSetting(keywordKey), StringUtils.EMPTY);
    }

    private void confirmEdit() {
        final String keyword = keywordInput.getText().toString();

        // The comparison ignores case, so changing "Foo" to "foo" saves nothing and only closes
        // the screen.
        if (!originalKeyword.equalsIgnoreCase(keywordInput.getText().toString())) {
            saveKeyword(keyword);

        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void saveKeyword(final String keyword) {
        showLoadingDialog();
        // Saving and syncing run off the UI thread; the listeners registered below react once the
        // runnable finishes.
        getAsyncQueue().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getSettingService().saveSetting(keywordKey, keyword);
                getSyncService().syncTalks(getContext());

                // Without keywords, highlighting and notifications are turned off
                if (StringUtils.isEmpty(keyword)) {
                    getSettingService().saveSetting(highlightKey, "false");
                    getSettingService().saveSetting(notificationKey, "false");
                }
            }
        })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        hideMainMenu();
                        // After a successful save the same key and text are also stored through
                        // saveSettingValue.
                        getSettingService().saveSettingValue(keywordKey, keyword);
                    }
                })
                .addFailureListener(new FragmentErrorHandler(KeywordEditFragment.this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable error) {
                        // Failure only shows a toast; nothing here reverts settings the runnable
                        // already wrote.
                        ToastUtils.show(getContext(), R.string.toast_error_filter_change);
                    }
                })
                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        // Hides the menu and pops this fragment off the back stack, returning to
                        // the previous screen.
                        hideMainMenu();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance across configuration changes, so talkType and the three keys survive
        // recreation of the view.
        setRetainInstance(true);

        Bundle bundle = getArguments();

        View view = inflater.inflate(R.layout.fragment_keyword_edit, container, false);

        // Precondition: the fragment was built by newInstance; without arguments bundle is null
        // and this call throws, and switching on a null talkType throws NullPointerException.
        talkType = (TalkType) bundle.getSerializable(ARG_TALK_TYPE);

        switch(talkType) {
            case MUC:
                keywordKey = KeywordSettingType.ROOM_KEYWORDS.getKey();
                highlightKey = KeywordSettingType.ROOM_HIGHLIGHT_ENABLED.getKey();
                notificationKey = KeywordSettingType.ROOM_KEYWORD_NOTIFICATION_ENABLED.getKey();
                break;

            case SUC:
                keywordKey = KeywordSettingType.CHAT_KEYWORDS.getKey();
                highlightKey = KeywordSettingType.CHAT_HIGHLIGHT_ENABLED.getKey();
                notificationKey = KeywordSettingType.CHAT_KEYWORD_NOTIFICATION_ENABLED.getKey();
                break;

            // Only MUC and SUC have keyword settings; any other TalkType is rejected here.
            default:
                throw new IllegalArgumentException();
        }

        keywordInput = (EditText) view.findViewById(R.id.keywordValue);
        // The back key confirms the edit
        keywordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on ACTION_UP only, so one press confirms once; returning true consumes the
                // event so no other handler acts on it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    confirmEdit();
                    return true;
                }

                return false;
            }
        });

        keywordInput.requestFocus();

        // Same back handling on the root view for when the input has lost focus;
        // setFocusableInTouchMode below lets the root view take focus and receive key events.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    confirmEdit();
                    return true;
                }

                return false;
            }
        });

        view.setFocusableInTouchMode(true);

        return view;
    }

    @Override
    public void onPause() {
        ((ApiClient) getAppContainer()).removeRefreshable((Refreshable) this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ApiClient) getAppContainer()).removeRefreshable((Refreshable) this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ClickGuard decides whether the tap counts; a blocked tap falls through to the
        // superclass.
        if (ClickGuard.allowClick()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    confirmEdit();
                    return true;

                default:
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ApiClient) getAppContainer()).addRefreshable((Refreshable) this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads the stored keyword and places the cursor after its last character; setSelection is
        // skipped for an empty keyword.
        originalKeyword= showForcePasswordCreate();
        keywordInput.setText(originalKeyword);
        if (originalKeyword.length() > 0) {
            keywordInput.setSelection(originalKeyword.length());
        }

        // The input already requested focus in onCreateView, so the keyboard opens on it.
        KeyboardUtils.showKeyboard(getMainActivity());
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.description_edit_chat_filtering;
    }

    @Override
    protected void afterAuthRetry() {
    }

    @Override
    public void refresh() {
        // post runs the reload on the input's UI thread queue; it replaces any unsaved text with
        // the stored value and resets originalKeyword.
        keywordInput.post(new Runnable() {
            @Override
            public void run() {
                originalKeyword = showForcePasswordCreate();
                keywordInput.setText(originalKeyword);
                if (originalKeyword.length() > 0) {
                    keywordInput.setSelection(originalKeyword.length());
                }
            }
        });
    }

    /**
     * Stores the talk type in the arguments bundle, which the framework keeps when it recreates
     * the fragment and which onCreateView requires.
     */
    public static KeywordEditFragment newInstance(TalkType talkType) {
        KeywordEditFragment f = new KeywordEditFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_TALK_TYPE, talkType);
        f.setArguments(bundle);

        return f;
    }
}
