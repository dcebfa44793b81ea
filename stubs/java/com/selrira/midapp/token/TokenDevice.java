package com.selrira.midapp.token;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import static com.selrira.midapp.token.TokenAsm.*;

/**
 * Stand-in for the mIDentity Bluetooth hardware token (the device on the other end of the SDK's
 * RFCOMM link in app.activation.BluetoothConnection), which this project cannot have. It answers
 * the token protocol as HidTransport, BtDeviceTransport and BtDeviceManager speak it, on its own
 * thread per link, and keeps its own PIN state across links.
 *
 * Blocks are 64 bytes; every block either side sends is acknowledged by the other with one byte
 * 0x77. A packet from the host is a 10-byte header (00, 08 vendor or 0B ASM, 4-byte big-endian
 * payload length, 00 00 00 00) and its payload, padded to whole blocks.
 * <ul>
 * <li>Vendor (08): the payload is a control request, "USBC" 50 60 70 80, length at 8..9 (little
 * endian), type at 15 (C0 in, C1 out, 03 request sense), request at 18, value at 19..20 and index
 * at 21..22 (big endian). An IN request is answered with one data block and a status block, the
 * CSW "USBS" 50 60 70 80, residue 0 and a status byte (0 passed, 1 failed). Requests: 00 serial
 * (UTF-16LE), 2C product id (little endian), 5B a fresh 16-byte challenge, 5F the 2-byte big-endian
 * length of the property in index, 5E its value, 77 the battery level (one byte, percent). OUT 5D
 * is followed by its value's length in raw blocks, a property as tag (2 bytes), length (1) and
 * value; only the name DF31 (up to 32 bytes) is writable. Properties: DF31 name, DF09 Bluetooth
 * firmware "BT V4.20", 3 firmware "FW V2.15". A refused request fails its CSW and leaves sense
 * data (fixed format, key 05) for request sense.
 * <li>ASM (0B): the payload is a plain command in the format of {@link TokenAsm}; the answer is a
 * packet of the same header with message type 0, and before the answer to CONFIRM a WTE packet
 * (message type 4, status 1: the host waits up to 1 x 10 s for what follows). With the right PIN
 * the token then shows the text until the user presses its button ({@link #press}), sending another
 * WTE every 5 s; unpressed for a minute it answers USER_CONFIRMATION_TIMEOUT. SHOW does the same
 * with a text to be read.
 * </ul>
 * Connect with {@link #open}; the state is set only by the constructor and read only through the
 * protocol.
 */
public class TokenDevice {

