/*
 * Reads the current policies from policies/currently under LYNX with token headers, adding
 * optional query parameters to narrow the request.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.Policies;
import com.pelsatix.messenger.util.StringUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class PolicyRestService extends BaseRestService {

    public PolicyRestService() {
    }

    /**
     * id is sent only when it is non-empty, and version only when it is zero or above. For
     * example, (null, 0) sends just version=0, while ("p", -1) sends just id=p; a negative version
     * leaves that parameter out.
     */
    public Policies getPolicies(String id, int version) {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<?> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.LYNX, "policies/currently");
        if (StringUtils.isNotEmpty(id)) {
            builder.queryParam("id", id);
        }

        if (version >= 0) {
            builder.queryParam("version", String.valueOf(version));
        }

        return retrieve(builder.build().encode().toUri(), entity, Policies.class);
    }

}
