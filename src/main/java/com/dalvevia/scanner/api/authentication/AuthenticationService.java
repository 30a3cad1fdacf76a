/*
 * Sends authentication, username and license calls through the shared HttpConnector and turns each
 * response into an Optional result. authenticate posts the credentials and takes a JWT from the
 * Authorization response header. username returns the raw body text, and license parses the body
 * as JSON into a LicenseToken with Gson. Every method closes its response through
 * try-with-resources and returns empty on a non-success status.
 */
package com.dalvevia.scanner.api.authentication;

import com.google.gson.Gson;
import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.api.account.UsernameRequest;
import com.dalvevia.scanner.http.HttpConnector;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Request;
import okhttp3.Response;

public class AuthenticationService extends AbstractRestService {

    public AuthenticationService(HttpConnector connector) {
        super(connector);
    }

    public Optional<JWTToken> authenticate(AuthenticationRequest request) {
        Request httpRequest = post(request).build();
        try (Response response = connector.call(httpRequest)) {
            if (response.isSuccessful()) {
            	String header = response.header("Authorization");
            	if (header!=null) {
            		if (header.startsWith("Bearer ")) {
            			// Only headers of the form "Bearer <token>" are accepted; substring(7)
            			// drops the seven-character "Bearer " prefix, so "Bearer abc" yields the
            			// token "abc".
            			String token = header.substring(7);
                        return Optional.of(new JWTToken(token));
            		}
            	}
            }  
        }
        // Reached on a failed status, a missing Authorization header, or a scheme other than
        // Bearer.
        return Optional.empty();
    }

    
    @Deprecated
    public Optional<String> username() {
        Request httpRequest = get(new UsernameRequest()).build();
        try (Response response = connector.call(httpRequest)) {
            if (response.isSuccessful()) {
            	try {
					return Optional.of(response.body().string());
				} catch (IOException e) {
					// silent
				}
            }  
        }
        return Optional.empty();
    }

    @Deprecated
    public Optional<LicenseToken> license() {
        Request httpRequest = get(new LicenseRequest()).build();
        try (Response response = connector.call(httpRequest)) {
            if (response.isSuccessful()) {
                String json;
				try {
					json = response.body().string();
                    return Optional.of(new Gson().fromJson(json, LicenseToken.class));
				} catch (IOException e) {
					// silent
				}
            }  
        }
        return Optional.empty();
    }    	
}
