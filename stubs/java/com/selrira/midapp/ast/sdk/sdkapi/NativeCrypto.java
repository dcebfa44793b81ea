/*
 * Keystore and identity calls are queued on one daemon worker thread, so they run one at a time in
 * call order and report only through the registered callbacks. Media, messaging and token calls
 * run on the caller's thread and return their status directly. Handles count up from 1 and map to
 * sessions in a concurrent map until destroy removes them. A handle whose session is of another
 * kind gives INVALID_PARAMETER.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import app.activation.ConfigStorage;
import app.bridge.model.AstStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native core's crypto (keystore, messaging identity, media, messaging security,
 * access tokens, server node information), handing the work to the JDK's javax.crypto and
 * java.security. SdkInterface's crypto entry points call into it one line each.
 *
 * Keystore: the file nb_keystore in the app's private files holds the tries left, a salt, the
 * PBKDF2 hash of the password and a random master key sealed (AES-GCM) with a second key from the
 * same PBKDF2 run. The right password opens the keystore (the master key is then held in memory);
 * a wrong one costs a try, and with none left the keystore is blocked until it is reset. Reset sets
 * a new password and master key, so the identity sealed with the old one is dropped. Results go to
 * the PasswordCallbackDispatcher rows given at registration, on a worker thread; the two counts of
 * open and change are the tries left and the tries allowed.
 *
 * Identity: an RSA key pair with a self-signed X.509 certificate (DER written here), kept in
 * nb_identity as the certificate and the private key sealed with the master key. Export: the
 * certificate and key sealed with a key derived (PBKDF2) from the export password; import opens
 * such a blob, a wrong password giving INVALID_PASSWORD; the origin (LOCAL or SERVER) only says
 * where the blob comes from or goes, and both are handled alike. Results go to the SdkCallbackRouter
 * rows.
 *
 * Media: encryption with a fresh AES-CTR key and HMAC-SHA256 key per media, both wrapped (RSA-OAEP)
 * for the identity; the final output is the parameter the decryptor's init takes (wrapped keys, IV,
 * HMAC), and the decryptor's final checks the HMAC. Signing: SHA256withRSA with the identity's key;
 * the final output is the signature block (signature and its 4-byte length) that follows the media,
 * and the verifier, given the signer's certificate (self-signed, so its own root), takes the media
 * with that block and gives back the media once the signature holds.
 * Messaging security: AES-GCM with the key wrapped for each recipient certificate of the envelope
 * (none: the own identity); sign gives data, signer certificate and signature in one message, and
 * verify gives back the data and the certificate. Access token: claims (nonce, issue time) and an
 * HMAC-SHA256 over them with a key derived from the keystore's master key. Server nodes: GET /nodes
 * of the server named by sdk_config.xml's serverUrl.
 *
 * Status ints are AstStatus codes (the node information: 0 found, 1 not available).
 */
final class NativeCrypto {

