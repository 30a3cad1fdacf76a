/*
 * Request for the audit center update site download, on a fixed path with no parameters.
 */
package com.dalvevia.scanner.api.products;

import com.dalvevia.scanner.api.AbstractRequest;

public class DownloadAuditCenterUpdateRequest extends AbstractRequest {

    public DownloadAuditCenterUpdateRequest() {
        super("api/tools/audit-center/update");
    }

}
