/*
 * Sends a project's settings update through the shared HTTP connector and throws
 * IllegalStateException, carrying error(response), when the server answers with an unsuccessful
 * status.
 */
package com.dalvevia.scanner.api.settings;

import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.http.HttpConnector;

import okhttp3.Response;

/**
 * Settings service.
 */
public class SettingsService extends AbstractRestService {
    public SettingsService(HttpConnector connector) {
        super(connector);
    }

    /**
     * Updates project settings.
     */
    public void update(UpdateProjectSettingsRequest request) {
        // The try-with-resources closes the okhttp Response on every path, including the throw, so
        // the connection is released.
        try (Response response = connector.call(post(request).build())) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Unable to update settings of project: " + error(response));
            }
        }
    }
}
