/*
 * Receives update events from the native side through static callback classes and forwards them to
 * a single static OperationListener. Update information is paired per product: the first of an
 * information callback or a status report stores a CommandRecord in that product's slot, and the
 * second dispatches it and empties the slot. getCallbackClasses supplies the native signatures of
 * the three callback classes, and dispatchCallbacks polls the native side and runs all three in
 * turn. Failures inside a callback are logged and reported through doAlert rather than thrown.
 */
package app.activation;

import app.bridge.OperationListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.UpdateStatus;
import app.bridge.model.UpdaterType;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;
import java.util.List;

public class UpdateDispatcher {

    private static final String tag = AppLog.tagOf(UpdateDispatcher.class);

    /**
     * Static and replaced by every constructor call, so the listener of the most recent instance
     * receives all events.
     */
    static OperationListener updateListener;

    /**
     * Pending update records, one per product.
     */

    static CommandRecord midentityUpdate;
    /**
     * MIDENTITY uses the first slot and every other product uses the second; null means nothing is
     * waiting for its partner event.
     */
    static CommandRecord virtualDeviceUpdate;

    public UpdateDispatcher(OperationListener updateListener) {
        UpdateDispatcher.updateListener = updateListener;
    }

    public static class UpdateInfoCallback {

        /**
         * If a record is waiting, the new values are written into it through update, the record is
         * dispatched and the slot cleared; otherwise a new record with these values waits. So a
         * status report followed by information dispatches the new values, and information
         * followed by a status report dispatches the stored ones.
         */
        public static void onUpdateInformationAvailable2(int nbProductTypeNum, int nbAstStatus,
                                                         String userKey, String processId,
                                                         int nbUpdaterTypeNum, int updateStatusCode) {
            try {
                ProductType prodTyp = ProductType.fromCode(nbProductTypeNum);
                AppLog.LOG.beginEntry(tag)
                        .appendString("onUpdateInformationAvailable() for ")
                        .appendEnum(prodTyp)
                        .newline();
                if (prodTyp == ProductType.MIDENTITY) {
                    // mIdentity update
                    if (midentityUpdate != null) {
                        midentityUpdate.update(ProductType.fromCode(nbProductTypeNum),
                                AstStatus.fromCode(nbAstStatus),
                                UpdaterType.fromCode(nbUpdaterTypeNum),
                                userKey,
                                processId,
                                updateStatusCode);
                        dispatchUpdate(midentityUpdate);
                        midentityUpdate = null;
                    } else {
                        midentityUpdate = new CommandRecord(ProductType.fromCode(nbProductTypeNum),
                                AstStatus.fromCode(nbAstStatus),
                                UpdaterType.fromCode(nbUpdaterTypeNum),
                                userKey,
                                processId,
                                updateStatusCode);
                    }
                } else {
                    // virtualDevice update
                    if (virtualDeviceUpdate != null) {
                        virtualDeviceUpdate.update(ProductType.fromCode(nbProductTypeNum),
                                AstStatus.fromCode(nbAstStatus),
                                UpdaterType.fromCode(nbUpdaterTypeNum),
                                userKey,
                                processId,
                                updateStatusCode);
                        dispatchUpdate(virtualDeviceUpdate);
                        virtualDeviceUpdate = null;
                    } else {
                        virtualDeviceUpdate = new CommandRecord(ProductType.fromCode(nbProductTypeNum),
                                AstStatus.fromCode(nbAstStatus),
                                UpdaterType.fromCode(nbUpdaterTypeNum),
                                userKey,
                                processId,
                                updateStatusCode);
                    }
                }
            } catch (Throwable t) {
                // Any throwable, whether from a code conversion or from the listener, ends here
                // and is reported as an alert, so nothing propagates back to the native caller.
                AppLog.LOG.beginEntry(tag)
                        .appendString("onUpdateInformationAvailable() throws exception (")
                        .appendThrowable(t)
                        .appendString(")")
                        .newline();
                sendAlert(UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_UPDATE_INFORMATION_AVAILABLE.getCode());
            }
        }
    }

    public static class UpdateBeginCallback {

        public static void onUpdateBegin2(int nbProdTypeNum, int nbUpdNum) {
            try {
                ProductType prodType = ProductType.fromCode(nbProdTypeNum);
                UpdateStatus updateStatus = UpdateStatus.fromCode(nbUpdNum);
                AppLog.LOG.beginEntry(tag)
                        .appendString("onUpdateBegin(")
                        .appendEnum(prodType)
                        .appendString(", ")
                        .appendEnum(updateStatus)
                        .appendString(")")
                        .newline();

                // With no listener set, this call throws NullPointerException, which the catch
                // below turns into an UNCHECKED_EXCEPTION_ON_UPDATE_BEGIN alert.
                updateListener.onUpdateBegin(prodType, updateStatus);

            } catch (Throwable t) {
                AppLog.LOG.beginEntry(tag)
                        .appendString("onUpdateBegin() throws exception (")
                        .appendThrowable(t)
                        .appendString(")")
                        .newline();
                sendAlert(UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_UPDATE_BEGIN.getCode());
            }
        }
    }

    public static class OpenInfoUrlCallback {

