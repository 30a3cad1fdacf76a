package com.dalvevia.scanner.api.scm;

/**
 * What the service answers for an uploaded archive: the identifier that a project's settings use
 * to point at it, and the file name.
 */
public class UploadedFile {
    /**
     * It is the id, not the name, that a project's settings point at.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
