package com.dalvevia.scanner.api.rules;

import com.dalvevia.scanner.api.AbstractRequest;

/**
 * Get the configured rule repository for a project
 *
 */
public class GetProjectScanRepositoryRequest extends AbstractRequest {

    /**
     * Get the configured rule repository for a project
     * @param pid the project id
     */
    public GetProjectScanRepositoryRequest(Long pid) {
        super("api/rules/project/{pid}/profile");
        // A null pid throws NullPointerException here, before any call is made.
        setSegment("pid", pid.toString());
    }

}
