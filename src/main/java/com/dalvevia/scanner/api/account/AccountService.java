/*
 * Reads account data from the server. It downloads the default scan repository into a file,
 * fetches the username as plain text, and fetches license data parsed from JSON. Each call builds
 * an authenticated GET through the inherited helpers and closes its response when done.
 */
package com.dalvevia.scanner.api.account;

import com.google.gson.Gson;
import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.api.authentication.LicenseRequest;
import com.dalvevia.scanner.api.authentication.LicenseToken;
import com.dalvevia.scanner.http.HttpConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class AccountService extends AbstractRestService {

    public AccountService(HttpConnector connector) {
        super(connector);
    }

    public void downloadRepository(Path file) throws IOException {
        Request httpRequest = get(new DownloadDefaultScanRepositoryRequest()).build();
        try (Response response = connector.call(httpRequest)) {
            // Throws with the text chosen by error before the target file is opened, so a failed
            // download creates no file.
            if (!response.isSuccessful()) {
                throw new IOException("Unable to download the default repository: " + error(response));
            }
            // Files.newOutputStream creates the file or truncates an existing one; both streams
            // close before the response does.
            try (OutputStream output = Files.newOutputStream(file);
                InputStream stream = response.body().byteStream()) {
                IOUtils.copy(stream, output);
            }
        }
    }

    public Optional<String> username() {
        Request httpRequest = get(new UsernameRequest()).build();
        try (Response response = connector.call(httpRequest)) {
            if (response.isSuccessful()) {
                try {
                    // The whole body text is taken as the username; a failed status or a read
                    // error yields empty.
                    return Optional.of(response.body().string());
                } catch (IOException e) {
                    // do nothing, we will return empty
                }
            }
        }
        return Optional.empty();
    }

    public Optional<LicenseToken> license() {
        Request httpRequest = get(new LicenseRequest()).build();
        try (Response response = connector.call(httpRequest)) {
            if (response.isSuccessful()) {
                try {
                    String json = response.body().string();
                    // Uses a fresh plain Gson, not the shared one holding the Instant adapter.
                    return Optional.of(new Gson().fromJson(json, LicenseToken.class));
                } catch (IOException e) {
                    // do nothing, we will return empty
                }
            }
        }
        return Optional.empty();
    }


}
