/*
 * Names the GET endpoint for downloading the default scan repository; it has no parameters or
 * segments.
 */
package com.dalvevia.scanner.api.account;

import com.dalvevia.scanner.api.AbstractRequest;

public class DownloadDefaultScanRepositoryRequest extends AbstractRequest {

    public DownloadDefaultScanRepositoryRequest() {
        super("api/account/repository");
    }

}
