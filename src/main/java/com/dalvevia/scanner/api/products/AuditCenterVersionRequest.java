/*
 * Request for the latest audit center version, on a fixed path with no parameters.
 */
package com.dalvevia.scanner.api.products;

import com.dalvevia.scanner.api.AbstractRequest;

public class AuditCenterVersionRequest extends AbstractRequest {

    public AuditCenterVersionRequest() {
        super("api/tools/audit-center/version");
    }

}
