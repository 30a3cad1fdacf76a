/*
 * Request for a project's scan status that fills pid from the project id. String.valueOf turns a
 * null id into the text null instead of throwing.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

public class ScanProgressRequest extends AbstractRequest {

    public ScanProgressRequest(Project project) {
        super("api/scan-status/{pid}");

        setSegment("pid", String.valueOf(project.getId()));
    }

}
