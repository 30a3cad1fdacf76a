/*
 * Points the username lookup at the authenticate endpoint, with no parameters.
 */
package com.dalvevia.scanner.api.account;

import com.dalvevia.scanner.api.AbstractRequest;

public class UsernameRequest extends AbstractRequest {

    public UsernameRequest() {
        super("api/authenticate");
    }

}
