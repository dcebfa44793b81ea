/*
 * Fetches SSMS node information from the native SDK and wraps its first entry, with the return
 * code mapped to an ErrorCode, in an SsmsNodeResult.
 */
package app.activation;

import static app.activation.AppLog.LOG;

import app.bridge.model.ErrorCode;
import app.bridge.node.NodeProvider;
import app.bridge.node.info.SsmsNode;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;

public class SsmsNodeProvider implements NodeProvider {
    private final SdkInterface sdk = new SdkInterface();
    private static final String TAG = AppLog.tagOf(SsmsNodeProvider.class);

    @Override
    public SsmsNode getSsmsNode2() {
        LOG.beginEntry(TAG).appendString("-> getSsmsNode()").newline();
        ArrayList<String> ssmsNodeInfo = new ArrayList<String>();
        // The SDK fills the list; its return code is kept only when at least one entry arrives.
        final int code = sdk.getSsmsNodeInformation(ssmsNodeInfo);
        final ErrorCode error = ErrorCode.fromCode(code);
        SsmsNodeResult node;
        try {
            node = new SsmsNodeResult(error, ssmsNodeInfo.get(0));
        } catch (IndexOutOfBoundsException e) {
            node = new SsmsNodeResult(ErrorCode.NOT_AVAILABLE, null);
        }
        LOG.beginEntry(TAG).appendString("<- getSsmsNode(").appendRaw(node.toString()).appendString(")").newline();
        return node;
    }
}