        public static void onOpenInfoUrlEnd2(int nbProdTypeNum, int nbUpdNum) {
            try {
                ProductType prodType = ProductType.fromCode(nbProdTypeNum);
                UpdateStatus updateStatus = UpdateStatus.fromCode(nbUpdNum);
                AppLog.LOG.beginEntry(tag)
                        .appendString("onOpenInfoUrlEnd(")
                        .appendEnum(prodType)
                        .appendString(", ")
                        .appendEnum(updateStatus)
                        .appendString(")")
                        .newline();
                // As in onUpdateBegin2, a missing listener ends in the catch below with an
                // UNCHECKED_EXCEPTION_ON_OPEN_INFO_URL_END alert.
                updateListener.onOpenInfoUrlEnd(prodType, updateStatus);
            } catch (Throwable t) {
                AppLog.LOG.beginEntry(tag)
                        .appendString("onOpenInfoUrlEnd() throws exception (")
                        .appendThrowable(t)
                        .appendString(")")
                        .newline();
                sendAlert(UncheckedExceptionCode.UNCHECKED_EXCEPTION_ON_OPEN_INFO_URL_END.getCode());
            }
        }
    }

    /**
     * Every alert is filed under the VIRTUALDEVICE product and the JNI_UPDATE_LISTENER component,
     * whatever product the failed event concerned; only alertId varies.
     */
    private static void sendAlert(int alertId){
        SdkInterface sdkInterface = new SdkInterface();
        sdkInterface.doAlert(ProductType.VIRTUALDEVICE.getCode(),
                ComponentId.JNI_UPDATE_LISTENER.getCode(),
                alertId);
    }

    /**
     * Other half of the pairing: a waiting record is dispatched with the values it already holds
     * and the slot is cleared; otherwise an empty CommandRecord is stored for the information
     * callback to fill. The slots are read and written without locking, so the two halves are
     * expected not to run at the same time.
     */
    public static void updateStatusReceived2(ProductType prodType) {
        AppLog.LOG.beginEntry(tag)
                .appendString("updateStatusReceived() for ")
                .appendEnum(prodType)
                .newline();
        if (prodType == ProductType.MIDENTITY) {
            // mIdentiy update
            if (midentityUpdate != null) {
                dispatchUpdate(midentityUpdate);
                midentityUpdate = null;
            } else {
                midentityUpdate = new CommandRecord();
            }
        } else {
            // virtualDevice update
            if (virtualDeviceUpdate != null) {
                dispatchUpdate(virtualDeviceUpdate);
                virtualDeviceUpdate = null;
            } else {
                virtualDeviceUpdate = new CommandRecord();
            }
        }
    }

    /**
     * With no listener, the record is only logged and then dropped, and the caller still empties
     * the slot.
     */
    private static void dispatchUpdate(CommandRecord ur) {
        if (updateListener != null) {
            AppLog.LOG.beginEntry(tag)
                    .appendString("onUpdateInformationAvailable(")
                    .appendRaw(ur.toString())
                    .appendString(")")
                    .newline();
            updateListener.onUpdateInformationAvailable(
                    ur.status,
                    ur.resultCode,
                    ur.identityName,
                    ur.payload,
                    ur.version,
                    ur.sequence);
        } else {
            AppLog.LOG.beginEntry(tag).appendString("astSdkUpdateListener NOT available").newline();
        }
    }

    /**
     * Does nothing unless nb_15 returns -1. The array from nb_12 must hold at least six entries:
     * product code; a status code used as UpdateStatus for the first two callbacks and as
     * AstStatus for the third; user key; process id; updater type code; and update status code.
     * The parseInt calls run before each callback's try block, so a missing or non-numeric entry
     * throws to the caller.
     */
    public static void dispatchCallbacks() {
        SdkInterface sdkInterface = new SdkInterface();
        if (sdkInterface.nb_15() != -1) {
            return;
        }
        String res[] = sdkInterface.nb_12(0L);
        UpdateBeginCallback.onUpdateBegin2(Integer.parseInt(res[0]), Integer.parseInt(res[1]));
        OpenInfoUrlCallback.onOpenInfoUrlEnd2(Integer.parseInt(res[0]), Integer.parseInt(res[1]));
        UpdateInfoCallback.onUpdateInformationAvailable2(
                Integer.parseInt(res[0]),
                Integer.parseInt(res[1]),
                res[2],
                res[3],
                Integer.parseInt(res[4]),
                Integer.parseInt(res[5]));
    }

    /**
     * Makes one nativeSignature entry per callback class, in the order begin, open info URL,
     * information, and returns them as an Object[][] of length three.
     */
    public Object[][] getCallbackClasses() {
        List<Object[]> allCallbackClasses = new ArrayList<Object[]>();
        allCallbackClasses.add(NativeLoader.nativeSignature(UpdateBeginCallback.class));
        allCallbackClasses.add(NativeLoader.nativeSignature(OpenInfoUrlCallback.class));
        allCallbackClasses.add(NativeLoader.nativeSignature(UpdateInfoCallback.class));
        Object[][] callbackClasses = new Object[allCallbackClasses.size()][];
        allCallbackClasses.toArray(callbackClasses);
        return callbackClasses;
    }
}
