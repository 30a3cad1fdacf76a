package com.dalvevia.scanner.api.resources;

import com.dalvevia.scanner.api.AbstractRequestWithBody;

/**
 * This request will return the details of a resource
 *
 */
public class ResourceDetailsRequest extends AbstractRequestWithBody<Resource> {

  /**
   * The resource is sent as the request body, so the server gets the fields set on the caller's
   * object.
   */
  public ResourceDetailsRequest(Resource resource) {
    super("api/dalvevia/resource", resource);
  }

}
