/*
 * Source connector that wraps an uploaded archive. The file is fixed at construction, the enabled
 * flag can change, and accept routes to the visitor's overload for this type.
 */
package com.dalvevia.scanner.api.scm;

/**
 * Sources taken from an uploaded archive.
 */
public class UploadedCode implements ISourceConnector {
    private boolean enabled = true;
    private final UploadedFile file;

    public UploadedCode(UploadedFile file) {
        this.file = file;
    }

    public UploadedFile getFile() {
        return file;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void accept(ISourceConnectorVisitor visitor) {
        visitor.accept(this);
    }
}
