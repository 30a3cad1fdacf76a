/*
 * Request for the audit center download, adding the given operating system as the os query
 * parameter.
 */
package com.dalvevia.scanner.api.products;

import com.dalvevia.scanner.api.AbstractRequest;

public class DownloadAuditCenterRequest extends AbstractRequest {

    public DownloadAuditCenterRequest(String os) {
        super("api/tools/audit-center");

        setParameter("os", os);
    }
}
