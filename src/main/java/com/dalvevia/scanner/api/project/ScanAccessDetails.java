/*
 * Holds what is needed to reach a project's remote scan: the project id, a knowledge URL, a
 * database URL and its token.
 */
package com.dalvevia.scanner.api.project;

public class ScanAccessDetails {

    private String projectId;
    private String knowledgeUrl;

    private String dbUrl;
    private String dbToken;

    public ScanAccessDetails() {
    }

    public String getProjectId() {
        return projectId;
    }

    public String getKnowledgeUrl() {
        return knowledgeUrl;
    }

    public void setKnowledgeUrl(String knowledgeUrl) {
        this.knowledgeUrl = knowledgeUrl;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getDbToken() {
        return dbToken;
    }

    public void setDbToken(String dbToken) {
        this.dbToken = dbToken;
    }

    @Override
    public String toString() {
        // Shows only the project id and the database URL, so the token never appears in this text.
        return projectId + ": " + dbUrl;
    }
}
