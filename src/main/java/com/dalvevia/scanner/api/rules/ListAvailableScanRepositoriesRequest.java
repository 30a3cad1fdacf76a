package com.dalvevia.scanner.api.rules;

import com.dalvevia.scanner.api.AbstractRequest;

/**
 * Retrieve list of available rule profiles
 *
 */
public class ListAvailableScanRepositoriesRequest extends AbstractRequest {

    public ListAvailableScanRepositoriesRequest() {
        super("api/rules/profiles");
    }
}
