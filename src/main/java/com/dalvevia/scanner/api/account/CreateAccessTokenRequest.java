package com.dalvevia.scanner.api.account;

import com.dalvevia.scanner.api.AbstractRequestWithBody;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

public class CreateAccessTokenRequest extends AbstractRequestWithBody<Void> {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public CreateAccessTokenRequest(String name, Instant expiration) {
        super("api/account/tokens/create", null);
        parameters.put("name", name);
        parameters.put("date", DATE_FORMAT.format(Date.from(expiration)));
    }

}
