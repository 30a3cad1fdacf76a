/*
 * Holds scanner settings built from command-line input: a fixed project root that is checked when
 * the object is built, plus fields the CLI fills through setters before the launcher reads them
 * through the overridden getters. Skipping is always off and binaries are always ignored, whatever
 * the input.
 */
package com.dalvevia.scanner.cli;

import com.google.common.base.Preconditions;
import com.dalvevia.scanner.api.gates.ScanGate;
import com.dalvevia.scanner.scan.AbstractScannerProperties;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public class CommandLineScannerProperties extends AbstractScannerProperties {
    private final Path path;
    private boolean waitCompletion;
    private ScanGate scanGateOverride;
    private List<Path> compileCommandsPaths;
    private List<Path> whiteListFolders;
    private Set<String> includedExtensions;
    private boolean sendAllExternalHeaders;

    public CommandLineScannerProperties(Path path) {
        // Rejects relative or non-normalized roots with IllegalArgumentException, for example a/b
        // or /a/../b, so getPath always returns an absolute, normalized path.
        Preconditions.checkArgument(path.isAbsolute() && path.normalize().equals(path));
        this.path = path;
    }

    /**
     * Does nothing, so the skip flag cannot be turned on and isSkipping keeps returning false.
     */
    @Override
    public void setSkip(boolean skip) {
    }

    @Override
    public boolean isIgnoringBinaries() {
        return true;
    }

    @Override
    public boolean isSkipping() {
        return false;
    }

    @Override
    public Path getPath() {
        return path;
    }

    public void setWaitCompletion(boolean waitCompletion) {
        this.waitCompletion = waitCompletion;
    }

    @Override
    public boolean isWaitCompletion() {
        return waitCompletion;
    }

    public void setScanGateOverride(ScanGate scanGateOverride) {
        this.scanGateOverride = scanGateOverride;
    }

    @Override
    public ScanGate getScanGateOverride() {
        return scanGateOverride;
    }

    /**
     * Returns null until setCompileCommandsPath is called; the list is returned as the same
     * reference that was stored.
     */
    @Override
    public List<Path> getCompileCommandsPaths() {
        return compileCommandsPaths;
    }

    public void setCompileCommandsPath(List<Path> compileCommandsPaths) {
        this.compileCommandsPaths = compileCommandsPaths;
    }

    /**
     * Like the other collection getters, this returns null if its setter was never called.
     */
    @Override
    public List<Path> getWhiteListFolders() {
        return whiteListFolders;
    }

    public void setWhiteListFolders(List<Path> whiteListFolders) {
        this.whiteListFolders = whiteListFolders;
    }

    public void setIncludedExtensions(Set<String> includedExtensions) {
        this.includedExtensions = includedExtensions;
    }

    @Override
    public Set<String> getIncludedExtensions() {
        return includedExtensions;
    }

    @Override
    public boolean isSendAllExternalHeaders() {
        return sendAllExternalHeaders;
    }

    public void setSendAllExternalHeaders(boolean sendAllExternalHeaders) {
        this.sendAllExternalHeaders = sendAllExternalHeaders;
    }
}
