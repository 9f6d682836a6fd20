/*
 * Keeps one draft text per conversation id in the talk input store: saving replaces any earlier
 * draft, and loading returns the text once and then removes the stored entry.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.GroupSetting;
import com.pelsatix.messenger.repository.TalkInputStore;
import com.pelsatix.messenger.util.StringUtils;

public class DraftService extends ServiceBase {

    private TalkInputStore getDraftStore() {
        return getManager(TalkInputStore.class);
    }

    public void saveDraft(String jid, String description) {
        // Deleting first means a null or empty description clears the draft instead of leaving the
        // old one in place.
        getDraftStore().deleteInputByJid(jid);
        if (StringUtils.isNotEmpty(description)) {
           getDraftStore().saveInput(jid, description);
        }
    }

    public String loadDraft(String jid) {
        GroupSetting input = getDraftStore().findInput(jid);

        String descriptionText = input != null && StringUtils.isNotEmpty(input.getDescription())
                ? input.getDescription() : "";

        getDraftStore().deleteInput(input);

        return descriptionText;
    }
}
