/*
 * Uses DraftService from the application's component under Robolectric as a store with one draft
 * per talk address. Saving under one address leaves the other addresses alone, and saving an empty
 * text clears that talk's draft.
 */
package com.pelsatix.messenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsatix.messenger.App;
import com.pelsatix.messenger.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftServiceTest {

    @Test
    public void aDraftIsKeptPerTalkAndAnEmptyOneClearsIt() {
        DraftService drafts = ((App) RuntimeEnvironment.getApplication()).getComponent().getService(DraftService.class);

        drafts.saveDraft("bob@localhost", "Half-written");
        drafts.saveDraft("carol@localhost", "Other");
        // A second address was saved in between, so this read shows drafts are not shared between
        // talks.
        assertEquals("Half-written", drafts.loadDraft("bob@localhost"));

        // The empty string is the clearing case, so the check goes through StringUtils.isEmpty
        // rather than comparing against one fixed value.
        drafts.saveDraft("bob@localhost", "");
        assertTrue(StringUtils.isEmpty(drafts.loadDraft("bob@localhost")));
        // The other talk's draft must survive the first talk's clear.
        assertEquals("Other", drafts.loadDraft("carol@localhost"));
    }
}
