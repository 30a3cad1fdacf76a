/*
 * Request for the api/gates/project path that carries the project id as the pid parameter, written
 * in decimal.
 */
package com.dalvevia.scanner.api.gates;

import com.dalvevia.scanner.api.AbstractRequest;

public class GetProjectGateRequest extends AbstractRequest { 
    public GetProjectGateRequest(long project) {
        super("api/gates/project");
        setParameter("pid", Long.toString(project));
    }
}
