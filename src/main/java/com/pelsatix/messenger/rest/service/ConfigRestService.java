/*
 * Reads the Android global configuration. It sends token JSON headers with no body to
 * configs/android under the BENGAL version of the /rest/ root, through retrieve, and maps the
 * reply to GlobalConfig.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.GlobalConfig;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class ConfigRestService extends BaseRestService {
    public GlobalConfig getGlobalConfig() {
        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.BENGAL, "configs/android");
        return retrieve(builder.build().encode().toUri(), entity, GlobalConfig.class);
    }
}
