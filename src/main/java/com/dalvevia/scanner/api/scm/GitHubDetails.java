/*
 * Source connector for a GitHub repository named by owner, repo and branch, with an on/off switch.
 * accept hands this object to the visitor's overload for GitHubDetails, so callers can handle each
 * connector type without instanceof checks.
 */
package com.dalvevia.scanner.api.scm;

/**
 * Sources taken from a GitHub repository.
 */
public class GitHubDetails implements ISourceConnector {
    /**
     * Every new connector starts enabled; call setEnabled(false) to switch it off.
     */
    private boolean enabled = true;
    private String owner;
    private String repo;
    private String branch;

    public GitHubDetails(String owner, String repo, String branch) {
        this.owner = owner;
        this.repo = repo;
        this.branch = branch;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getRepo() {
        return repo;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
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
