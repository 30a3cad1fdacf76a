/*
 * Request that looks a project up by name, sending the name as a query parameter and keeping it
 * for getName.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

public class FindProjectRequest extends AbstractRequest {

    private final String name;

    public FindProjectRequest(String name) {
        super("api/project");

        this.name = name;
        setParameter("name", name);
    }

    public String getName() {
        return name;
    }
}
