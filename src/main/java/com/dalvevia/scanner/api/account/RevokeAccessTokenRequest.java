/*
 * Builds the token-revoke path, filling the {tokenId} placeholder with the numeric id through a
 * segment.
 */
package com.dalvevia.scanner.api.account;

import com.dalvevia.scanner.api.AbstractRequest;

public class RevokeAccessTokenRequest extends AbstractRequest {

    public RevokeAccessTokenRequest(long tokenid) {
        super("api/account/tokens/{tokenId}");
        segments.put("tokenId", String.valueOf(tokenid));
    }

}
