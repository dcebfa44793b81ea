/*
 * Checks the token link's byte level against in-memory streams. HidTransport splits an outgoing
 * payload into 64-byte blocks behind a header and parses a received block back into its payload.
 * CtrCipher encrypts and decrypts in counter mode from a 16-byte counter. BluetoothConnection and
 * BtDeviceTransport exchange a request, its reply blocks and one-byte acknowledgements. The
 * connection's private streams are swapped by reflection, so no socket is opened, and failures are
 * checked by the sub-code of the SdkStatusException they throw.
 */
package app.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The token's block framing, its acknowledgements and the counter-mode cipher around them. */
@RunWith(RobolectricTestRunner.class)
public class TokenTransportTest {

    /**
     * Padded with zeros to a full 64-byte block, this is the block the token sends after the
     * serial number in the vendor request test.
     */
    private static final byte[] CSW = {0x55, 0x53, 0x42, 0x53, 0x50, 0x60, 0x70, -0x80, 0, 0, 0, 0, 0};

    @Test
    public void framesPayloadInBlocksAndParsesTheReply() throws Exception {
        HidTransport tx = new HidTransport(ComponentId.HARDWARE_DEVICE);
        // A 70-byte payload: the header carries type byte 0x0B at offset 1 and length 70 at offset
        // 5, it fills two 64-byte blocks, and then pollPacket gives null.
        tx.buildPacket(HidMessageType.HID_MESSAGE_TYPE_ASM, new byte[70]);
        byte[] first = tx.pollPacket();
        assertArrayEquals(new byte[] {0, 0x0B, 0, 0, 0, 70, 0, 0, 0, 0}, Arrays.copyOf(first, 10));
        assertEquals(64, tx.pollPacket().length);
        assertNull(tx.pollPacket());

        HidTransport rx = new HidTransport(ComponentId.HARDWARE_DEVICE);
        byte[] block = new byte[64];
        // A reply block with type byte 0x08, a declared length of 3, and its payload from offset
        // 10, after the header.
        block[1] = 0x08;
        block[5] = 3;
        block[10] = 7; block[11] = 8; block[12] = 9;
        rx.parseReceived(block);
        // All 3 declared bytes came in this one block, so the transport takes no more data until
        // the payload is taken.
        assertEquals(false, rx.canAcceptData());
        assertArrayEquals(new byte[] {7, 8, 9}, rx.takePayload());

        // The same block with type byte 0x05 is refused with the parse error.
        block[1] = 0x05;
        try {
            new HidTransport(ComponentId.HARDWARE_DEVICE).parseReceived(block);
            fail();
        } catch (SdkStatusException e) {
            assertEquals(CryptoErrorCode.ERROR_BT_PARSE_RX_BYTES.getCode(), e.subCode);
        }
    }

    @Test
    public void counterModeRoundTripsAndRefusesShortCounter() throws Exception {
        byte[] counter = new byte[16];
        // With 0xff in the last byte, the increment carries into byte 14, as asserted below.
        counter[15] = (byte) 0xff;
        // 19 bytes, which is one 16-byte block and 3 more, so the round trip also covers a partial
        // last block.
        byte[] plain = "ASM command of 20 b".getBytes();
        // Each cipher gets its own copy, so both start from the same counter and incrementCounter
        // works on the untouched original.
        byte[] cipher = new CtrCipher(ComponentId.HARDWARE_DEVICE, counter.clone()).encrypt(plain);
        assertArrayEquals(plain, new CtrCipher(ComponentId.HARDWARE_DEVICE, counter.clone()).decrypt(cipher));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}, CtrCipher.incrementCounter(counter));
        try {
            new CtrCipher(ComponentId.HARDWARE_DEVICE, new byte[15]);
            fail();
        } catch (SdkStatusException e) {
            assertEquals(CryptoErrorCode.ERROR_CRYPTOGUARD_INVALID_IV_LENGTH.getCode(), e.subCode);
        }
    }

    @Test
    public void vendorRequestIsAcknowledgedBothWays() throws Exception {
        byte[] serial = new byte[64];
        serial[0] = 'A'; serial[2] = '7';
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        // What the token sends, in order: the acknowledgement byte 0x77, the serial block with 'A'
        // at offset 0 and '7' at offset 2, then the closing block.
        device.write(0x77);
        device.write(serial);
        device.write(Arrays.copyOf(CSW, 64));
        ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
        BluetoothConnection connection = new BluetoothConnection(ComponentId.HARDWARE_DEVICE, new BtDeviceManager(null));
        set(connection, "inputStream", new ByteArrayInputStream(device.toByteArray()));
        set(connection, "outputStream", fromHost);

        byte[] value = new BtDeviceTransport(ComponentId.HARDWARE_DEVICE, connection, 2000)
                .getProperty(BtDeviceTransport.PropertyKey.SerialNumber);
        assertArrayEquals("A7".getBytes(), value);

        byte[] request = fromHost.toByteArray();
        // 66 bytes: one 64-byte request block with type 0x08 and length 23 in its header, then
        // 0x77 once for each of the two blocks received.
        assertEquals(66, request.length);
        assertArrayEquals(new byte[] {0, 0x08, 0, 0, 0, 23, 0, 0, 0, 0, 0x55, 0x53, 0x42, 0x43}, Arrays.copyOf(request, 14));
        assertEquals(0x77, request[64]);
        assertEquals(0x77, request[65]);

        set(connection, "inputStream", new ByteArrayInputStream(new byte[] {0x42}));
        try {
            // Any other byte where an acknowledgement is awaited fails with the mismatch code.
            connection.awaitAck(2000);
            fail();
        } catch (SdkStatusException e) {
            assertEquals(CryptoErrorCode.ERROR_BT_ACKNOWLEDGE_MISMATCH.getCode(), e.subCode);
        }
    }

    @Test
    public void aSilentLinkTimesOutAndABrokenOneFailsTheRead() throws Exception {
        BluetoothConnection connection = new BluetoothConnection(ComponentId.HARDWARE_DEVICE, new BtDeviceManager(null));
        ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
        set(connection, "outputStream", fromHost);
        // A pipe that nothing has written to blocks its reader, so readResponse can only end by
        // its 100 limit.
        PipedOutputStream late = new PipedOutputStream();
        set(connection, "inputStream", new PipedInputStream(late));
        try {
            connection.readResponse(100);
            fail();
        } catch (SdkStatusException e) {
            assertEquals(CryptoErrorCode.ERROR_BT_ACKNOWLEDGE_TIMEOUT.getCode(), e.subCode);
        }
        // the token answers after the timeout: the reader that gave up does not wake this thread later
        late.write(new byte[64]);
        // The pipe's default 1024-byte buffer holds these 64 bytes, so the write returns without a
        // reader, and the sleep gives the abandoned read time to act.
        late.flush();
        Thread.sleep(500);

        PipedInputStream broken = new PipedInputStream();
        broken.close();
        set(connection, "inputStream", broken);
        try {
            connection.readResponse(2000);
            fail();
        } catch (SdkStatusException e) {
            assertEquals(CryptoErrorCode.ERROR_BT_IO_ERROR_DURING_READ.getCode(), e.subCode);
        }
        // Neither failed read made the host write anything, not even an acknowledgement.
        assertEquals(0, fromHost.size());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the target's own class, so an inherited field is not
        // found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
