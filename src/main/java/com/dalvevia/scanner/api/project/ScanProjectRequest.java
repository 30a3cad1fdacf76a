/*
 * Request for the scan launch path of one project, filling pid from its id, which must not be
 * null.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

public class ScanProjectRequest extends AbstractRequest {

    public ScanProjectRequest(Project project) {
        super("api/launch-scan/{pid}");
        setSegment("pid", project.getId().toString());
    }

}
