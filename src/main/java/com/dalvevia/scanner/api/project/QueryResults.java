/*
 * Holds the matches a project query returns; each entry has a file, a source code snippet and a
 * line number.
 */
package com.dalvevia.scanner.api.project;

import java.util.ArrayList;
import java.util.List;

public class QueryResults {

    /**
     * Starts empty. add appends in call order and keeps duplicates.
     */
    private final List<QueryEntry> entries;

    public QueryResults() {
        entries = new ArrayList<>();
    }

    public void add(QueryEntry entry) {
        entries.add(entry);
    }

    /**
     * Returns the live list itself, so changes made by the caller show up in this object.
     */
    public List<QueryEntry> getEntries() {
        return entries;
    }

    public static class QueryEntry {
        private String file;
        private String sourceCode;
        private int line;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        public int getLine() {
            return line;
        }

        public void setLine(int line) {
            this.line = line;
        }
    }
}
