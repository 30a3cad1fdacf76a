/*
 * Request that carries a Project as its body to the api/project path, sent as a POST to create it.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequestWithBody;

public class CreateProjectRequest extends AbstractRequestWithBody<Project> {

    public CreateProjectRequest(Project body) {
        super("api/project", body);
    }

}
