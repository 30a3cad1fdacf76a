/*
 * Request that sends the query text as its body to one project's query path, filling pid from the
 * project id.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequestWithBody;

public class QueryProjectRequest extends AbstractRequestWithBody<String> {

    public QueryProjectRequest(Project project, String body) {
        super("api/project/{pid}/query", body);

        setSegment("pid", project.getId().toString());
    }

}
