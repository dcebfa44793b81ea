/*
 * Reads and writes device properties over a Bluetooth connection by wrapping vendor requests in
 * HID packets built by HidTransport. Each exchange drains the request's packets through
 * transferData, then reads a data response and a status response from the same endpoint. When the
 * status buffer fails HidTransport.isWtePackage, requestSense fetches and logs sense data and the
 * exchange is repeated, up to three attempts in all. getProperty first calls readPropertyLength,
 * whose result both decides whether the request is sent and sizes parameter reads, and then
 * decodes the reply according to the key.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.util.Arrays;

import static app.activation.AppLog.LOG;
import static app.util.FieldClearer.logDebug;

/**
* BT-Device utilities.
*/
public class BtDeviceTransport {
    /**
     * Log tag is the shared class tag with "HW/" in front of it.
     */
    protected final String tag = new StringBuilder("HW/").append(AppLog.tagOf(BtDeviceTransport.class)).toString();
    private final ComponentId connection;
    private final BluetoothConnection transport;
    private final int endpoint;
    /**
     * Counts total attempts, not extra retries: the counter is incremented after each failure and
     * compared with >=, so the third failure ends the loop.
     */
    private static final int maxRetries = 3;

    public BtDeviceTransport(
        final ComponentId aConnection,
        final BluetoothConnection aTransport,
        final int aEndpoint) {
        this.connection = aConnection;
        this.transport = aTransport;
        this.endpoint = aEndpoint;
    }

    /**
     * Sends every packet queued in hidTransport until pollPacket returns null. It waits for an
     * acknowledgement on the endpoint after each write, so the next packet is only written once
     * the previous one is confirmed. A transport with nothing queued sends nothing.
     */
    private void transferData(final HidTransport hidTransport)
        throws SdkStatusException {
        while (true) {
            final byte[] data = hidTransport.pollPacket();
            if (data == null) {
                return;
            }
            transport.write(data);
            transport.awaitAck(this.endpoint);
        }
    }

    /**
     * Runs an outgoing request in two phases: the command packets, then the payload packets, then
     * one status read. Unlike the read paths, no data response is read before the status. When the
     * status is rejected, sense data is logged and both phases are resent, and the third failure
     * throws BT_DEVICE_VENDOR_REQUEST_FAILURE.
     */
    private void runVendorRequest(final HidTransport hidRequest, final HidTransport hidGetData)
        throws SdkStatusException {
        int retries = 0;
        while (true) {
            transferData(hidRequest);                           // Request Command
            transferData(hidGetData);                           // Get Data to Device
            final byte[] buffer = transport.readResponse(endpoint);
            if (HidTransport.isWtePackage(buffer)) {
                return;
            }
            logDebug(LOG, tag, "Invalid CSW during Vendor Request");
            final byte[] data = this.requestSense();
            ByteUtils.logHex("Sense Info", data, 0, data.length);
            if (++retries >= maxRetries) {
                throw new SdkStatusException(connection, CryptoErrorCode.BT_DEVICE_VENDOR_REQUEST_FAILURE.getCode());
            }
        }
    }

    /**
     * Sends a sense request and reads two responses in order: the sense data, which is returned,
     * and its status buffer, which is only logged. The status is never checked, so requestSense
     * itself does not retry.
     */
    private byte[] requestSense()
        throws SdkStatusException {
        final HidTransport hidRequest = new HidTransport(connection);
        byte[] data = hidRequest.buildControlRequest(ControlRequest.HID_SCSI_COMMAND_REQUEST_SENSE, null, 0, 0);
        ByteUtils.logHex("read Sense info", data, 0, data.length);
        hidRequest.buildPacket(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, data);
        this.transferData(hidRequest);
        data = this.transport.readResponse(endpoint);
        ByteUtils.logHex("dataFromDevice", data, 0, data.length);
        final byte[] csw = this.transport.readResponse(endpoint);
        ByteUtils.logHex("csw", csw, 0, csw.length);
        return data;
    }

