/*
 * Reads stamp data under the JAGUARUNDI REST version: the stamp sets, the stamp results for the
 * given ids, and a single stamp file as raw bytes. Every call sends only token headers and no
 * body, and the class keeps no per-call state, so the calls are independent.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.StampResults;
import com.pelsatix.messenger.rest.json.Response.StampSets;
import com.pelsatix.messenger.util.TaggedLogger;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

import java.util.Date;

public class StampRestService extends BaseRestService {

    private static final TaggedLogger LOG = TaggedLogger.forClass(StampRestService.class);

    public StampSets fetchStampSets(Date lastUpdateTimestamp) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);
        UriComponentsBuilder builder = buildRestUri(APIVersion.JAGUARUNDI, "stampset");
        if (lastUpdateTimestamp != null) {
            // The timestamp is sent as epoch milliseconds from Date.getTime(); a Date one second
            // after the epoch gives 1000, and a null date omits the parameter.
            builder.queryParam("lastUpdateTimestamp", lastUpdateTimestamp.getTime());
        }

        return retrieve(builder.build().encode().toUri(), request, StampSets.class);
    }

    public StampResults resolveUri(String ids) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.JAGUARUNDI, "stamps/" + ids);
        return retrieve(builder.build().encode().toUri(), request, StampResults.class);
    }

    /**
     * Fetches a Stamp file as a byte array.
     *
     * @return the Stamp file byte array.
     */
    public byte[] resolvePrivateUri(String stampId) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> request = new HttpEntity<>(headers);

        // fetch is asked for byte[] rather than a JSON type, so the stamp file comes back as its
        // raw bytes.
        return fetch(
                buildRestUri(APIVersion.JAGUARUNDI, "stamp/" + stampId).build().encode().toUri(), request, byte[].class);
    }
}
