/*
 * Holds the token string that AuthenticationService.authenticate builds from the Authorization
 * header; setIdToken is package-private, so only this package can replace it.
 */
package com.dalvevia.scanner.api.authentication;

import com.google.gson.annotations.SerializedName;

public class JWTToken {
    private String idToken;

    public JWTToken(String idToken) {
		this.idToken = idToken;
	}
    
    @SerializedName("id_token")
    public String getIdToken() {
		return idToken;
	}
    
    void setIdToken(String idToken) {
		this.idToken = idToken;
	}
}
