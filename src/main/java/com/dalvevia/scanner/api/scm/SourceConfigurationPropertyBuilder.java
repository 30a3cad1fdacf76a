/*
 * Collects project-scoped configuration properties that say where a project's code comes from.
 * connector() passes this builder to the connector's accept, whose callbacks append properties:
 * STRING owner, repo and branch for GitHub; STRING URL, branch and SSH identity for Git; or a
 * single FILE property for uploaded code.
 */
package com.dalvevia.scanner.api.scm;

import com.dalvevia.scanner.api.project.Project;
import com.dalvevia.scanner.api.project.ProjectSettings;
import com.dalvevia.scanner.api.settings.ConfigurationProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Create the list of configuration properties that link a project to source
 */
public class SourceConfigurationPropertyBuilder implements ISourceConnectorVisitor {
  /**
   * Supplies the id that scopes every property added.
   */
  private final Project project;
  /**
   * Only grows and is never cleared, so visiting the same connector twice adds duplicate
   * properties.
   */
  private final List<ConfigurationProperty> properties = new ArrayList<>();

  public SourceConfigurationPropertyBuilder(Project project) {
    this.project = project;
  }

  /**
   * Returns this for chaining; properties are appended in the order connectors are given.
   */
  public SourceConfigurationPropertyBuilder connector(ISourceConnector connector) {
    connector.accept(this);
    return this;
  }


  /**
   * Hands out the live list, not a copy, so later connector() calls still change it.
   */
  public List<ConfigurationProperty> build() {
    return properties;
  }

  @Override
  public void accept(GitHubDetails github) {
    properties.add(new ConfigurationProperty(ProjectSettings.SCM.GitHub.OWNER, ConfigurationProperty.Kind.STRING, project.getId())
            .value(github.getOwner()));
    properties.add(new ConfigurationProperty(ProjectSettings.SCM.GitHub.REPO, ConfigurationProperty.Kind.STRING, project.getId())
            .value(github.getRepo()));
    properties.add(new ConfigurationProperty(ProjectSettings.SCM.GitHub.BRANCH, ConfigurationProperty.Kind.STRING, project.getId())
            .value(github.getBranch()));
  }

  @Override
  public void accept(GitRepository git) {
    properties.add(new ConfigurationProperty(ProjectSettings.SCM.Git.URL, ConfigurationProperty.Kind.STRING, project.getId())
            .value(git.getUrl()));

    properties.add(new ConfigurationProperty(ProjectSettings.SCM.Git.BRANCH, ConfigurationProperty.Kind.STRING, project.getId())
            .value(git.getBranch()));

      properties.add(new ConfigurationProperty(ProjectSettings.SCM.Git.SSH_IDENTITY, ConfigurationProperty.Kind.STRING, project.getId())
              .value(git.getSshIdentity()));
  }

  @Override
  public void accept(UploadedCode upload) {
    // Uploaded code uses the FILE kind and attaches the file through file() rather than value().
    properties.add(new ConfigurationProperty(ProjectSettings.SCM.Upload.FILE, ConfigurationProperty.Kind.FILE, project.getId())
            .file(upload.getFile()));
  }
}
