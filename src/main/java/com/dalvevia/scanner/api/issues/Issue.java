package com.dalvevia.scanner.api.issues;

import java.util.ArrayList;
import java.util.List;

/**
 * A finding of a scan: its key (sent as "issue" by the per-issue requests), rule, severity, tags
 * and location; hash is only filled when asked with withHash.
 */
public class Issue {
    private String id;
    private String rule;
    private String severity;
    /**
     * Starts empty, so an issue without tags gives an empty list, not null.
     */
    private List<String> tags = new ArrayList<>();
    private String file;
    /**
     * Primitive, so an unset line reads as 0.
     */
    private int line;
    /**
     * Stays null unless the request asked for it with withHash.
     */
    private String hash;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
