/*
 * Posts the asked resource to the resource details endpoint through the shared connector, then
 * returns the parsed reply as a present Optional, or logs a warning and returns empty when the
 * status is not successful.
 */
package com.dalvevia.scanner.api.resources;

import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.http.HttpConnector;

import java.util.Optional;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve resource details
 */
public class ResourceService extends AbstractRestService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceService.class);

  public ResourceService(HttpConnector connector) {
    super(connector);
  }

  /**
   * Get the details of a resource
   */
  public Optional<Resource> details(Resource asked) {
    Request request = post(new ResourceDetailsRequest(asked)).build();

    // Try-with-resources closes the response on both the empty and the parsed path.
    try (Response response = connector.call(request)) {
      if (!response.isSuccessful()) {
        LOGGER.warn("Unable to get details of a resource:{}", error(response));

        return Optional.empty();
      }

      return Optional.of(body(response, Resource.class));
    }

  }
}
