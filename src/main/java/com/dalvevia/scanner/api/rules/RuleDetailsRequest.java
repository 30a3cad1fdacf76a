/*
 * Describes the rule details call, sending the project id and rule identifier as pid and rid
 * parameters.
 */
package com.dalvevia.scanner.api.rules;

import com.dalvevia.scanner.api.AbstractRequest;

/**
 * Retrieve rule details
 *
 */
public class RuleDetailsRequest extends AbstractRequest {

    public RuleDetailsRequest(long projectId, String rule) {
        super("api/issues/rule");
        setParameter("pid", String.valueOf(projectId));
        setParameter("rid", rule);
    }
}
