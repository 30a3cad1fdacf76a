/*
 * Parameterless request for the api/groups path, which GroupService sends to list all groups.
 */
package com.dalvevia.scanner.api.group;

import com.dalvevia.scanner.api.AbstractRequest;

public class GetAllGroupsRequest extends AbstractRequest { 
    public GetAllGroupsRequest() {
        super("api/groups");
    }
}
