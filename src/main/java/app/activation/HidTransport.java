/*
 * Frames byte payloads for a USB HID link and reassembles one response. For sending, buildPacket
 * puts a 10 byte header in front of the payload: two marker bytes, a 4 byte big-endian length and
 * four more template bytes. queueTx sends raw bytes instead, and both zero-pad txQueue to whole 64
 * byte packets, which pollPacket hands out one at a time. For receiving, parseReceived accumulates
 * bytes, validates and strips the header once, and records the payload length and any WTE status,
 * which canAcceptData and takePayload then use. Receive state is never reset, so one instance
 * serves one response.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.activation.ControlRequest.SCSI_VR_REQUEST_IN;
import static app.activation.CryptoErrorCode.ERROR_BT_PARSE_RX_BYTES;
import static app.activation.AppLog.LOG;

/**
 * Packs payloads into 64 byte HID packets and parses received HID packets.
 *
 *      Sending over the USB HID channel:
 *          1. Use constructor
 *          2. Use buildPacket (or queueTx) to queue the payload
 *          3. Use pollPacket until it returns null
 *
 *      Sending a control request:
 *          1. Use constructor
 *          2. Use buildControlRequest to get a USB Control Request
 *
 *      Receiving from the USB channel:
 *          1. Use constructor
 *          2. Pass every received packet to parseReceived while canAcceptData returns true
 *          3. Use takePayload to get the response byte array
 *
 *      The HID header of a response is parsed once and is not part of the payload.
 */

public class HidTransport {

    private static final boolean DEBUG = false;

    // two marker bytes, 4 byte big endian length, message type, status, two zero bytes
    private static final List<Byte> HEADER_TEMPLATE = Arrays.asList(
            (byte)0,
            (byte)11, // changed by buildPacket
            (byte)0,
            (byte)0,
            (byte)0,
            (byte)0,
            (byte)0,
            (byte)0, (byte)0, (byte)0);

    // command block template starting with the "USBC" signature
    private static final byte[] VENDOR_REQUEST_TEMPLATE = {
            0x55, 0x53, 0x42, 0x43, 0x50, 0x60, 0x70, -0x80,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static final String TAG = "HW/" + AppLog.tagOf(HidTransport.class);
    /**
     * Used only as the component in a thrown SdkStatusException.
     */
    private ComponentId model;

    private static final int MSG_TYPE_INDEX = 6;
    private static final int STATUS_INDEX = 7;

    /**
     * Outgoing bytes, always a multiple of 64 long after buildPacket or queueTx; pollPacket
     * removes them from the front.
     */
    ArrayList<Byte> txQueue = new ArrayList<>();
    ArrayList<Byte> rxBuffer = new ArrayList<>(); // contains received data of current packet

    private byte[] payload = null;
    private static final int PACKET_SIZE = 64;
    /**
     * Total bytes expected on the wire, header included and rounded up to 64; it has meaning only
     * after the header is parsed.
     */
    private int paddedLength;

    /**
     * Payload length announced in the received header; it stays 0 until the header is parsed.
     */
    int rxLength = 0;
    /**
     * Set once the header has been checked and removed; nothing resets it.
     */
    boolean headerParsed = false;

    /**
     * Status byte of a WTE header as 0..255, valid only when wtePresent is set.
     */
    private int wteStatus = 0;
    private boolean wtePresent = false;

    protected HidTransport(ComponentId model) {
        this.model = model;
        this.paddedLength = Integer.MAX_VALUE;
    }

    /**
     * Big-endian split: 300 becomes {0, 0, 1, 44}.
     */
    static byte[] intToBytes(int value) {
        return new byte[] {
                (byte) ((value >>> 24) & 0xff),
                (byte) ((value >>> 16) & 0xff),
                (byte) ((value >>> 8) & 0xff),
                (byte) (value & 0xff)};
    }

    static byte[] toByteArray(List<Byte> byteList) {
        byte[] result = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            result[i] = byteList.get(i);
        }
        return result;
    }

    /**
     * Inverse of intToBytes, reading only the first four bytes. Masking with 0xff stops negative
     * bytes from sign-extending, so {0, 0, 0, -1} gives 255 rather than -1.
     */
    static int bytesToInt(byte[] value) {
        return (value[0] & 0xff) << 24 |
                (value[1] & 0xff) << 16 |
                (value[2] & 0xff) << 8 |
                value[3] & 0xff;
    }

