/*
 * Passes a Note straight to the note REST service, with no local storage or validation.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.rest.json.Request.Note;
import com.pelsatix.messenger.rest.service.NoteRestService;

public class NoteService extends ServiceBase {

    private NoteRestService getNoteRestService() {
        return getRestService(NoteRestService.class);
    }

    public void sendNote(Note note) {
        getNoteRestService().sendNote(note);
    }
}
