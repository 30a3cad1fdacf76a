/*
 * Request for remote scan access details that puts the id straight into the path, e.g. 7 gives
 * api/project/7/remote.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.api.AbstractRequest;

public class RemoteScanAccessDetailsRequest extends AbstractRequest {

    public RemoteScanAccessDetailsRequest(Long pid) {
        super("api/project/" + pid + "/remote");
    }

}
