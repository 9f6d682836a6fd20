/*
 * Sends one Postback as the JSON body through submit, which is the client's post, to the private
 * API path "postback" with token headers. responseType is null and the result is discarded, so the
 * caller gets nothing back.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

import java.net.URI;

public class PostbackRestService extends BaseRestService {

    public PostbackRestService() {
    }

    public void sendPostback(Postback postback) {
        ArgumentValidator.checkNotNull(postback, "postback");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<Postback> entity = new HttpEntity<>(postback, headers);
        URI uri = buildPrivateApiUri(APIVersion.V1, "postback").build().encode().toUri();
        submit(uri, entity, null);
    }

}
