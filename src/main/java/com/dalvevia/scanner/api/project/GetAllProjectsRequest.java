/*
 * Request for the basic listing of all projects, with no parameters.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

public class GetAllProjectsRequest extends AbstractRequest {

    public GetAllProjectsRequest() {
        super("api/projects/basic");
    }

}
