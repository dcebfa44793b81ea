package com.selrira.midapp.ast.sdk.sdkapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Part of the stand-in for the SDK's native core ({@link SdkInterface}): the store of the virtual
 * device, kept in the app's private files at {@code <filesDir>/nb/device.properties} (a
 * java.util.Properties file) so that it survives restarts. It holds one account per activated
 * user: {@code accounts=N} and per account i:
 * <pre>
 * account.i.product      VIRTUALDEVICE (software, PIN kept here) or MIDENTITY (token, PIN on the token)
 * account.i.user         user id
 * account.i.device       device id the server gave at activation
 * account.i.secret       the device's OTP secret from the server, 64 hex digits
 * account.i.serial       MIDENTITY only: the token's serial number
 * account.i.salt         VIRTUALDEVICE only: 16 random bytes, hex
 * account.i.pin          VIRTUALDEVICE only: PBKDF2-HMAC-SHA256(PIN, salt, 10000 rounds, 256 bits), hex
 * account.i.tries        PIN tries left (3 after a right PIN; 0 = blocked)
 * account.i.certificate  the account's self-signed X.509 certificate (DER, Base64)
 * account.i.property.NAME  property values last read or written (KS.DeviceName ...)
 * </pre>
 */
final class VirtualDeviceStore {

    static final String VIRTUALDEVICE = "VIRTUALDEVICE";
    static final String MIDENTITY = "MIDENTITY";
    static final int PIN_TRIES = 3;

    static final class Account {
        String product;
        String user;
        int device;
        byte[] secret;
        String serial;
        byte[] salt;
        byte[] pin;
        int tries = PIN_TRIES;
        byte[] certificate;
        final Map<String, String> properties = new HashMap<>();

        boolean blocked() {
            return tries <= 0;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    final List<Account> accounts = new ArrayList<>();
    private final File file;

    private VirtualDeviceStore(File file) {
        this.file = file;
    }

    static VirtualDeviceStore load(File file) throws IOException {
        VirtualDeviceStore store = new VirtualDeviceStore(file);
        if (!file.exists()) {
            return store;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        int count = Integer.parseInt(p.getProperty("accounts", "0"));
        for (int i = 0; i < count; i++) {
            String k = "account." + i + ".";
            Account a = new Account();
            a.product = p.getProperty(k + "product");
            a.user = p.getProperty(k + "user");
            a.device = Integer.parseInt(p.getProperty(k + "device"));
            a.secret = hex(p.getProperty(k + "secret"));
            a.serial = p.getProperty(k + "serial");
            a.salt = hex(p.getProperty(k + "salt"));
            a.pin = hex(p.getProperty(k + "pin"));
            a.tries = Integer.parseInt(p.getProperty(k + "tries", String.valueOf(PIN_TRIES)));
            String cert = p.getProperty(k + "certificate");
            a.certificate = cert == null ? null : Base64.getDecoder().decode(cert);
            for (String name : p.stringPropertyNames()) {
                if (name.startsWith(k + "property.")) {
                    a.properties.put(name.substring((k + "property.").length()), p.getProperty(name));
                }
            }
            store.accounts.add(a);
        }
        return store;
    }

    /** Writes the file (through a temporary file); false, with the reason logged, when that failed. */
    synchronized boolean save() {
        Properties p = new Properties();
        p.setProperty("accounts", String.valueOf(accounts.size()));
        for (int i = 0; i < accounts.size(); i++) {
            String k = "account." + i + ".";
            Account a = accounts.get(i);
            p.setProperty(k + "product", a.product);
            p.setProperty(k + "user", a.user);
            p.setProperty(k + "device", String.valueOf(a.device));
            p.setProperty(k + "secret", hex(a.secret));
            p.setProperty(k + "tries", String.valueOf(a.tries));
            if (a.serial != null) {
                p.setProperty(k + "serial", a.serial);
            }
            if (a.pin != null) {
                p.setProperty(k + "salt", hex(a.salt));
                p.setProperty(k + "pin", hex(a.pin));
            }
            if (a.certificate != null) {
                p.setProperty(k + "certificate", Base64.getEncoder().encodeToString(a.certificate));
            }
            for (Map.Entry<String, String> e : a.properties.entrySet()) {
                p.setProperty(k + "property." + e.getKey(), e.getValue());
            }
        }
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, "virtual device of the SDK's native core stand-in");
        } catch (IOException e) {
            System.err.println("nb: cannot write " + tmp + ": " + e);
            return false;
        }
        return tmp.renameTo(file);
    }

