/*
 * Alice opens the safety confirmation list, sees "Earthquake drill", opens it, picks answers and
 * submits them. She must then get the send-answer toast, be returned to the list, and see an
 * answered sign on the row after the list reloads.
 */
package com.pelsatix.messenger.view.safety;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.StubServer;
import com.pelsatix.messenger.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SafetyConfirmationListFragmentTest {

    @Test
    public void targetAnswersTheConfirmation() throws Exception {
        MainActivity activity = StubServer.signIn("alice", "alice-pass1");
        activity.showFragment(SafetyConfirmationListFragment.getSession());
        StubServer.waitFor(() -> activity.findViewById(R.id.rowSafetyTitle) != null);
        assertEquals("Earthquake drill", ((TextView) activity.findViewById(R.id.rowSafetyTitle)).getText().toString());

        StubServer.tap(activity, R.id.whole);
        // The answer views are found by the plain ids 1 and 3 rather than resource ids, and the
        // wait is on id 3 before both are clicked.
        StubServer.waitFor(() -> activity.findViewById(3) != null);
        activity.findViewById(1).performClick();
        activity.findViewById(3).performClick();
        StubServer.tap(activity, R.id.buttonSubmit);
        // The toast is checked only after submitting has returned to the list fragment.
        StubServer.waitFor(() -> StubServer.current(activity) instanceof SafetyConfirmationListFragment);
        assertEquals(activity.getString(R.string.safetyConfirmation_send_answer), ShadowToast.getTextOfLatestToast());
        // The list loads again on return and shows the answer.
        String answered = activity.getString(R.string.safetyConfirmation_answered);
        StubServer.waitFor(() -> activity.findViewById(R.id.answeredSign) != null
                && answered.contentEquals(((TextView) activity.findViewById(R.id.answeredSign)).getText()));
        assertEquals(answered, ((TextView) activity.findViewById(R.id.answeredSign)).getText().toString());
    }
}
