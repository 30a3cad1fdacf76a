/*
 * Describes the token-creation POST; its body is null, so name and expiry travel as query
 * parameters.
 */
package com.dalvevia.scanner.api.account;

import com.dalvevia.scanner.api.AbstractRequestWithBody;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class CreateAccessTokenRequest extends AbstractRequestWithBody<Void> {

    /**
     * Formats the expiration as a calendar day in the JVM's default zone, so that day can differ
     * from the instant's day in UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    public CreateAccessTokenRequest(String name, Instant expiration) {
        super("api/account/tokens/create", null);
        parameters.put("name", name);
        parameters.put("date", DATE_FORMAT.format(expiration));
    }

}
