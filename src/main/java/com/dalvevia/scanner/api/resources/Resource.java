package com.dalvevia.scanner.api.resources;

/**
 * A file of a scanned project, named by project id and path; the service fills in its source.
 */
public class Resource {
    private Long projectId;
    private String path;
    private String source;

    /**
     * Source is left null and only set through setSource, so reading it before the service
     * answered gives null.
     */
    public Resource(Long projectId, String path) {
        this.projectId = projectId;
        this.path = path;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
