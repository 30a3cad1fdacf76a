/*
 * Carries Credentials as the body of a request aimed at the api/authenticate path.
 */
package com.dalvevia.scanner.api.authentication;

import com.dalvevia.scanner.api.AbstractRequestWithBody;

public class AuthenticationRequest extends AbstractRequestWithBody<Credentials> {   
    public AuthenticationRequest(Credentials auth) {
        super("api/authenticate", auth);
    }
}