    private static final int OK = AstStatus.OK.getCode();
    private static final int MAX_TRIES = 3;
    private static final byte[] SHA256_WITH_RSA = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b};
    private static final byte[] COMMON_NAME = {0x55, 0x04, 0x03};

    private static final SecureRandom random = new SecureRandom();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NativeCrypto");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    private static volatile Object[][] keystoreCallbacks;
    private static volatile Object[][] messagingCallbacks;
    /** The open keystore's master key and the file it was opened from. */
    private static volatile byte[] masterKey;
    private static volatile File openedFrom;

    private NativeCrypto() {
    }

    /** A status other than OK, raised inside an operation. */
    private static final class Failure extends Exception {
        final AstStatus status;

        Failure(AstStatus status) {
            this.status = status;
        }
    }

    private interface Operation {
        void run() throws Exception;
    }

    private static final class Identity {
        final byte[] certificate;
        final X509Certificate x509;
        PrivateKey key;

        Identity(byte[] certificate) throws GeneralSecurityException {
            this.certificate = certificate;
            this.x509 = x509(certificate);
        }
    }

    /** State behind one handle. */
    private static final class Session {
        final String kind;
        Cipher cipher;
        Mac mac;
        byte[] parameter;
        Signature signature;
        ByteArrayOutputStream buffer;

        Session(String kind) {
            this.kind = kind;
        }
    }

    // registration and events

    static void registerKeystorage(Object[][] callbacks) {
        keystoreCallbacks = callbacks;
    }

    static void registerMessaging(Object[][] callbacks) {
        messagingCallbacks = callbacks;
    }

    /** Calls the registered static method of that name, as the native core calls its Java side. */
    private static void emit(Object[][] callbacks, String name, Object... args) {
        for (Object[] row : callbacks == null ? new Object[0][] : callbacks) {
            for (Method method : ((Class<?>) row[0]).getDeclaredMethods()) {
                if (method.getName().equals(name) && name.equals(row[1])) {
                    try {
                        method.invoke(null, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static int code(Operation operation) {
        try {
            operation.run();
            return OK;
        } catch (Failure f) {
            return f.status.getCode();
        } catch (AEADBadTagException | SignatureException e) {
            return AstStatus.NEGATIVE.getCode();
        } catch (Exception e) {
            return AstStatus.INVALID_PARAMETER.getCode();
        }
    }

    // keystore

    private static File file(String name) {
        return new File(ContextHolder.INSTANCE.getContext().getFilesDir(), name);
    }

    private static byte[] read(File file) throws IOException {
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static byte[] pbkdf2(byte[] password, byte[] salt) throws GeneralSecurityException {
        char[] chars = new char[password.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (password[i] & 0xff);
        }
        PBEKeySpec spec = new PBEKeySpec(chars, salt, 10000, 512);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /** Writes the keystore for the password around the given master key, which becomes the open one. */
    private static void store(byte[] password, byte[] key) throws Exception {
        byte[] salt = bytes(16);
        byte[] hash = pbkdf2(password, salt);
        File file = file("nb_keystore");
        Files.write(file.toPath(), concat(new byte[] {MAX_TRIES}, salt, Arrays.copyOf(hash, 32),
                seal(Arrays.copyOfRange(hash, 32, 64), key)));
        masterKey = key;
        openedFrom = file;
    }

    /** Checks the password against the stored hash and opens the keystore; a wrong one costs a try. */
    private static int unlock(byte[] password, byte[] store) throws Exception {
        if (store[0] == 0) {
            return AstStatus.PASSWORD_BLOCKED.getCode();
        }
        byte[] hash = pbkdf2(password, Arrays.copyOfRange(store, 1, 17));
        if (!MessageDigest.isEqual(Arrays.copyOf(hash, 32), Arrays.copyOfRange(store, 17, 49))) {
            store[0]--;
            Files.write(file("nb_keystore").toPath(), store);
            return (store[0] == 0 ? AstStatus.PASSWORD_BLOCKED : AstStatus.INVALID_PASSWORD).getCode();
        }
        masterKey = open(Arrays.copyOfRange(hash, 32, 64), Arrays.copyOfRange(store, 49, store.length));
        openedFrom = file("nb_keystore");
        store[0] = MAX_TRIES;
        Files.write(openedFrom.toPath(), store);
        return OK;
    }

    private static byte[] masterKey() throws Failure {
        if (masterKey == null || !file("nb_keystore").equals(openedFrom) || !openedFrom.exists()) {
            throw new Failure(AstStatus.INVALID_STATE);
        }
        return masterKey;
    }

    private static void onWorker(Operation operation) {
        worker.execute(() -> {
            try {
                operation.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static void openKeystorage(byte[] password) {
        byte[] copy = password.clone();
        onWorker(() -> {
            byte[] store = read(file("nb_keystore"));
            if (store == null) {
                emit(keystoreCallbacks, "onPasswordIsNotSet2");
                return;
            }
            int status = unlock(copy, store);
            emit(keystoreCallbacks, "onOpenKeystorageEnd2", status, (int) store[0], MAX_TRIES);
        });
    }

    static void setPassword(byte[] password) {
        byte[] copy = password.clone();
        onWorker(() -> emit(keystoreCallbacks, "onSetPasswordEnd2", code(() -> {
            if (file("nb_keystore").exists()) {
                throw new Failure(AstStatus.INVALID_STATE);
            }
            store(copy, bytes(32));
        })));
    }

    static void resetPassword(byte[] password) {
        byte[] copy = password.clone();
        onWorker(() -> emit(keystoreCallbacks, "onResetPasswordEnd2", code(() -> {
            Files.deleteIfExists(file("nb_identity").toPath());
            store(copy, bytes(32));
        })));
    }

    static void changePassword(byte[] oldPassword, byte[] newPassword) {
        byte[] oldCopy = oldPassword.clone();
        byte[] newCopy = newPassword.clone();
        onWorker(() -> {
            byte[] store = read(file("nb_keystore"));
            if (store == null) {
                emit(keystoreCallbacks, "onPasswordIsNotSet2");
                return;
            }
            int status = unlock(oldCopy, store);
            if (status == OK) {
                store(newCopy, masterKey);
            }
            emit(keystoreCallbacks, "onChangePasswordEnd2", status, (int) store[0], MAX_TRIES);
        });
    }

    // identity

    /** The stored identity; with its private key only when the keystore is open. */
    private static Identity identity(boolean withKey) throws Exception {
        byte[] stored = read(file("nb_identity"));
        if (stored == null) {
            throw new Failure(AstStatus.NOT_AVAILABLE);
        }
        List<byte[]> parts = unframe(stored);
        Identity identity = new Identity(parts.get(0));
        if (withKey) {
            identity.key = privateKey(open(masterKey(), parts.get(1)));
        }
        return identity;
    }

    private static void save(byte[] certificate, byte[] pkcs8) throws Exception {
        Files.write(file("nb_identity").toPath(), frame(certificate, seal(masterKey(), pkcs8)));
    }

    static void createIdentity() {
        onWorker(() -> {
            byte[][] result = new byte[1][];
            int status = code(() -> {
                masterKey();
                if (file("nb_identity").exists()) {
                    throw new Failure(AstStatus.ALREADY_CREATED);
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                result[0] = certificate(pair, "Messaging identity");
                save(result[0], pair.getPrivate().getEncoded());
            });
            emit(messagingCallbacks, "createIdentityEnd", status, result[0],
                    result[0] == null ? null : MessageDigest.getInstance("SHA-256").digest(result[0]));
        });
    }

    static void deleteIdentity() {
        onWorker(() -> emit(messagingCallbacks, "deleteIdentityEnd", code(() -> {
            if (!file("nb_identity").delete()) {
                throw new Failure(AstStatus.NOT_AVAILABLE);
            }
        })));
    }

    static void getCertificates() {
        onWorker(() -> {
            Identity[] identity = new Identity[1];
            int status = code(() -> identity[0] = identity(false));
            byte[] own = identity[0] == null ? null : identity[0].certificate;
            emit(messagingCallbacks, "getCertificatesEnd", status, own, own, own == null ? null : operatorCertificate());
        });
    }

    /** The first certificate of the bundle's trusted_certs.pem, the operator's; null if there is none. */
    private static byte[] operatorCertificate() {
        try (InputStream in = new ByteArrayInputStream(ConfigStorage.INSTANCE.readTrustedCerts())) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    static void exportIdentity(int origin, byte[] password) {
        byte[] copy = password.clone();
        onWorker(() -> {
            byte[][] blob = new byte[1][];
            int status = code(() -> {
                Identity identity = identity(true);
                byte[] salt = bytes(16);
                blob[0] = frame(salt, seal(Arrays.copyOf(pbkdf2(copy, salt), 32),
                        frame(identity.certificate, identity.key.getEncoded())));
            });
            emit(messagingCallbacks, "exportIdentityEnd", status, blob[0]);
        });
    }

    static void importIdentity(int origin, byte[] data, byte[] password) {
        byte[] dataCopy = data == null ? new byte[0] : data.clone();
        byte[] copy = password.clone();
        onWorker(() -> emit(messagingCallbacks, "importEnd", code(() -> {
            masterKey();
            List<byte[]> blob = unframe(dataCopy);
            byte[] content;
            try {
                content = open(Arrays.copyOf(pbkdf2(copy, blob.get(0)), 32), blob.get(1));
            } catch (AEADBadTagException e) {
                throw new Failure(AstStatus.INVALID_PASSWORD);
            }
            List<byte[]> parts = unframe(content);
            x509(parts.get(0));
            privateKey(parts.get(1));
            save(parts.get(0), parts.get(1));
        })));
    }

    // media

    static long create(String kind) {
        long handle = handles.incrementAndGet();
        sessions.put(handle, new Session(kind));
        return handle;
    }

    static void destroy(long handle) {
        sessions.remove(handle);
    }

    private static Session session(long handle, String kind) throws Failure {
        Session session = sessions.get(handle);
        if (session == null || !session.kind.equals(kind)) {
            throw new Failure(AstStatus.INVALID_PARAMETER);
        }
        return session;
    }

    private static Session started(long handle, String kind) throws Failure {
        Session session = session(handle, kind);
        if (session.cipher == null && session.signature == null) {
            throw new Failure(AstStatus.INVALID_STATE);
        }
        return session;
    }

    static int initMediaEncrypt(long handle) {
        return code(() -> {
            Session session = session(handle, "encrypt");
            byte[] keys = bytes(64);
            byte[] iv = bytes(16);
            start(session, Cipher.ENCRYPT_MODE, keys, iv);
            session.parameter = frame(rsa(Cipher.ENCRYPT_MODE, identity(false).x509.getPublicKey(), keys), iv);
        });
    }

    private static void start(Session session, int mode, byte[] keys, byte[] iv) throws GeneralSecurityException {
        session.cipher = Cipher.getInstance("AES/CTR/NoPadding");
        session.cipher.init(mode, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(iv));
        session.mac = Mac.getInstance("HmacSHA256");
        session.mac.init(new SecretKeySpec(keys, 32, 32, "HmacSHA256"));
        session.mac.update(iv);
    }

    static int updateMediaEncrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return code(() -> {
            Session session = started(handle, "encrypt");
            byte[] encrypted = update(session.cipher, input);
            session.mac.update(encrypted);
            output.write(encrypted);
        });
    }

    private static byte[] update(Cipher cipher, byte[] input) {
        byte[] output = cipher.update(input);
        return output == null ? new byte[0] : output;
    }

    static int finalMediaEncrypt(long handle, ByteArrayOutputStream output) {
        return code(() -> {
            Session session = started(handle, "encrypt");
            output.write(concat(session.parameter, frame(session.mac.doFinal())));
            session.cipher = null;
        });
    }

    static int initMediaDecrypt(long handle, byte[] parameter) {
        return code(() -> {
            Session session = session(handle, "decrypt");
            List<byte[]> parts = unframe(parameter);
            byte[] keys;
            try {
                keys = rsa(Cipher.DECRYPT_MODE, identity(true).key, parts.get(0));
            } catch (GeneralSecurityException e) {
                throw new Failure(AstStatus.INVALID_KEY);
            }
            start(session, Cipher.DECRYPT_MODE, keys, parts.get(1));
            session.parameter = parts.get(2);
        });
    }

    static int updateMediaDecrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return code(() -> {
            Session session = started(handle, "decrypt");
            session.mac.update(input);
            output.write(update(session.cipher, input));
        });
    }

    static int finalMediaDecrypt(long handle) {
        return code(() -> {
            Session session = started(handle, "decrypt");
            session.cipher = null;
            if (!MessageDigest.isEqual(session.mac.doFinal(), session.parameter)) {
                throw new Failure(AstStatus.NEGATIVE);
            }
        });
    }

    static int initMediaSign(long handle) {
        return code(() -> {
            Session session = session(handle, "sign");
            PrivateKey key = identity(true).key;
            session.signature = Signature.getInstance("SHA256withRSA");
            session.signature.initSign(key);
        });
    }

    static int updateMediaSign(long handle, byte[] data) {
        return code(() -> started(handle, "sign").signature.update(data));
    }

    static int finalMediaSign(long handle, ByteArrayOutputStream output) {
        return code(() -> {
            Session session = started(handle, "sign");
            byte[] signature = session.signature.sign();
            session.signature = null;
            output.write(signature);
            new DataOutputStream(output).writeInt(signature.length);
        });
    }

    static int initMediaVerify(long handle, byte[] rootCertificate) {
        return code(() -> {
            Session session = session(handle, "verify");
            session.signature = Signature.getInstance("SHA256withRSA");
            session.signature.initVerify(x509(rootCertificate).getPublicKey());
            session.buffer = new ByteArrayOutputStream();
        });
    }

    static int updateMediaVerify(long handle, byte[] data) {
        return code(() -> started(handle, "verify").buffer.write(data));
    }

    static int finalMediaVerify(long handle, ByteArrayOutputStream data) {
        return code(() -> {
            Session session = started(handle, "verify");
            byte[] signed = session.buffer.toByteArray();
            int end = signed.length - 4;
            int length = end < 0 ? -1 : new DataInputStream(new ByteArrayInputStream(signed, end, 4)).readInt();
            if (length < 0 || length > end) {
                throw new Failure(AstStatus.NEGATIVE);
            }
            session.signature.update(signed, 0, end - length);
            if (!session.signature.verify(signed, end - length, length)) {
                throw new Failure(AstStatus.NEGATIVE);
            }
            session.signature = null;
            data.write(signed, 0, end - length);
        });
    }

    // messaging security

    static int encrypt(long handle, byte[] data, Object[] envelope, ByteArrayOutputStream output) {
        return code(() -> {
            session(handle, "message");
            List<PublicKey> recipients = new ArrayList<>();
            if (envelope == null || envelope.length == 0) {
                recipients.add(identity(false).x509.getPublicKey());
            } else {
                for (Object certificate : envelope) {
                    recipients.add(x509((byte[]) certificate).getPublicKey());
                }
            }
            byte[] key = bytes(32);
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(frame(seal(key, data)));
            for (PublicKey recipient : recipients) {
                message.write(frame(rsa(Cipher.ENCRYPT_MODE, recipient, key)));
            }
            output.write(message.toByteArray());
        });
    }

    static int decrypt(long handle, byte[] data, ByteArrayOutputStream output) {
        return code(() -> {
            session(handle, "message");
            PrivateKey own = identity(true).key;
            List<byte[]> parts = unframe(data);
            for (byte[] wrapped : parts.subList(1, parts.size())) {
                byte[] key;
                try {
                    key = rsa(Cipher.DECRYPT_MODE, own, wrapped);
                } catch (GeneralSecurityException e) {
                    continue;
                }
                output.write(open(key, parts.get(0)));
                return;
            }
            throw new Failure(AstStatus.INVALID_KEY);
        });
    }

    static int sign(long handle, byte[] data, ByteArrayOutputStream output) {
        return code(() -> {
            session(handle, "message");
            Identity identity = identity(true);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(identity.key);
            signature.update(data);
            output.write(frame(data, identity.certificate, signature.sign()));
        });
    }

    static int verify(long handle, byte[] signed, ByteArrayOutputStream data, ByteArrayOutputStream signer) {
        return code(() -> {
            session(handle, "message");
            List<byte[]> parts = unframe(signed);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(x509(parts.get(1)).getPublicKey());
            signature.update(parts.get(0));
            if (!signature.verify(parts.get(2))) {
                throw new Failure(AstStatus.NEGATIVE);
            }
            data.write(parts.get(0));
            signer.write(parts.get(1));
        });
    }

    // access tokens

    private static byte[] tokenMac(String claims) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(masterKey(), "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal("access token".getBytes(StandardCharsets.US_ASCII)), "HmacSHA256"));
        return mac.doFinal(claims.getBytes(StandardCharsets.US_ASCII));
    }

    static int generateAccessToken(long handle, byte[] nonce, ByteArrayOutputStream token) {
        return code(() -> {
            session(handle, "token");
            if (nonce == null || nonce.length == 0) {
                throw new Failure(AstStatus.INVALID_PARAMETER);
            }
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String claims = "nonce=" + base64.encodeToString(nonce) + "&iat=" + System.currentTimeMillis() / 1000;
            token.write((claims + "." + base64.encodeToString(tokenMac(claims))).getBytes(StandardCharsets.US_ASCII));
        });
    }

    static int verifyAccessToken(long handle, byte[] initial, byte[] token) {
        return code(() -> {
            session(handle, "token");
            String text = new String(token, StandardCharsets.US_ASCII);
            int dot = text.lastIndexOf('.');
            String claims = text.substring(0, Math.max(dot, 0));
            byte[] mac = Base64.getUrlDecoder().decode(text.substring(dot + 1));
            if (!MessageDigest.isEqual(mac, tokenMac(claims)) || !claims.startsWith(
                    "nonce=" + Base64.getUrlEncoder().withoutPadding().encodeToString(initial) + "&")) {
                throw new Failure(AstStatus.NEGATIVE);
            }
        });
    }

    // server nodes

    static int getSsmsNodeInformation(ArrayList<String> nodeInformation) {
        try {
            Matcher url = Pattern.compile("<serverUrl>\\s*([^<\\s]+)\\s*</serverUrl>").matcher(
                    new String(ConfigStorage.INSTANCE.readSdkConfig(), StandardCharsets.UTF_8));
            if (!url.find()) {
                return 1;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.group(1) + "/nodes").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            Map<String, String> answer = new HashMap<>();
            try (InputStream in = connection.getInputStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        answer.put(line.substring(0, eq), URLDecoder.decode(line.substring(eq + 1).trim(), "UTF-8"));
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (!"OK".equals(answer.get("status"))) {
                return 1;
            }
            int count = Integer.parseInt(answer.get("count"));
            for (int i = 0; i < count; i++) {
                nodeInformation.add(answer.get("node." + i));
            }
            return count > 0 ? 0 : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    // helpers

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Each part with its 4-byte length before it. */
    private static byte[] frame(byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (byte[] part : parts) {
            out.writeInt(part.length);
            out.write(part);
        }
        return bytes.toByteArray();
    }

    private static List<byte[]> unframe(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        List<byte[]> parts = new ArrayList<>();
        while (in.available() > 0) {
            int length = in.readInt();
            if (length < 0 || length > in.available()) {
                throw new IOException("bad length");
            }
            byte[] part = new byte[length];
            in.readFully(part);
            parts.add(part);
        }
        return parts;
    }

    /** AES-GCM with a fresh IV in front. */
    private static byte[] seal(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = bytes(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return concat(iv, cipher.doFinal(data));
    }

    private static byte[] open(byte[] key, byte[] sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(data);
    }

    private static X509Certificate x509(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** DER: tag, length, the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        byte[] body = concat(parts);
        int n = body.length;
        byte[] head = n < 0x80 ? new byte[] {(byte) tag, (byte) n}
                : n < 0x100 ? new byte[] {(byte) tag, (byte) 0x81, (byte) n}
                : new byte[] {(byte) tag, (byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(head, body);
    }

    /** A self-signed X.509 (v1) certificate for the key pair, valid ten years from now. */
    private static byte[] certificate(KeyPair pair, String commonName) throws GeneralSecurityException {
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] algorithm = der(0x30, der(0x06, SHA256_WITH_RSA), der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, COMMON_NAME),
                der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0x02, new BigInteger(63, random).toByteArray()), algorithm, name, validity, name,
                pair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        byte[] certificate = der(0x30, tbs, algorithm, der(0x03, new byte[] {0}, signature.sign()));
        x509(certificate).verify(pair.getPublic());
        return certificate;
    }
}
