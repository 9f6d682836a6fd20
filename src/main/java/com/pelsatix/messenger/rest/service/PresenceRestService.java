/*
 * Subscribes to the presence of several users in one bulk request and returns the PublishPresences
 * the server sends back. The request uses token headers, and the path is
 * presenceSubscriptions/me/subscribe/bulk under V1.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Request.SubscribePresences;
import com.pelsatix.messenger.rest.json.Response.PublishPresences;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

import java.util.List;

public class PresenceRestService extends BaseRestService {

    /**
     * The list becomes subscriptionJids in a SubscribePresences body and goes out through send,
     * which is the client's put, not submit. Only a null check happens here, so an empty list
     * still sends a request.
     */
    public PublishPresences subscribePresences(List<String> subscribeUsers) {
        ArgumentValidator.checkNotNull(subscribeUsers, "subscribeUsers");

        SubscribePresences presences = new SubscribePresences();
        presences.setSubscriptionJids(subscribeUsers);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<SubscribePresences> entity = new HttpEntity<>(presences, headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.V1, "presenceSubscriptions/me/subscribe/bulk");

        return send(builder.build().encode().toUri(), entity, PublishPresences.class);
    }
}
