/*
 * Request that addresses one project by filling the pid path segment from its id; a null id fails
 * with a NullPointerException.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

public class DeleteProjectRequest extends AbstractRequest {

    public DeleteProjectRequest(Project project) {
        super("api/project/{pid}");
        setSegment("pid", project.getId().toString());
    }

}
