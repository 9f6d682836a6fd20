/*
 * Reads the LomSetting for one jid from the private API root. The request therefore passes through
 * the base class's 8443-to-9080 port rewrite.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Response.LomSetting;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class LomSettingRestService extends BaseRestService {

    public LomSetting resolvePrivateUri(String jid) {
        ArgumentValidator.checkNotNull("jid", jid);


        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);


        // The jid is concatenated into the path before encoding, so a jid "a" yields
        // .../api/private/<v>/lomSetting/a.
        String token = "lomSetting/" + jid;
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, token);
        return retrieve(builder.build().encode().toUri(), entity, LomSetting.class);
    }
}
