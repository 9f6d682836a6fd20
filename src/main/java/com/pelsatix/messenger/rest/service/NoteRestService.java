/*
 * Sends one Note as the JSON body of a send call, which is the client's put, to the private API
 * path "note" with token headers. responseType is null and the result is not kept, so nothing from
 * the reply is returned.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Request.Note;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

import java.net.URI;

public class NoteRestService extends BaseRestService {

    public NoteRestService() {
    }

    public void sendNote(Note note) {
        ArgumentValidator.checkNotNull(note, "note");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<Note> entity = new HttpEntity<>(note, headers);
        URI uri = buildPrivateApiUri(APIVersion.V1, "note").build().encode().toUri();
        send(uri, entity, null);
    }
}
