/*
 * Checks that BaseRestService builds a private API address from the client's https base URI that
 * keeps the scheme and host.
 */
package com.pelsatix.messenger.rest.service;

import static org.junit.Assert.assertEquals;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.RestClient;

import org.junit.Test;

import java.net.URI;

public class BaseRestServiceTest {

    @Test
    public void aPrivateCallFromTheSecurePortKeepsItsScheme() {
        RestClient client = new RestClient();
        client.setBaseUri(URI.create("https://chat.pelsatix.example:8443/"));
        BaseRestService service = new BaseRestService();
        service.setRestClient(client);
        // The expected address replaces the base port 8443 with 9080, then adds the private API
        // path, version 1.0 and the given name.
        assertEquals("https://chat.pelsatix.example:9080/api/private/1.0/note",
                service.buildPrivateApiUri(APIVersion.V1, "note").build().toUriString());
    }
}
