package com.selrira.midapp.token;

import app.activation.AesCodec;
import app.activation.BtDeviceManager;
import app.activation.CtrCipher;
import app.activation.SdkProxy;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the ASM command format of the mIDentity Bluetooth token, which the SDK's native
 * core builds and which no Java file shows: the plain format that {@link TokenDevice} answers,
 * with the helpers the native core's stand-in (SdkInterface) uses to build a command, send it
 * through {@code SdkProxy.SendAsmDataCall.sendAsmData} and read the reply.
 *
 * Command: one command byte, then its fields. Reply: one status byte (an app.bridge.model.AstStatus
 * code), then its fields. A field is one length byte (0..255) and that many bytes. PINs and PUKs
 * are ASCII digits.
 *
 * <pre>
 * STATUS            ()                 OK [state] [PIN tries left] [PIN min length] [PIN max length]
 * VERIFY_PIN        (pin)              OK | INVALID_PIN | PIN_BLOCKED, each [PIN tries left]; INVALID_STATE
 * CHANGE_PIN        (pin, new PIN)     INVALID_NEW_PIN_FORMAT (no try spent); else as VERIFY_PIN
 * SET_TRANSPORT_PIN (new PIN[, PUK])   OK | INVALID_STATE | INVALID_PARAMETER | INVALID_NEW_PIN_FORMAT
 * UNBLOCK_PIN       (PUK, new PIN)     OK [PIN tries left] | INVALID_PUK [PUK tries left] | INVALID_NEW_PIN_FORMAT
 *                                      | INVALID_STATE
 * CONFIRM           (pin, text)        a WTE packet first; then as VERIFY_PIN, OK (once the user pressed the
 *                                      button) with a second field, the SHA-256 of the text the token
 *                                      showed and signed off; USER_CONFIRMATION_TIMEOUT unpressed
 * SHOW              (text)             a WTE packet first; OK once the user pressed the button after
 *                                      reading the text; USER_CONFIRMATION_TIMEOUT unpressed
 * any other, or other field counts    INVALID_PARAMETER
 * </pre>
 *
 * The state is an app.bridge.model.SmartCardStatus code: 4 OK (PIN and PUK set), 2 transport PIN
 * state needing a new PIN (the PUK is set), 3 transport PIN state needing a new PIN and a new PUK,
 * 0 blocked (three wrong PINs in a row; only UNBLOCK_PIN helps). A right PIN resets the tries to 3.
 * SET_TRANSPORT_PIN takes the PIN alone in state 2 and the PIN with a PUK in state 3, and leaves
 * state 4. PIN: 4 to 8 digits; PUK: 8 to 12 digits. Three wrong PUKs in a row block the PUK for
 * good (INVALID_PUK with 0 tries left); a right one resets its tries to 3.
 *
 * On the way the bridge decrypts the command with its challenge cipher (AES-CTR, the 16-byte
 * challenge of the token as counter, CtrCipher's key) before it goes to the token, and encrypts
 * the reply with the same cipher after it; the token sees plain commands. {@link #exchange} does
 * the native core's side of that: it reads the bridge's cipher (as the native core reaches Java
 * fields through JNI), encrypts the command, sends it and decrypts the reply.
 */
public final class TokenAsm {

    public static final int STATUS = 0x01;
    public static final int VERIFY_PIN = 0x02;
    public static final int CHANGE_PIN = 0x03;
    public static final int SET_TRANSPORT_PIN = 0x04;
    public static final int UNBLOCK_PIN = 0x05;
    public static final int CONFIRM = 0x06;
    public static final int SHOW = 0x07;

    /** Reply statuses: the codes of app.bridge.model.AstStatus. */
    public static final int OK = 0;
    public static final int USER_CONFIRMATION_TIMEOUT = 5;
    public static final int INVALID_PIN = 6;
    public static final int INVALID_NEW_PIN_FORMAT = 7;
    public static final int INVALID_PUK = 18;
    public static final int INVALID_STATE = 23;
    public static final int INVALID_PARAMETER = 25;
    public static final int PIN_BLOCKED = 40;

    /** Token states: the codes of app.bridge.model.SmartCardStatus. */
    public static final int STATE_BLOCKED = 0;
    public static final int STATE_NEED_PIN = 2;
    public static final int STATE_NEED_PUK_PIN = 3;
    public static final int STATE_OK = 4;

    public static final int PIN_TRIES = 3;
    public static final int PUK_TRIES = 3;
    public static final int PIN_MIN_LENGTH = 4;
    public static final int PIN_MAX_LENGTH = 8;
    public static final int PUK_MIN_LENGTH = 8;
    public static final int PUK_MAX_LENGTH = 12;

    private TokenAsm() {
    }

    /** A command: the command byte and each field with its length byte. */
    public static byte[] command(int command, byte[]... fields) {
        return message(command, fields);
    }

    static byte[] message(int head, byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        for (byte[] field : fields) {
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    /** The status (or, of a command, the command byte). */
    public static int status(byte[] message) {
        return message[0] & 0xff;
    }

    /** The fields after the first byte; a field cut short ends the list. */
    public static List<byte[]> fields(byte[] message) {
        List<byte[]> fields = new ArrayList<>();
        int i = 1;
        while (i < message.length && i + 1 + (message[i] & 0xff) <= message.length) {
            fields.add(Arrays.copyOfRange(message, i + 1, i + 1 + (message[i] & 0xff)));
            i += 1 + (message[i] & 0xff);
        }
        return fields;
    }

    /**
     * Sends a plain command to the connected token through SdkProxy and returns the plain reply,
     * or null when the bridge gave none (it has raised its alert then).
     */
    public static byte[] exchange(byte[] command) throws SdkStatusException {
        byte[] counter;
        byte[] key;
        try {
            Object cipher = read(BtDeviceManager.class, read(SdkProxy.class, null, "bridge"), "challenge");
            counter = ((byte[]) read(CtrCipher.class, cipher, "counter")).clone();
            key = (byte[]) read(CtrCipher.class, null, "KEY");
        } catch (ReflectiveOperationException | RuntimeException e) {
            // not connected: no bridge or no challenge yet; the bridge itself refuses the command
            return SdkProxy.SendAsmDataCall.sendAsmData(command);
        }
        byte[] reply = SdkProxy.SendAsmDataCall.sendAsmData(AesCodec.encrypt(key, counter, command));
        if (reply == null) {
            return null;
        }
        // the bridge's counter moved on by the blocks of the command before it encrypted the reply
        BigInteger next = new BigInteger(1, counter).add(BigInteger.valueOf((command.length + 15) / 16));
        byte[] nextCounter = new byte[16];
        byte[] digits = next.toByteArray();
        int n = Math.min(16, digits.length);
        System.arraycopy(digits, digits.length - n, nextCounter, 16 - n, n);
        return AesCodec.decrypt(key, nextCounter, reply);
    }

    private static Object read(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
