/*
 * Request for the audit center changelog, on a fixed path with no parameters or body.
 */
package com.dalvevia.scanner.api.products;

import com.dalvevia.scanner.api.AbstractRequest;

public class AuditCenterChangelogRequest extends AbstractRequest {

    public AuditCenterChangelogRequest() {
        super("api/tools/audit-center/changelog");
    }

}
