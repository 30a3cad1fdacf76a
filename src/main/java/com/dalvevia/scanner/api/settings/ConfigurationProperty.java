/*
 * One project setting, identified by a key, a kind and a project id that are all fixed. The value
 * or the uploaded file is added afterwards through the chaining value and file methods.
 */
package com.dalvevia.scanner.api.settings;

import com.dalvevia.scanner.api.scm.UploadedFile;

/**
 * One setting of a project: a string value, or an uploaded file for the FILE kind.
 */
public class ConfigurationProperty {

    public enum Kind {
        STRING, FILE
    }

    private final String key;
    private final Kind kind;
    private final Long projectId;
    private String value;
    private UploadedFile file;

    public ConfigurationProperty(String key, Kind kind, Long projectId) {
        this.key = key;
        this.kind = kind;
        this.projectId = projectId;
    }

    /**
     * Returns this so calls can chain, as in new ConfigurationProperty(k, Kind.STRING,
     * id).value("x").
     */
    public ConfigurationProperty value(String value) {
        this.value = value;
        return this;
    }

    /**
     * Like value, returns this for chaining and leaves the other field unchanged.
     */
    public ConfigurationProperty file(UploadedFile file) {
        this.file = file;
        return this;
    }

    public String getKey() {
        return key;
    }

    public Kind getKind() {
        return kind;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getValue() {
        return value;
    }

    public UploadedFile getFile() {
        return file;
    }
}
