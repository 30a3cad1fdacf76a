/*
 * Fetches a project's security gate limits over the shared connector and deserializes a successful
 * response into a ScanGate.
 */
package com.dalvevia.scanner.api.gates;

import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.http.HttpConnector;

import java.util.Optional;

import okhttp3.Request;
import okhttp3.Response;

public class GateService extends AbstractRestService {

    public GateService(HttpConnector connector) {
        super(connector);
    }

    public Optional<ScanGate> getProjectGate(long project) {
        Request request = get(new GetProjectGateRequest(project)).build();
        try (Response response = connector.call(request)) {
            // A failed status yields empty instead of an exception, and the response is still
            // closed by the try block.
            if (!response.isSuccessful()) {
                return Optional.empty();
            }
            return Optional.of(body(response, ScanGate.class));
        }
    }
}
