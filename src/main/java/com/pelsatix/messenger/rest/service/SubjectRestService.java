/*
 * Covers subject queries and one bulk update: recent subjects, the recent broadcasts of one
 * subject, the users of one subject, and sending a list of subject ids. Every read goes through
 * retrieve under the /rest/ root with token headers. The update goes to the private API root
 * through send, so only that request gets the port rewrite.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.json.Request.SubjectIds;
import com.pelsatix.messenger.rest.json.Response.Broadcasts;
import com.pelsatix.messenger.rest.json.Response.SubjectUsers;
import com.pelsatix.messenger.rest.json.Response.Subjects;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

import java.util.List;

public class SubjectRestService extends BaseRestService {

    /**
     * before is added as a query parameter only when it is non-empty. For example, ("s1", null)
     * requests subjects/s1/broadcasts/recently with no before. Building the URI ahead of the
     * headers has no effect, since neither step depends on the other.
     */
    public Broadcasts getBroadcasts(String subjectId, String before) {
        ArgumentValidator.checkNotNull(subjectId, "subjectId");

        UriComponentsBuilder builder = buildRestUri(APIVersion.BENGAL, "subjects/" + subjectId + "/broadcasts/recently");
        if (!StringUtils.isEmpty(before)) {
            builder.queryParam("before", before);
        }

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        return retrieve(builder.build().encode().toUri(), entity, Broadcasts.class);
    }

    /**
     * Reads subjects/recently under BENGAL, where before follows the same non-empty rule as in
     * getBroadcasts.
     */
    public Subjects resolveUri(String before) {
        UriComponentsBuilder builder = buildRestUri(APIVersion.BENGAL, "subjects/recently");
        if (StringUtils.isNotEmpty(before)) {
            builder.queryParam("before", before);
        }

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        return retrieve(builder.build().encode().toUri(), entity,Subjects.class);
    }

    /**
     * Reads subjects/<id> under CHEETAH as SubjectUsers. Here the id is required, unlike the
     * optional before value in the two reads above.
     */
    public SubjectUsers resolvePrivateUri(String id) {
        ArgumentValidator.checkNotNull(id, "subjectId");

        UriComponentsBuilder builder = buildRestUri(APIVersion.CHEETAH, "subjects/" + id);

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<String> entity = new HttpEntity<>(headers);

        return retrieve(builder.build().encode().toUri(), entity, SubjectUsers.class);
    }

    /**
     * Wraps the ids in a SubjectIds body and sends it to the private "subjects" path. The response
     * is not read.
     */
    public void updateSubjects(List<String> subjectIds) {
        ArgumentValidator.checkNotNull(subjectIds, "subjectIds");

        SubjectIds ids = new SubjectIds();
        ids.setSubjectIds(subjectIds);
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "subjects");

        HttpHeaders headers = createTokenHeaders();
        HttpEntity<SubjectIds> entity = new HttpEntity<>(ids, headers);

        send(builder.build().encode().toUri(), entity, null);
    }
}