    /**
     * Big-endian two byte value, so {1, 0} gives 256.
     */
    static short bytesToShort(byte[] value) {
        return (short)((value[0] & 0xff) << 8 | (value[1] & 0xff));
    }

    /**
     * True only when data is at least 13 bytes long and starts with the fixed response prefix.
     */
    static boolean isWtePackage(byte[] data) {
        byte[] WTS_RESPONSE_PREFIX = {0x55, 0x53, 0x42, 0x53, 0x50, 0x60, 0x70, -0x80, 0x00, 0x00, 0x00, 0x00, 0x00};

        if (data.length < 13) {
            return false;
        }
        for (int i = 0; i < 13; ++i) {
            if (data[i] != WTS_RESPONSE_PREFIX[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a packet out of an payload byte array.
     * After build packet using pollPacket to get the built list of packets.
     * Resulting packet size has to be a multiple of PACKET_SIZE.
     * So packets smaller to this multiple are filled with emptyness (0x00).
     */
    protected final void buildPacket(HidMessageType messageType, byte[] request) {
        // Any packets not yet polled are discarded.
        txQueue.clear();
        switch (messageType) {
            case HID_MESSAGE_TYPE_VENDOR_REQUEST:
                // Writes the second marker byte into the static template shared by all instances;
                // any other message type leaves whatever value was set last.
                HEADER_TEMPLATE.set(1, (byte)8);
                break;
            case HID_MESSAGE_TYPE_ASM:
                HEADER_TEMPLATE.set(1, (byte)11);
                break;
        }

        // Header order: the two marker bytes, then the request length as four big-endian bytes,
        // then template bytes 6 to 9. A 100 byte ASM request gives 10 + 100 = 110 bytes, padded to
        // 128, which is two packets.
        txQueue.addAll(HEADER_TEMPLATE.subList(0, 2));
        for (byte b : intToBytes(request.length)) {
            txQueue.add(b);
        }
        txQueue.addAll(HEADER_TEMPLATE.subList(6, 10));
        for (byte b : request) {
            txQueue.add(b);
        }

        // pad with 0 for 64byte blocks
        while (txQueue.size() % PACKET_SIZE != 0) {
            txQueue.add((byte) 0);
        }
    }

    /**
     * Every call appends to rxBuffer. Header handling happens exactly once, on the first call at
     * which the buffer holds at least the header size, so a header split across chunks is still
     * handled.
     */
    protected final void parseReceived(byte[] data) throws SdkStatusException{
        for (byte b : data) {
            rxBuffer.add(b);
        }

        // don't parse with rxbuffer < headersize
        if (rxBuffer.size() >= HEADER_TEMPLATE.size() && !headerParsed) {

            // check hardcoded hid header constants
            if (rxBuffer.get(0) != 0x00 ||
                    (rxBuffer.get(1) != 0x08 && rxBuffer.get(1) != 0x0b) ||
                    rxBuffer.get(2) != 0x00 ||
                    rxBuffer.get(3) != 0x00 ||
                    rxBuffer.get(MSG_TYPE_INDEX) > 0x04 ||
                    rxBuffer.get(8) != 0x00 ||
                    rxBuffer.get(9) != 0x00) {
                // Reached when the marker bytes, the high length bytes 2 and 3, the message type
                // or bytes 8 and 9 do not match. Because bytes 2 and 3 must be zero, any accepted
                // length is below 65536.
                LOG.beginEntry(TAG).appendRaw("ERROR_BT_PARSE_RX_BYTES").newline();
                throw new SdkStatusException(model, ERROR_BT_PARSE_RX_BYTES.getCode());
            }

            // formats the length from the received bytes
            rxLength = bytesToInt(toByteArray(rxBuffer.subList(2, 6)));

            // paddedLength counts header plus payload, rounded up to 64: rxLength 100 gives 110,
            // then 128.
            paddedLength = rxLength;
            // add the HID header length
            paddedLength += HEADER_TEMPLATE.size();

            // padding to block length
            while ((paddedLength % PACKET_SIZE) != 0) {
                paddedLength++;
            }

            // Message type 4 marks a WTE header, whose status byte is kept.
            if (rxBuffer.get(MSG_TYPE_INDEX) == 0x04) {
                LOG.beginEntry(TAG).appendString("WTE Package found").newline();
                wteStatus = rxBuffer.get(STATUS_INDEX);
                // Bytes are signed, so a status of 0xff reads as -1 and becomes 255.
                if (wteStatus < 0) {
                    wteStatus += 0x100;
                }
                wtePresent = true;
            }

            // remove the hid header
            rxBuffer.subList(0, HEADER_TEMPLATE.size()).clear();

            headerParsed = true;
            LOG.beginEntry(TAG).appendString("HID Header parsed : mRXlength set to ").appendInt(rxLength).newline();
        }
    }

    /**
     * Gives back a full USB-Bulk transport package (capped after every 64 bytes)
     */
    protected final byte[] pollPacket() {
        // Returns null once everything queued has been handed out. Otherwise it removes exactly 64
        // bytes from the front, relying on the queue length being a multiple of 64.
        if (txQueue.isEmpty()) {
            return null;
        }

        byte[] packet = new byte[(PACKET_SIZE)];

        for (int i = 0; i < PACKET_SIZE; i++) {
            packet[i] = txQueue.remove(0);
        }

        return packet;
    }

    /**
     * Creates a control request (processed over the USB Control channel).
     */
    protected final byte[] buildControlRequest(ControlRequest type, VendorRequest request, int value, int index) {
        // Works on a copy so the static template stays unchanged.
        byte[] req = Arrays.copyOf(VENDOR_REQUEST_TEMPLATE, VENDOR_REQUEST_TEMPLATE.length);

        // A positive value goes little-endian into bytes 8 and 9, and for IN requests byte 12 gets
        // 0x80; value 0 leaves all three zero.
        if (value > 0) {
            req[8] = (byte)value;
            req[9] = (byte)(value >> 8);

            if (type == SCSI_VR_REQUEST_IN) {
                req[12] = -0x80;
            }
        }

        req[14] = 0x10;
        req[15] = (byte)type.getCode();

        if (request != null) {
            req[18] = (byte) request.getCode();
        }

        // The same value is written again, big-endian, into bytes 19 and 20, keeping only the low
        // 16 bits; for value 16, byte 19 is 0 and byte 20 is 16.
        req[19] = (byte)(value >> 8);
        req[20] = (byte)value;

        // Index goes big-endian into bytes 21 and 22; zero is skipped because the template already
        // holds zeros there.
        if (index != 0) {
            req[21] = (byte)(index >> 8);
            req[22] = (byte)index;
        }
        return req;
    }

    /**
     * Adds a data response/request into the queue for sending it over the bulk transport channel.
     * Resulting data size is always a multiple of PACKET_SIZE.
     */
    protected final void queueTx(byte[] input) {
        // Same padding as buildPacket but with no header; the queue is cleared first.
        txQueue.clear();

        for (byte b : input) {
            txQueue.add(b);
        }

        // pad with 0 for 64byte blocks
        while (txQueue.size() % PACKET_SIZE != 0) {
            txQueue.add((byte) 0);
        }
    }

    /**
     * Returns the first rxLength bytes of the payload buffer and drops trailing padding. For
     * example, rxLength 100 with 118 bytes received after the header pads to 128 and copies 100.
     * Before a header is parsed, rxLength is 0 and the result is empty. If fewer bytes arrived,
     * missing ones come from zero padding up to the next multiple of 64, and indexes past that
     * throw IndexOutOfBoundsException.
     */
    protected final byte[] takePayload() {
        // pad with 0 to a multiple of the packet size
        while ((rxBuffer.size() % PACKET_SIZE) != 0) {
            rxBuffer.add((byte)0);
        }

        payload = new byte[rxLength];

        // copy the payload bytes
        for (int i = 0; i < rxLength; i++) {
            payload[i] = rxBuffer.get(i);
        }

        return payload;
    }

    /**
     * Null when no WTE header was seen, otherwise the status in 0..255.
     */
    protected final Integer getWteStatus() {
        return isWtePresent() ? wteStatus : null;
    }

    /**
     * True until the header is parsed, then true while fewer than paddedLength - 10 payload bytes
     * are buffered. rxLength 100 gives paddedLength 128, so reading stops once 118 bytes follow
     * the header.
     */
    protected final boolean canAcceptData() {
        if (!headerParsed) {
            return true;
        }

        int expectedAvailableDataCount = paddedLength - HEADER_TEMPLATE.size();
        int remainingDataCount = expectedAvailableDataCount - rxBuffer.size();

        if (remainingDataCount <= 0) {
            return false;
        }
        return true;
    }

    protected final boolean isWtePresent() {
        return wtePresent;
    }

}