    /**
     * Read the parameter length.
     *
     * @param key key.
     * @return parameter length.
     * @throws SdkStatusException failure.
     */
    private int readPropertyLength(final PropertyKey key)
        throws SdkStatusException {
        PropertyTag propertyTag = null;
        // Every key except DeviceName returns a fixed 64 without contacting the device. Only
        // DeviceName reaches the loop, so propertyTag is never null there.
        switch (key) {
            case BluetoothVersion:
                return 64;
            case DeviceName:
                propertyTag = PropertyTag.TagDeviceName;
                break;
            case FirmwareVersion:
                return 64;
            case ProductId:
                return 64;
            case SerialNumber:
                return 64;
            case CheckBattery:
                return 64;
        }
        int retries = 0;
        while (true) {
            // A fresh transport is built on each attempt, asking for a 2-byte length for the tag.
            final HidTransport hidRequest = new HidTransport(connection);
            byte data[] = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER_LENGTH, 2, propertyTag.value);
            hidRequest.buildPacket(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, data);
            this.transferData(hidRequest);
            data = this.transport.readResponse(this.endpoint);
            final byte[] buffer = this.transport.readResponse(this.endpoint);
            if (HidTransport.isWtePackage(buffer)) {
                // The first response carries the length, converted by HidTransport.bytesToShort;
                // the second is the status that decides whether that length is used.
                final int length = HidTransport.bytesToShort(data);
                LOG.beginEntry(tag).appendString("readBtDevicePropertyLength ").appendInt(length).newline();
                return length;
            }
            logDebug(LOG, tag, "Invalid CSW during readBtDevicePropertyLength");
            data = this.requestSense();
            ByteUtils.logHex("Sense Info (ParameterLength)", data, 0, data.length);
            // After three rejected statuses the length is reported as 0 instead of throwing, which
            // makes getProperty skip the read.
            if (++retries >= maxRetries)
                return 0;
        }
    }

    /**
     * Sends the already packed request and returns the first response once the status buffer that
     * follows it is accepted. On rejection the sense data is logged and the request is transmitted
     * again; the third failure throws.
     */
    private byte[] readVendorResponse(final HidTransport hidRequest)
        throws SdkStatusException {
        int retries = 0;
        while (true) {
            this.transferData(hidRequest);
            byte[] returnData = this.transport.readResponse(endpoint);
            final byte[] buffer = this.transport.readResponse(endpoint);
            if (HidTransport.isWtePackage(buffer)) {
                return returnData;
            }
            logDebug(LOG, tag, "Invalid CSW during Vendor Request");
            returnData = requestSense();
            ByteUtils.logHex("Sense Info", returnData, 0, returnData.length);
            if (++retries >= maxRetries)
                throw new SdkStatusException(this.connection, CryptoErrorCode.BT_DEVICE_VENDOR_REQUEST_FAILURE.getCode());
        }
    }

    /**
     * Scans for a five-character pattern of V or v, a digit, '.', and two digits, and returns the
     * first match as bytes. Example: the bytes of "FW V2.10 b" give "V2.10". It returns null when
     * there is no match.
     */
    private byte[] extractVersion(final byte[] aInput) {
        String version = null;
        for (int i = 0; i < aInput.length; i++) {
            if (((aInput[i] == 'V') || (aInput[i] == 'v'))
                && Character.isDigit((char)aInput[i + 1])
                && (aInput[i + 2] == '.')
                && Character.isDigit((char)aInput[i + 3])
                && Character.isDigit((char)aInput[i + 4])) {
                version = new String(aInput).substring(i, i + 5);
                return version.getBytes();
            }
        }
        return null;
    }


    /**
     * Return only the ASCII part from UTF16, up to the first zero.
     *
     * @param aInput input.
     * @return output.
     */
    private byte[] decodeUtf16(byte[] aInput) {
        // Only the bytes at indexes 0, 2, 4 and so on are read, so {'A',0,'B',0,0,0} becomes "AB"
        // and a zero at an even index ends the string.
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < aInput.length; i += 2) {
            if (aInput[i] != 0)
                builder.append((char)aInput[i]);
            else
                break;
        }
        return builder.toString().getBytes();
    }

    /**
     * Set Parameter.
     *
     * @param aValue value.
     * @throws com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException
     *          failure.
     */
    void setParameter(final byte[] aValue)
        throws SdkStatusException {
        HidTransport hidRequest = new HidTransport(connection);
        // The OUT request announces the payload length. The payload itself goes into a second
        // transport, so that runVendorRequest sends it as the data phase after the command.
        final byte[] data = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_OUT, VendorRequest.VR_SET_PARAMETER, aValue.length, 0);
        hidRequest.buildPacket(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, data);
        HidTransport hidGetData = new HidTransport(connection);
        hidGetData = new HidTransport(connection);
        hidGetData.queueTx(aValue);
        this.runVendorRequest(hidRequest, hidGetData);
    }

    /**
     * Get property.
     *
     * @param key key.
     * @return data from BT-D.
     * @throws com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException
     *          failure.
     */
    byte[] getProperty(final PropertyKey key)
        throws SdkStatusException {
        final HidTransport hidRequest = new HidTransport(connection);
        // The length is fetched before the request is built. It is passed as the expected size for
        // the three parameter keys, and for every key a zero length means nothing is sent.
        final int length = this.readPropertyLength(key);
        byte[] data = null;
        switch (key) {
            case SerialNumber:
                data = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_SERIAL_NUMBER, 2, 8);
                break;
            case ProductId:
                data = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PRODUCT_ID, 2, 0);
                break;
            case BluetoothVersion:
                data = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER, length, PropertyTag.TagBluetoothVersion.value);
                break;
            case DeviceName:
                data = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER, length, PropertyTag.TagDeviceName.value);
                break;
            case FirmwareVersion:
                data = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER, length, PropertyTag.TagFirmwareVersion.value);
                break;
            case CheckBattery:
                data = hidRequest.buildControlRequest(ControlRequest.SCSI_VR_REQUEST_IN, VendorRequest.VR_CHECK_BATTERY, 0, 0);
                break;
        }
        byte[] returnData = null;
        // Only DeviceName can yield a length of 0, because the other keys get a fixed 64 from
        // readPropertyLength.
        if (length != 0) {
            hidRequest.buildPacket(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, data);
            returnData = this.readVendorResponse(hidRequest);
        }
        switch (key) {
            case SerialNumber:
                returnData = this.decodeUtf16(returnData);
                break;
            case ProductId:
                // Swaps the first two response bytes: {0x12, 0x34} becomes {0x34, 0x12}.
                returnData = new byte[]{returnData[1], returnData[0]};
                break;
            case BluetoothVersion:
                returnData = this.extractVersion(returnData);
                break;
            case DeviceName:
                if (length == 0) {
                    returnData = new byte[]{0};
                }
                break;
            case FirmwareVersion:
                returnData = this.extractVersion(returnData);
        }
        // A null result comes from extractVersion finding no version pattern. Otherwise a copy is
        // returned, so callers get their own array.
        if (returnData == null) {
            return null;
        } else {
            return Arrays.copyOf(returnData, returnData.length);
        }
    }

    /**
     * Properties callers can ask getProperty for; each key selects both a request and a decoding
     * step.
     */
    enum PropertyKey {
        BluetoothVersion,
        DeviceName,
        FirmwareVersion,
        ProductId,
        SerialNumber,
        CheckBattery
    }

    /**
     * Tags sent as the last buildControlRequest argument for parameter reads; the DeviceName tag
     * is also used for the length query.
     */
    private static enum PropertyTag {
        TagBluetoothVersion(0xDF09),
        TagDeviceName(0xDF31),
        TagFirmwareVersion(3);

        int value;

        PropertyTag(final int aValue) {
            this.value = aValue;
        }
    }
}
