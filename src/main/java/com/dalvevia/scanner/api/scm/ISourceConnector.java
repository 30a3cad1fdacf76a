/*
 * Source connector that can be switched on or off and visited.
 */
package com.dalvevia.scanner.api.scm;

public interface ISourceConnector {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void accept(ISourceConnectorVisitor visitor);
}
