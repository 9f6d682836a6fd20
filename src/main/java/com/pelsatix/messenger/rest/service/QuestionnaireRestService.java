/*
 * Fetches a JID's questionnaire list from the private API and exposes the client's second access
 * token.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.json.Response.Questionnaires;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class QuestionnaireRestService extends BaseRestService {

    public Questionnaires resolvePrivateUri(String jid) {

        HttpHeaders headers = createTokenHeaders();

        HttpEntity<?> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1,
                "questionnaire/questionnaireList/" + jid);

        try {
            return retrieve(builder.build().encode().toUri(), request, Questionnaires.class);
        } catch (NotFoundRestException e) {
            return new Questionnaires();
        }
    }

    public String getToken() {
        return getClient().getAccessToken2();
    }

}
