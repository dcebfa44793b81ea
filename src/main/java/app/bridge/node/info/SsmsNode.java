/*
 * Pairs the node string with an ErrorCode that tells whether the node could be obtained.
 */
package app.bridge.node.info;

import app.bridge.model.ErrorCode;

/**
 * The server node information: NOT_AVAILABLE with a null node when the SDK has none.
 */
public interface SsmsNode {

    ErrorCode getError();

    String getNode();
}
