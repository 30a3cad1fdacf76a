package com.dalvevia.scanner.api.rules;

import com.dalvevia.scanner.api.AbstractRequestWithBody;

/**
 * Set a rule repository for a project
 *
 */
public class SelectProjectScanRepositoryRequest extends AbstractRequestWithBody<ScanRepositoryDescrition> {

    /**
     * Set a rule repository for a project
     * @param pid the project id
     * @param repository the repository description
     */
    public SelectProjectScanRepositoryRequest(Long pid, ScanRepositoryDescrition repository) {
        // The description is sent as the body, and the project goes in the path.
        super("api/rules/project/{pid}/profile", repository);
        setSegment("pid", pid.toString());
    }


}
