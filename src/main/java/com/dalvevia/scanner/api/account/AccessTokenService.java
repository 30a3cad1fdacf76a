/*
 * Creates and revokes account access tokens through the shared connector.
 */
package com.dalvevia.scanner.api.account;

import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.http.HttpConnector;

import java.time.Instant;
import java.util.Optional;

import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenService extends AbstractRestService {

    public AccessTokenService(HttpConnector connector) {
        super(connector);
    }

    public Optional<AccessToken> newAccessToken(String name, Instant expiration) {
        Request httpRequest = post(new CreateAccessTokenRequest(name, expiration)).build();
        // Try-with-resources closes the response; a failed status gives empty rather than an
        // exception.
        try (Response response = connector.call(httpRequest)) {
            if (response.isSuccessful()) {
                return Optional.of(body(response, AccessToken.class));
            }
        }
        return Optional.empty();
    }

    public void revoke(long tokenId) {
        Request httpRequest = delete(new RevokeAccessTokenRequest(tokenId)).build();
        // The response is closed at once, and its status is never inspected.
        connector.call(httpRequest).close();
    }

}
