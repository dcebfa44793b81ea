/*
 * Gives access to the server node information as an SsmsNode.
 */
package app.bridge.node;

import app.bridge.node.info.SsmsNode;

/**
 * Information about the server node the SDK talks to.
 */
public interface NodeProvider {

    SsmsNode getSsmsNode2();
}
