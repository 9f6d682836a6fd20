/*
 * Changes a user's password through the REST API and turns the server's rejection into specific
 * exceptions. changePassword fills a PasswordPostData body, nests the policy id and version built
 * by buildPolicyData, and submits it with token headers to users/{userId}/password. A 400 response
 * is parsed into keyed errors. A stale-policy key or a not-editable key ends the call with its own
 * exception, and any other keys are gathered into PasswordValidationError objects and thrown
 * together. Every other failure is rethrown unchanged.
 */
package com.pelsatix.messenger.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.ErrorKey;
import com.pelsatix.messenger.rest.PasswordValidationException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.resource.RestError;
import com.pelsatix.messenger.rest.support.RestErrorParser;
import com.pelsatix.messenger.service.PasswordNotPermittedException;
import com.pelsatix.messenger.service.PasswordPolicyNotLatestException;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PasswordRestService extends BaseRestService {

    /**
     * Only currentPassword and policyId are checked for null here. userId, newPassword and
     * terminalId pass through without a check, and userId is concatenated straight into the path.
     */
    public void changePassword(String userId, String currentPassword, String newPassword, String terminalId, String policyId, int policyVersion) {
        ArgumentValidator.checkNotNull("currentPassword", currentPassword);
        ArgumentValidator.checkNotNull("id", policyId);

        HttpHeaders headers = createTokenHeaders();

        PasswordPostData data = new PasswordPostData();
        data.currentPassword = currentPassword;
        data.newPassword = newPassword;
        data.terminalId = terminalId;
        data.policy = buildPolicyData(policyId, policyVersion);

        HttpEntity<PasswordPostData> entity = new HttpEntity<>(data, headers);

        UriComponentsBuilder uriBuilder = buildRestUri(APIVersion.CARACAL, "users/" + userId + "/password");
        try {
            submit(uriBuilder.build().encode().toUri(), entity, null);
        } catch (RestErrorException e) {
            HttpStatus httpStatus = e.getHttpStatus();
            // Only a 400 is inspected. Any other status, and any 400 whose body does not parse
            // into an error list, rethrows the original RestErrorException.
            if (HttpStatus.BAD_REQUEST.equals(httpStatus)) {
                // Parse the error response.
                RestError restError = RestErrorParser.parse(e.getErrorResponseString());
                if (restError == null || restError.getErrors() == null) {
                    throw e;
                }
                List<RestError.JsonError> errors = restError.getErrors();
                // If the passwrod policy was not latest, throw PasswordPolicyNotLatestException.
                List<PasswordValidationError> errorList = new ArrayList<>();
                // Keys are checked in the order the server sent them, and the first policy or
                // permission key wins, dropping errors already collected. For errors [A,
                // PASSWORD_OLD_POLICY], A is added and then PasswordPolicyNotLatestException is
                // thrown. An empty error list reaches the final throw with no errors in it.
                for (RestError.JsonError error : errors) {
                    if (ErrorKey.PASSWORD_OLD_POLICY.getValue().equals(error.getKey())) {
                        throw new PasswordPolicyNotLatestException("Password policy version was not latest");
                    }
                    if (ErrorKey.PASSWORD_NOT_EDITABLE.getValue().equals(error.getKey())) {
                        throw new PasswordNotPermittedException("Changing password was not permitted");
                    }
                    errorList.add(new PasswordValidationError(error.getKey(), error.getArgs()));
                }
                // Password validation failed.
                throw new PasswordValidationException(errorList);
            }
            throw e;
        }
    }

    /**
     * Packs the policy id and version into the nested object serialized as the body's policy
     * field.
     */
    private PolicyData buildPolicyData(String policyId, int policyVersion) {
        PolicyData policy = new PolicyData();
        policy.id = policyId;
        policy.version = policyVersion;
        return policy;
    }

    /**
     * Holds one rejected rule from a 400 response: the server's error key and its arguments, as
     * they came from RestError.JsonError.
     */
    public static final class PasswordValidationError {

        private List<String> args;

        private String key;

        public PasswordValidationError(String key, List<String> args) {
            this.key = key;
            this.args = args;
        }

        public List<String> getArgs() {
            return args;
        }

        public String getKey() {
            return key;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class PolicyData {

        public String id;

        public int version;
    }

    //
    // Entities
    //

    public static final class PasswordPostData {

        /**
         * Public fields are serialized under their own names, so renaming one changes the JSON key
         * sent.
         */
        public String currentPassword;
        public String newPassword;
        public String terminalId;
        public PolicyData policy;
    }
}
