/*
 * Sends user-password and smart-device authentication requests to the OCELOT authentications
 * endpoints and turns selected error responses into specific exceptions. Each method builds its
 * URI with buildRestUri, headers from createHeaders and a small public-field body object, then
 * calls submit with a null result type. A RestErrorException from submit is inspected by HTTP
 * status and, for the device call, by error keys parsed from the body; anything not matched is
 * rethrown as is.
 */
package com.pelsatix.messenger.rest.service;

import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.ErrorKey;
import com.pelsatix.messenger.rest.PasswordMismatchException;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.SmartDeviceLockedException;
import com.pelsatix.messenger.rest.SmartDeviceUnAuthorizedException;
import com.pelsatix.messenger.rest.resource.RestError;
import com.pelsatix.messenger.rest.support.RestErrorParser;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;

public class AuthenticationsRestService extends BaseRestService {

    public void authenticateUser(String userId, String password) {

        UriComponentsBuilder builder = buildRestUri(APIVersion.OCELOT, "authentications/user");

        // Uses createHeaders rather than the token header variants used by the other services in
        // this document.
        HttpHeaders headers = createHeaders();

        UserAuthPostData postData = new UserAuthPostData();
        postData.userId = userId;
        postData.password = password;

        HttpEntity<UserAuthPostData> request = new HttpEntity<>(postData, headers);
        try {
            submit(builder.build().encode().toUri(), request, null);
        } catch (RestErrorException e) {
            HttpStatus status = e.getHttpStatus();

            // Any 401 is reported as PasswordMismatchException; other statuses, such as 500, keep
            // the original exception.
            if (HttpStatus.UNAUTHORIZED == status) {
                throw new PasswordMismatchException();
            } else {
                throw e;
            }
        }
    }

    public void authenticateSmartDevice(String userId, String deviceId) {

        UriComponentsBuilder builder = buildRestUri(APIVersion.OCELOT, "authentications/smart-device");

        HttpHeaders headers = createHeaders();

        SmartDevicePostData postData = new SmartDevicePostData();
        postData.userId = userId;
        postData.deviceId = deviceId;

        HttpEntity<SmartDevicePostData> request = new HttpEntity<>(postData, headers);
        try {
            submit(builder.build().encode().toUri(), request, null);
        } catch (RestErrorException e) {

            HttpStatus status = e.getHttpStatus();

            if (HttpStatus.UNAUTHORIZED == status) {

                //
                // Translate error messages
                //

                String errorResponseString = e.getErrorResponseString();

                // parse may return null, so the check below guards both the result and its error
                // list.
                RestError restError = RestErrorParser.parse(errorResponseString);

                if (restError != null && restError.getErrors() != null) {
                    // The first error whose key matches either constant decides the exception,
                    // e.g. errors [other, locked, unauthorized] give SmartDeviceLockedException;
                    // keys matching neither are skipped.
                    for (RestError.JsonError error : restError.getErrors()) {
                        String key = error.getKey();

                        if (ErrorKey.SMART_DEVICE_UNAUTHORIZED.getValue().equals(key)) {
                            List<String> args = error.getArgs();
                            throw new SmartDeviceUnAuthorizedException(args);
                        } else if (ErrorKey.SMART_DEVICE_LOCKED.getValue().equals(key)) {
                            throw new SmartDeviceLockedException();
                        }
                    }
                }
            }
            // Reached for non-401 statuses and for 401 bodies with no recognised key, so the
            // caller still gets the raw error.
            throw e;
        }
    }

    //
    // Json
    //

    public static final class UserAuthPostData {
        public String userId;

        public String password;
    }

    public static final class SmartDevicePostData {
        public String userId;

        public String deviceId;
    }
}
