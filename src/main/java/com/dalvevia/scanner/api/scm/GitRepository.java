/*
 * Source connector for a git repository given by url and branch, with an optional SSH identity and
 * an on/off flag; accept dispatches to the visitor's overload for this type.
 */
package com.dalvevia.scanner.api.scm;

/**
 * Sources taken from a git repository; the SSH identity is optional.
 */
public class GitRepository implements ISourceConnector {
    /**
     * Starts enabled, like the other connectors.
     */
    private boolean enabled = true;
    private String url;
    private String branch;
    /**
     * The constructor does not set it, so it stays null until setSshIdentity is called.
     */
    private String sshIdentity;

    public GitRepository(String url, String branch) {
        this.url = url;
        this.branch = branch;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getSshIdentity() {
        return sshIdentity;
    }

    public void setSshIdentity(String sshIdentity) {
        this.sshIdentity = sshIdentity;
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
