/*
 * Mutable bean for one located line of source: the file path, the line number and the line's text.
 */
package com.dalvevia.scanner.api.issues;

/**
 * A line of source code and where it stands; printed as file:line.
 */
public class CodeFragment {
    private String file;
    private int line;
    private String code;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Only file and line are printed, as in src/a.c:12; code is left out, so two fragments
        // that differ only in text print the same.
        return file + ":" + line;
    }
}
