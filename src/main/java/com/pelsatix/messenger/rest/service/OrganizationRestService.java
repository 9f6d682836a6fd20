/*
 * Fetches the organization list from the TIGER organizations endpoint with token headers and maps
 * the JSON reply into JsonOrganization, which holds a version number and a list of
 * OrganizationData entries carrying id, name, sort key, parent id and a public flag.
 */
package com.pelsatix.messenger.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class OrganizationRestService extends BaseRestService {

    public JsonOrganization fetchOrganizations(int version) {

        HttpHeaders headers = createTokenHeaders();

        HttpEntity<Void> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.TIGER, "organizations");
        // Only a version of 0 or more adds a query parameter, e.g. 12 gives
        // organizations?version=12, while -1 requests organizations with no parameter.
        if (version >= 0) {
            builder.queryParam("version", String.valueOf(version));
        }

        return retrieve(builder.build().encode().toUri(), request, JsonOrganization.class);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonOrganization {
        /**
         * Public fields let Jackson bind same-named JSON keys directly, and the getters return the
         * same values; a missing version reads as 0 and a missing list stays null.
         */
        public int version;
        public List<OrganizationData> organizations;

        public List<OrganizationData> getOrganizations() {
            return organizations;
        }

        public int getVersion() {
            return version;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonOrganization.class.getSimpleName());
            builder.appendField("version", version);
            builder.appendList(organizations);
            return builder.build();

        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class OrganizationData {
        /**
         * Public fields bound from same-named JSON keys; unknown keys are ignored.
         */
        public String id;
        public String name;
        public int sortKey;
        /**
         * Null when the JSON omits it; sortKey and isPublic default to 0 and false in the same
         * case.
         */
        public String parentId;
        public boolean isPublic;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getParentId() {
            return parentId;
        }

        public int getSortKey() {
            return sortKey;
        }

        public boolean isPublic() {
            return isPublic;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(OrganizationData.class.getSimpleName());
            builder.appendField("id", id);
            builder.appendField("name", name);
            builder.appendField("sortKey", sortKey);
            builder.appendField("parentId", parentId);
            builder.appendField("isPublic", isPublic);
            return builder.build();
        }
    }
}
