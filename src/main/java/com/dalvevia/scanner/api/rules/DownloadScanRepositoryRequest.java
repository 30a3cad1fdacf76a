package com.dalvevia.scanner.api.rules;

import com.dalvevia.scanner.api.AbstractRequest;

import java.io.File;

/**
 * Retrieve a rules repository
 *
 */
public class DownloadScanRepositoryRequest extends AbstractRequest {

    private final File file;

    /**
     * Retrieve a scan rule repository
     * @param groupId the group id
     * @param repositoryName the repository name
     * @param output the file where the downloaded rules are written
     */
    public DownloadScanRepositoryRequest(File output, Long groupId, String repositoryName) {
        // The {gid} segment is filled by setSegment below, and the repository name goes in the
        // query string.
        super("api/rules/profile/{gid}");
        // A null groupId becomes the text "null" through String.valueOf rather than failing here.
        setSegment("gid", String.valueOf(groupId));
        setParameter("name", repositoryName);
        this.file = output;
    }

    public File getFile() {
        return file;
    }
}
