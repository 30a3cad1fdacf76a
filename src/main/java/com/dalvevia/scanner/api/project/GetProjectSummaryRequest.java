/*
 * Request for a project's scan summary. It sends the project id as the pid query parameter, not as
 * a path segment, and keeps the project for getProject.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

public class GetProjectSummaryRequest extends AbstractRequest {

    private final Project project;

    public GetProjectSummaryRequest(Project project) {
        super("api/data/summary");

        setParameter("pid", project.getId().toString());
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
