/*
 * Checks that Alice, once signed in, sees "Office move survey" as the questionnaire title in the
 * list.
 */
package com.pelsatix.messenger.view.questionnaire;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireListFragmentTest {

    @Test
    public void targetSeesTheOpenQuestionnaire() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        activity.showFragment(QuestionnaireListFragment.getSession());
        // findViewById returns the first match in the view tree, so the title read is the first
        // row's title, once that view exists.
        StubServer.waitFor(() -> activity.findViewById(R.id.rowQuestionnaireTitle) != null);
        assertEquals("Office move survey", ((TextView) activity.findViewById(R.id.rowQuestionnaireTitle)).getText().toString());
    }
}
