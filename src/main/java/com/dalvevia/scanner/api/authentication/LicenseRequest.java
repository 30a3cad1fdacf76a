/*
 * Parameterless request for api/account/token, sent as a GET by AuthenticationService.license.
 */
package com.dalvevia.scanner.api.authentication;

import com.dalvevia.scanner.api.AbstractRequest;

public class LicenseRequest extends AbstractRequest {
    public LicenseRequest() {
        super("api/account/token");
    }
}
