/*
 * An immutable pair of an ErrorCode and a node string, returned through the SsmsNode interface.
 * Either part may be null, and toString joins them as "<error>, <node>".
 */
package app.activation;

import app.bridge.model.ErrorCode;
import app.bridge.node.info.SsmsNode;

public class SsmsNodeResult implements SsmsNode {

    private final ErrorCode error;
    private final String node;

    public SsmsNodeResult(ErrorCode error, String node) {
        this.error = error;
        this.node = node;
    }

    @Override
    public ErrorCode getError() {
        return error;
    }

    @Override
    public String getNode() {
        return node;
    }

    @Override
    public String toString() {
        return error + ", " + node;
    }
}
