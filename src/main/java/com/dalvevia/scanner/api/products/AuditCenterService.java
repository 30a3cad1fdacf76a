/*
 * Fetches the audit center's version and changelog as text, and streams its installer or update
 * site into a local file. Each method builds a GET from one of the request classes, sends it
 * through the shared connector and closes the response with try-with-resources. Failed responses
 * are logged rather than thrown. Only I/O failures from the connector, the body or the file escape
 * as IOException.
 */
package com.dalvevia.scanner.api.products;

import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.http.HttpConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditCenterService extends AbstractRestService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditCenterService.class);

    public AuditCenterService(HttpConnector connector) {
        super(connector);
    }

    public String version() throws IOException {
        Request request = get(new AuditCenterVersionRequest()).build();

        try (Response response = connector.call(request)) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
            LOGGER.warn("Unable to get latest audit center version: {}", error(response));
        }

        // An unsuccessful response ends here with an empty string after the warning is logged.
        return "";
    }

    public String changlog() throws IOException {
        Request request = get(new AuditCenterChangelogRequest()).build();

        try (Response response = connector.call(request)) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
            LOGGER.warn("Unable to get latest audit center changelog: {}", error(response));
        }

        return "";
    }


    /**
     * os is sent as the os query parameter. On an unsuccessful response the output file is never
     * opened, so it is left as it was.
     */
    public void download(File output, String os) throws IOException {
        Request request = get(new DownloadAuditCenterRequest(os)).build();

        try (Response response = connector.call(request)) {
            if (!response.isSuccessful()) {
                LOGGER.warn("Unable to download audit center for os: {}", error(response));
            } else {
                try (OutputStream outputStream = new FileOutputStream(output)) {
                    // copyLarge streams the body in chunks, so the download is not held whole in
                    // memory.
                    IOUtils.copyLarge(response.body().byteStream(), outputStream);
                }
            }
        }
    }

    public void downloadUpdateSite(File output) throws IOException {
        Request request = get(new DownloadAuditCenterUpdateRequest()).build();

        try (Response response = connector.call(request)) {
            // The body is written to output before the status is checked, so output is created or
            // overwritten whatever the response status.
            try (OutputStream outputStream = new FileOutputStream(output)) {
                IOUtils.copyLarge(response.body().byteStream(), outputStream);
            }
            if (!response.isSuccessful()) {
                LOGGER.warn("Unable to download audit center for os: {}", error(response));
            }
        }
    }
}