    /** The account of the product and user, or, with no user given, the product's only account. */
    synchronized Account find(String product, String user) {
        List<Account> mine = new ArrayList<>();
        for (Account a : accounts) {
            if (a.product.equals(product) && (user == null || user.isEmpty() || a.user.equals(user))) {
                mine.add(a);
            }
        }
        return mine.size() == 1 ? mine.get(0) : null;
    }

    synchronized Account token(String serial) {
        for (Account a : accounts) {
            if (a.product.equals(MIDENTITY) && a.serial.equals(serial)) {
                return a;
            }
        }
        return null;
    }

    synchronized ArrayList<String> users(String product) {
        ArrayList<String> users = new ArrayList<>();
        for (Account a : accounts) {
            if (a.product.equals(product)) {
                users.add(a.user);
            }
        }
        return users;
    }

    /** Sets a new PIN (a fresh salt and its hash) and resets the tries. */
    static void setPin(Account a, byte[] pin) {
        a.salt = new byte[16];
        random.nextBytes(a.salt);
        a.pin = hash(a.salt, pin);
        a.tries = PIN_TRIES;
    }

    /**
     * Checks the PIN of a software account and counts a wrong one: OK (tries back to 3),
     * INVALID_PIN while tries are left, PIN_BLOCKED on the third wrong PIN and on any PIN once blocked.
     * The PIN is derived first, so a blocked account answers no sooner than any other.
     */
    synchronized String checkPin(Account a, byte[] pin) {
        boolean right = MessageDigest.isEqual(a.pin, hash(a.salt, pin == null ? new byte[0] : pin));
        if (a.blocked()) {
            return "PIN_BLOCKED";
        }
        if (right) {
            if (a.tries != PIN_TRIES) {
                a.tries = PIN_TRIES;
                save();
            }
            return "OK";
        }
        a.tries--;
        save();
        return a.blocked() ? "PIN_BLOCKED" : "INVALID_PIN";
    }

    private static byte[] hash(byte[] salt, byte[] pin) {
        try {
            char[] chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(pin)).toString().toCharArray();
            PBEKeySpec spec = new PBEKeySpec(chars, salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String text) {
        if (text == null) {
            return null;
        }
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /**
     * A self-signed X.509 (v1) certificate in DER for the account: subject and issuer CN = user id,
     * serial = device id, valid for a year, on a fresh P-256 key signed with SHA256withECDSA.
     */
    static byte[] certificate(String user, int device) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair keys = generator.generateKeyPair();
            byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
            byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 0x04, 0x03}),
                    der(0x0C, user.getBytes(StandardCharsets.UTF_8)))));
            SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            byte[] validity = der(0x30, der(0x17, utc.format(new Date(now)).getBytes(StandardCharsets.US_ASCII)),
                    der(0x17, utc.format(new Date(now + 365L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
            byte[] tbs = der(0x30, der(0x02, BigInteger.valueOf(device).toByteArray()), algorithm, name, validity, name,
                    keys.getPublic().getEncoded());
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keys.getPrivate());
            signer.update(tbs);
            byte[] signature = signer.sign();
            byte[] bits = new byte[signature.length + 1];
            System.arraycopy(signature, 0, bits, 1, signature.length);
            return der(0x30, tbs, algorithm, der(0x03, bits));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length < 128) {
            out.write(length);
        } else {
            byte[] digits = BigInteger.valueOf(length).toByteArray();
            int skip = digits[0] == 0 ? 1 : 0;
            out.write(0x80 | (digits.length - skip));
            out.write(digits, skip, digits.length - skip);
        }
        out.write(body.toByteArray(), 0, length);
        return out.toByteArray();
    }
}
