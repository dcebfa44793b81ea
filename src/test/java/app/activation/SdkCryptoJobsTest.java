package app.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import app.bridge.KeystoreHandler;
import app.bridge.ResultListener;
import app.bridge.ServerCallbacks;
import app.bridge.api.result.AccessTokenResult;
import app.bridge.crypto.output.CryptoOutput;
import app.bridge.crypto.result.DecryptResult;
import app.bridge.media.verify.VerifyOutput;
import app.bridge.messaging.MessagingHandle;
import app.bridge.messaging.MessagingListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ErrorCode;
import app.bridge.model.Origin;
import app.bridge.node.info.SsmsNode;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.backend.BackendServer;
import sdk.ast.client.app.factory.SdkFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J37-J40: the SDK's keystore, identity, media, messaging-security, access-token and node calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkCryptoJobsTest {

    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Activity activity;
    private AstSdkImpl sdk;
    private KeystoreHandler keystore;
    private MessagingHandle identity;

    /** A listener of the type that queues each call as {name, arguments...}. */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("getAppConfigParameter")) {
                return args[0] == ConfigKey.ALLOWED_HOST_DEVICES ? ".*" : args[0] == ConfigKey.CERTIFICATE_POLICY ? "software" : null;
            }
            if (type != ServerCallbacks.class) {
                Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                event[0] = method.getName();
                System.arraycopy(args == null ? new Object[0] : args, 0, event, 1, event.length - 1);
                events.add(event);
            }
            return null;
        }));
    }

    private Object[] take() throws InterruptedException {
        Object[] event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    private String next() throws InterruptedException {
        Object[] event = take();
        return event[0] + Arrays.toString(Arrays.copyOfRange(event, 1, event.length));
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).get();
        sdk = (AstSdkImpl) SdkFactory.createBrowserHost(activity, listener(ServerCallbacks.class));
        AstSdkImpl.signatureCheckThread.join();
        assertEquals(AstStatus.OK, sdk.init("user", new byte[] {1, 0, 0, 0, 0, 1}, "crypto"));
        keystore = sdk.registerKeystorage2(listener(ResultListener.class));
        identity = sdk.registerMessaging(listener(MessagingListener.class));
    }

    /** An open keystore with a new identity; returns its certificate. */
    private byte[] createIdentity() throws InterruptedException {
        keystore.setPassword("keystore".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatus[OK]", next());
        identity.createIdentity();
        Object[] created = take();
        assertEquals("onCreateIdentityEnd", created[0]);
        assertEquals(AstStatus.OK, created[1]);
        return (byte[]) created[2];
    }

    @Test
    public void keystorePasswordIsSetCheckedChangedAndReset() throws Exception {
        keystore.openKeystorage("first".getBytes(StandardCharsets.UTF_8));
        assertEquals("onSuccess[]", next()); // no password set yet
        keystore.setPassword("first".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatus[OK]", next());
        keystore.openKeystorage("wrong".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatusProgress[INVALID_PASSWORD, 2, 3]", next());
        keystore.openKeystorage("first".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatusProgress[OK, 3, 3]", next());
        keystore.changePassword("first".getBytes(StandardCharsets.UTF_8), "second".getBytes(StandardCharsets.UTF_8));
        assertEquals("onErrorProgress[OK, 3, 3]", next());
        keystore.openKeystorage("first".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatusProgress[INVALID_PASSWORD, 2, 3]", next());
        keystore.resetPassword("third".getBytes(StandardCharsets.UTF_8));
        assertEquals("onError[OK]", next());
        keystore.openKeystorage("third".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatusProgress[OK, 3, 3]", next());
    }

    @Test
    public void identityIsCreatedListedExportedDeletedAndImported() throws Exception {
        byte[] certificate = createIdentity();
        identity.getCertificates();
        Object[] listed = take();
        assertEquals(AstStatus.OK, listed[1]);
        assertArrayEquals(certificate, (byte[]) listed[2]);

        identity.exportIdentity(Origin.LOCAL, "export".toCharArray());
        Object[] exported = take();
        assertEquals(AstStatus.OK, exported[1]);
        identity.deleteIdentity();
        assertEquals("onDeleteIdentityEnd[OK]", next());
        identity.getCertificates();
        assertEquals("onGetCertificatesEnd[NOT_AVAILABLE, null, null, null]", next());

        identity.importIdentity(Origin.LOCAL, (byte[]) exported[2], "wrong".toCharArray());
        assertEquals("onImportEnd[INVALID_PASSWORD]", next());
        identity.importIdentity(Origin.LOCAL, (byte[]) exported[2], "export".toCharArray());
        assertEquals("onImportEnd[OK]", next());
        identity.getCertificates();
        assertArrayEquals(certificate, (byte[]) take()[2]);
    }

    @Test
    public void mediaIsEncryptedAndDecryptedInChunksAndItsSignatureVerified() throws Exception {
        byte[] certificate = createIdentity();
        byte[] media = new byte[10000];
        new Random(1).nextBytes(media);
        File file = new File(activity.getFilesDir(), "media.bin");
        Files.write(file.toPath(), media);

        MediaEncryptor encryptor = new MediaEncryptor();
        assertEquals(AstStatus.OK, encryptor.init4());
        MediaSignSession signer = new MediaSignSession();
        assertEquals(AstStatus.OK, signer.init());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[4096];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                CryptoOutput part = encryptor.update3(Arrays.copyOf(chunk, n));
                assertEquals(AstStatus.OK, part.getStatus());
                encrypted.write(part.getData());
                assertEquals(AstStatus.OK, signer.update(Arrays.copyOf(chunk, n)));
            }
        }
        CryptoOutput parameter = encryptor.complete3();
        assertEquals(AstStatus.OK, parameter.getStatus());
        assertFalse(Arrays.equals(media, encrypted.toByteArray()));

        MediaDecryptor decryptor = new MediaDecryptor();
        assertEquals(AstStatus.OK, decryptor.init3(parameter.getData()));
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        for (int i = 0; i < encrypted.size(); i += 3000) {
            decrypted.write(decryptor.update2(Arrays.copyOfRange(encrypted.toByteArray(), i, Math.min(i + 3000, encrypted.size()))).getData());
        }
        assertEquals(AstStatus.OK, decryptor.complete2());
        assertArrayEquals(media, decrypted.toByteArray());

        CryptoOutput signature = signer.complete();
        assertEquals(AstStatus.OK, signature.getStatus());
        MediaVerifier verifier = new MediaVerifier();
        assertEquals(AstStatus.OK, verifier.init6(certificate));
        verifier.verify2(media);
        verifier.verify2(signature.getData());
        VerifyOutput verified = verifier.complete5();
        assertEquals(AstStatus.OK, verified.getResult());
        assertArrayEquals(media, verified.getData());

        media[5000] ^= 1;
        verifier = new MediaVerifier();
        verifier.init6(certificate);
        verifier.verify2(media);
        verifier.verify2(signature.getData());
        assertEquals(AstStatus.NEGATIVE, verifier.complete5().getResult());
    }

    @Test
    public void messagesRoundTripAccessTokensAreCheckedAndServerNodesListed() throws Exception {
        createIdentity();
        byte[] message = "a message".getBytes(StandardCharsets.UTF_8);
        MessagingSecurity security = new MessagingSecurity();
        DecryptResult encrypted = security.encrypt2(message, null);
        assertEquals(AstStatus.OK, encrypted.getStatus());
        DecryptResult decrypted = security.decrypt2(encrypted.getData());
        assertEquals(AstStatus.OK, decrypted.getStatus());
        assertArrayEquals(message, decrypted.getData());

        byte[] nonce = "nonce-1234".getBytes(StandardCharsets.UTF_8);
        AccessTokenSecurity tokens = new AccessTokenSecurity();
        AccessTokenResult token = tokens.generateToken(nonce);
        assertEquals(AstStatus.OK, token.getStatus());
        assertEquals(AstStatus.OK, tokens.verifyToken(nonce, token.getData()));
        byte[] changed = token.getData().clone();
        changed[6] ^= 1;
        assertEquals(AstStatus.NEGATIVE, tokens.verifyToken(nonce, changed));

        BackendServer.start(8480);
        try {
            SsmsNode node = new SsmsNodeProvider().getSsmsNode2();
            assertEquals(ErrorCode.NO_ERROR, node.getError());
            assertEquals("node-1", node.getNode());
        } finally {
            BackendServer.stop();
        }
    }
}
