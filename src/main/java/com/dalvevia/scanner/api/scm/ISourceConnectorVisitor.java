/*
 * One callback per source kind: GitHub, Git, uploaded code.
 */
package com.dalvevia.scanner.api.scm;

public interface ISourceConnectorVisitor {

  void accept(GitHubDetails github);

  void accept(GitRepository git);

  void accept(UploadedCode upload);
}