    private static final int BLOCK = 64;
    private static final int ACK = 0x77;
    private static final byte[] COMMAND_SIGNATURE = {0x55, 0x53, 0x42, 0x43, 0x50, 0x60, 0x70, (byte) 0x80};
    private static final byte[] STATUS_SIGNATURE = {0x55, 0x53, 0x42, 0x53, 0x50, 0x60, 0x70, (byte) 0x80};
    private static final int TAG_NAME = 0xDF31;
    private static final int TAG_BT_VERSION = 0xDF09;
    private static final int TAG_FIRMWARE = 3;
    private static final int NAME_MAX_LENGTH = 32;
    private static final byte[] BT_VERSION = "BT V4.20".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] FIRMWARE = "FW V2.15".getBytes(StandardCharsets.US_ASCII);
    private static final int PRODUCT_ID = 0x4D49;
    private static final int BATTERY_LEVEL = 87;

    private final byte[] serial;
    private byte[] name;
    private int state;
    private byte[] pinHash;
    private byte[] pukHash;
    private int tries;
    private int pukTries = PUK_TRIES;
    private final SecureRandom random = new SecureRandom();
    private final SynchronousQueue<Boolean> button = new SynchronousQueue<>();

    /**
     * @param state a TokenAsm.STATE_* value: STATE_OK and STATE_BLOCKED take the PIN and the PUK,
     *              STATE_NEED_PIN the PUK alone (the PIN is set as transport PIN), STATE_NEED_PUK_PIN
     *              neither
     */
    public TokenDevice(String name, String serial, int state, String pin, String puk) {
        this.name = name.getBytes(StandardCharsets.UTF_8);
        this.serial = serial.getBytes(StandardCharsets.UTF_16LE);
        this.state = state;
        this.pinHash = state == STATE_OK || state == STATE_BLOCKED ? hash(pin.getBytes(StandardCharsets.US_ASCII)) : null;
        this.pukHash = state != STATE_NEED_PUK_PIN ? hash(puk.getBytes(StandardCharsets.US_ASCII)) : null;
        this.tries = state == STATE_BLOCKED ? 0 : PIN_TRIES;
    }

    /** The user presses the token's button: true once a text it shows is confirmed, false when none is shown within 10 s. */
    public boolean press() throws InterruptedException {
        return button.offer(true, 10, TimeUnit.SECONDS);
    }

    /**
     * Opens a link: the token writes to toHost from its own thread and reads what the host writes
     * to the returned stream. The link ends when the host closes either stream.
     */
    public PipedOutputStream open(PipedOutputStream toHost) {
        Link link = new Link(toHost);
        Thread thread = new Thread(link, "mIDentity token");
        thread.setDaemon(true);
        thread.start();
        return link;
    }

    /** One RFCOMM link; it is also the stream the host writes to. */
    private final class Link extends PipedOutputStream implements Runnable {
        private final LinkedBlockingQueue<Integer> fromHost = new LinkedBlockingQueue<>();
        private final PipedOutputStream toHost;
        private volatile boolean closed;
        private final byte[] sense = new byte[18];

        Link(PipedOutputStream toHost) {
            this.toHost = toHost;
            sense[0] = 0x70;
            sense[7] = 10;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("link closed");
            }
            for (int i = off; i < off + len; i++) {
                fromHost.add(b[i] & 0xff);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            closed = true;
            fromHost.add(-1);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    byte[] packet = readPacket();
                    byte[] payload = Arrays.copyOfRange(packet, 10, packet.length);
                    if (packet[1] == 0x08) {
                        vendorRequest(payload);
                    } else {
                        boolean shows = payload.length > 0 && (status(payload) == CONFIRM || status(payload) == SHOW);
                        if (shows) {
                            sendPacket(4, 1, new byte[0]);
                        }
                        byte[] reply = answer(payload);
                        // the text shows until the button is pressed: the host waits on, for a minute at most
                        for (int waited = 5; shows && status(reply) == OK && button.poll(5, TimeUnit.SECONDS) == null; waited += 5) {
                            if (waited < 60) {
                                sendPacket(4, 1, new byte[0]);
                            } else {
                                reply = message(USER_CONFIRMATION_TIMEOUT);
                            }
                        }
                        sendPacket(0, 0, reply);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the host has gone
            }
        }

        private void vendorRequest(byte[] request) throws IOException, InterruptedException {
            if (request.length < 23 || !Arrays.equals(COMMAND_SIGNATURE, Arrays.copyOf(request, 8))) {
                return;
            }
            int type = request[15] & 0xff;
            int value = (request[19] & 0xff) << 8 | request[20] & 0xff;
            int index = (request[21] & 0xff) << 8 | request[22] & 0xff;
            if (type == 0x03) {
                sendBlock(sense);
                sense[2] = sense[12] = 0;
                sendStatus(true);
            } else if (type == 0xC1) {
                byte[] data = new byte[(value + BLOCK - 1) / BLOCK * BLOCK];
                for (int i = 0; i < data.length; i += BLOCK) {
                    System.arraycopy(readBlock(), 0, data, i, BLOCK);
                }
                sendStatus(refuse(request[18] == 0x5D && setProperty(Arrays.copyOf(data, value))));
            } else {
                byte[] data = type == 0xC0 ? get(request[18] & 0xff, index) : null;
                sendBlock(data == null ? new byte[0] : data);
                sendStatus(refuse(data != null));
            }
        }

        /** A refused request leaves "illegal request, invalid field" as its sense. */
        private boolean refuse(boolean passed) {
            if (!passed) {
                sense[2] = 0x05;
                sense[12] = 0x24;
            }
            return passed;
        }

        private byte[] get(int request, int index) {
            byte[] property = property(index);
            switch (request) {
                case 0x00:
                    return serial;
                case 0x2C:
                    return new byte[] {(byte) PRODUCT_ID, (byte) (PRODUCT_ID >> 8)};
                case 0x5B:
                    byte[] challenge = new byte[16];
                    random.nextBytes(challenge);
                    return challenge;
                case 0x5F:
                    return property == null ? null : new byte[] {(byte) (property.length >> 8), (byte) property.length};
                case 0x5E:
                    return property;
                case 0x77:
                    return new byte[] {BATTERY_LEVEL};
                default:
                    return null;
            }
        }

        private byte[] readPacket() throws IOException, InterruptedException {
            byte[] first = readBlock();
            int length = (first[2] & 0xff) << 24 | (first[3] & 0xff) << 16 | (first[4] & 0xff) << 8 | first[5] & 0xff;
            byte[] packet = Arrays.copyOf(first, (10 + length + BLOCK - 1) / BLOCK * BLOCK);
            for (int i = BLOCK; i < packet.length; i += BLOCK) {
                System.arraycopy(readBlock(), 0, packet, i, BLOCK);
            }
            return Arrays.copyOf(packet, 10 + length);
        }

        /** Reads one block and acknowledges it. */
        private byte[] readBlock() throws IOException, InterruptedException {
            byte[] block = new byte[BLOCK];
            for (int i = 0; i < BLOCK; i++) {
                block[i] = (byte) take();
            }
            writeToHost(new byte[] {ACK});
            return block;
        }

        private void sendPacket(int messageType, int statusByte, byte[] payload) throws IOException, InterruptedException {
            byte[] packet = new byte[(10 + payload.length + BLOCK - 1) / BLOCK * BLOCK];
            packet[1] = 0x0B;
            for (int i = 0; i < 4; i++) {
                packet[2 + i] = (byte) (payload.length >> (24 - 8 * i));
            }
            packet[6] = (byte) messageType;
            packet[7] = (byte) statusByte;
            System.arraycopy(payload, 0, packet, 10, payload.length);
            for (int i = 0; i < packet.length; i += BLOCK) {
                sendBlock(Arrays.copyOfRange(packet, i, i + BLOCK));
            }
        }

        private void sendStatus(boolean passed) throws IOException, InterruptedException {
            byte[] csw = Arrays.copyOf(STATUS_SIGNATURE, 13);
            csw[12] = (byte) (passed ? 0 : 1);
            sendBlock(csw);
        }

        /** Sends one block (padded) and waits for the host's acknowledgement. */
        private void sendBlock(byte[] data) throws IOException, InterruptedException {
            writeToHost(Arrays.copyOf(data, BLOCK));
            take();
        }

        private int take() throws IOException, InterruptedException {
            int b = fromHost.take();
            if (b < 0) {
                throw new IOException("link closed");
            }
            return b;
        }

        /**
         * A Java pipe refuses a write while the thread that last read from it has ended; the SDK
         * reads every block on a new short-lived thread, so the write is tried again until the
         * next reader is there (or 10 s have passed, or the host has closed the link).
         */
        private void writeToHost(byte[] data) throws IOException, InterruptedException {
            for (int attempt = 0; ; attempt++) {
                try {
                    toHost.write(data);
                    toHost.flush();
                    return;
                } catch (IOException e) {
                    if (closed || attempt == 2000) {
                        throw e;
                    }
                    Thread.sleep(5);
                }
            }
        }
    }

    private synchronized byte[] property(int tag) {
        return tag == TAG_NAME ? name : tag == TAG_BT_VERSION ? BT_VERSION : tag == TAG_FIRMWARE ? FIRMWARE : null;
    }

    private synchronized boolean setProperty(byte[] data) {
        if (data.length < 3 || ((data[0] & 0xff) << 8 | data[1] & 0xff) != TAG_NAME
                || (data[2] & 0xff) > NAME_MAX_LENGTH || data.length < 3 + (data[2] & 0xff)) {
            return false;
        }
        name = Arrays.copyOfRange(data, 3, 3 + (data[2] & 0xff));
        return true;
    }

    /** Answers one ASM command. */
    synchronized byte[] answer(byte[] command) {
        List<byte[]> f = fields(command);
        int count = f.size();
        switch (command.length == 0 ? -1 : status(command)) {
            case STATUS:
                return message(OK, new byte[] {(byte) state}, new byte[] {(byte) tries},
                        new byte[] {PIN_MIN_LENGTH}, new byte[] {PIN_MAX_LENGTH});
            case VERIFY_PIN:
                return count != 1 ? message(INVALID_PARAMETER) : verify(f.get(0));
            case CHANGE_PIN:
                if (count != 2) {
                    return message(INVALID_PARAMETER);
                }
                if (!digits(f.get(1), PIN_MIN_LENGTH, PIN_MAX_LENGTH)) {
                    return message(INVALID_NEW_PIN_FORMAT);
                }
                byte[] changed = verify(f.get(0));
                if (status(changed) == OK) {
                    pinHash = hash(f.get(1));
                }
                return changed;
            case SET_TRANSPORT_PIN:
                if (state != STATE_NEED_PIN && state != STATE_NEED_PUK_PIN) {
                    return message(INVALID_STATE);
                }
                if (count != (state == STATE_NEED_PIN ? 1 : 2)) {
                    return message(INVALID_PARAMETER);
                }
                if (!digits(f.get(0), PIN_MIN_LENGTH, PIN_MAX_LENGTH)
                        || count == 2 && !digits(f.get(1), PUK_MIN_LENGTH, PUK_MAX_LENGTH)) {
                    return message(INVALID_NEW_PIN_FORMAT);
                }
                pinHash = hash(f.get(0));
                if (count == 2) {
                    pukHash = hash(f.get(1));
                    pukTries = PUK_TRIES;
                }
                state = STATE_OK;
                tries = PIN_TRIES;
                return message(OK);
            case UNBLOCK_PIN:
                if (count != 2) {
                    return message(INVALID_PARAMETER);
                }
                if (state != STATE_OK && state != STATE_BLOCKED) {
                    return message(INVALID_STATE);
                }
                if (!digits(f.get(1), PIN_MIN_LENGTH, PIN_MAX_LENGTH)) {
                    return message(INVALID_NEW_PIN_FORMAT);
                }
                if (pukTries == 0 || !MessageDigest.isEqual(pukHash, hash(f.get(0)))) {
                    pukTries = Math.max(0, pukTries - 1);
                    return message(INVALID_PUK, new byte[] {(byte) pukTries});
                }
                pukTries = PUK_TRIES;
                pinHash = hash(f.get(1));
                state = STATE_OK;
                tries = PIN_TRIES;
                return message(OK, new byte[] {(byte) tries});
            case SHOW:
                return count != 1 ? message(INVALID_PARAMETER) : message(OK);
            case CONFIRM:
                if (count != 2) {
                    return message(INVALID_PARAMETER);
                }
                byte[] confirmed = verify(f.get(0));
                return status(confirmed) != OK ? confirmed : message(OK, new byte[] {(byte) tries}, hash(f.get(1)));
            default:
                return message(INVALID_PARAMETER);
        }
    }

    private byte[] verify(byte[] pin) {
        if (state == STATE_BLOCKED) {
            return message(PIN_BLOCKED, new byte[] {0});
        }
        if (state != STATE_OK) {
            return message(INVALID_STATE);
        }
        if (MessageDigest.isEqual(pinHash, hash(pin))) {
            tries = PIN_TRIES;
            return message(OK, new byte[] {(byte) tries});
        }
        if (--tries == 0) {
            state = STATE_BLOCKED;
            return message(PIN_BLOCKED, new byte[] {0});
        }
        return message(INVALID_PIN, new byte[] {(byte) tries});
    }

    private static boolean digits(byte[] value, int min, int max) {
        if (value.length < min || value.length > max) {
            return false;
        }
        for (byte b : value) {
            if (b < '0' || b > '9') {
                return false;
            }
        }
        return true;
    }

    private static byte[] hash(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
