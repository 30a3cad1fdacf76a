package com.dalvevia.scanner.scan;

import com.dalvevia.scanner.api.gates.ScanGate;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Settings read by the scan launcher; a non-null query switches the launcher from scanning to
 * querying an existing project.
 */
public interface IScannerProperties {

    /**
     * @return the waitCompletion
     */
    boolean isWaitCompletion();

    void setSkip(boolean skip);

    boolean isIgnoringBinaries();

    boolean isSkipping();

    /**
     * @return the username
     */
    String getUsername();

    /**
     * @return the password
     */
    String getPassword();

    /**
     * @return the server URL
     */
    String getServerUrl();

    /**
     * @return the proxy
     */
    @Nullable InetSocketAddress getProxy();

    /**
     * @return the proxyUser
     */
    @Nullable String getProxyUser();

    /**
     * @return the proxyPassword
     */
    @Nullable String getProxyPassword();

    /**
     * @return the groupName
     */
    String getGroupName();

    String getProjectName();

    Path getPath();

    /**
     * Null means a normal scan run; any non-null value, even empty, makes the launcher run this
     * query instead.
     */
    @Nullable
    String getQuery();

    Map<String, String> getProperties();

    /**
     * May be null; a negative limit on any field means "use the project's own gate value for that
     * field".
     */
    ScanGate getScanGateOverride();

    /**
     * Null skips the compile_commands relocation step entirely; an empty list does not.
     */
    List<Path> getCompileCommandsPaths();

    List<Path> getWhiteListFolders();

    Set<String> getIncludedExtensions();

    boolean isSendAllExternalHeaders();

}
