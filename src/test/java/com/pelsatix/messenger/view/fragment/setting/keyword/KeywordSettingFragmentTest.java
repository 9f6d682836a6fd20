/*
 * Drives the keyword settings end to end: a chat keyword is typed on the edit screen, chat
 * highlighting is switched on, and a message from Bob Brown that contains the keyword must carry
 * exactly one background-colour span. Each step waits on a UI or client condition before the next
 * action.
 */
package com.pelsatix.messenger.view.fragment.setting.keyword;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.talklist.TalkListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeywordSettingFragmentTest {

    @Test
    public void addedChatKeywordIsHighlightedOnceSwitchedOn() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        StubServer.openSetting(activity, R.string.title_keyword);
        // Waiting for the click listener as well as the fragment keeps the row from being tapped
        // before it is wired up.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof KeywordSettingFragment
                && activity.findViewById(R.id.wholeEditChatKeyword).hasOnClickListeners());

        StubServer.tap(activity, R.id.wholeEditChatKeyword);
        StubServer.waitFor(() -> StubServer.current(activity) instanceof KeywordEditFragment);
        EditText input = activity.findViewById(R.id.keywordValue);
        input.setText("morning");
        // A back key-up on the input field returns to the keyword settings. The highlight switch
        // being enabled there is taken as the keyword having been kept.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StubServer.waitFor(() -> StubServer.current(activity) instanceof KeywordSettingFragment
                && activity.findViewById(R.id.chatHighlightSwitch).isEnabled());

        StubServer.tap(activity, R.id.wholeChatHighlightKeyword);
        StubServer.waitFor(() -> activity.getApiClient().getHighlightPattern() != null);
        activity.openMain();
        StubServer.waitFor(() -> StubServer.current(activity) instanceof TalkListFragment);
        StubServer.openTalk(activity, "Bob Brown");
        StubServer.waitFor(() -> StubServer.messageText(activity, "Good morning, Alice!") != null);
        Spanned text = (Spanned) StubServer.messageText(activity, "Good morning, Alice!").getText();
        // One span, because "morning" occurs once in the message text.
        assertEquals(1, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
    }
}
