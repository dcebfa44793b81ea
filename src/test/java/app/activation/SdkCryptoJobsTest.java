/*
 * Runs the SDK from SdkFactory.createBrowserHost on a Robolectric activity. Every callback
 * interface is a proxy from listener, which pushes each call as an array into one blocking queue.
 * setUp waits for the signature check thread before it registers the keystore and messaging
 * handles. Tests call init, set a keystore password and create an identity before the crypto
 * calls, and the identity's certificate later feeds verification. Results are read back in arrival
 * order with take or next, each waiting up to 20 seconds.
 */
package app.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The SDK's keystore, identity, media, messaging-security, access-token and node calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkCryptoJobsTest {

    /**
     * One queue serves every listener, so events from different interfaces appear in the order
     * they arrived.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Activity activity;
    private AstSdkImpl sdk;
    private KeystoreHandler keystore;
    private MessagingHandle identity;

    /** A listener of the type that queues each call as {name, arguments...}. */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("getAppConfigParameter")) {
                // Config reads allow any host device, ask for the software certificate policy, and
                // get null for every other key.
                return args[0] == ConfigKey.ALLOWED_HOST_DEVICES ? ".*" : args[0] == ConfigKey.CERTIFICATE_POLICY ? "software" : null;
            }
            // Calls on the ServerCallbacks host are not queued, so the queue holds only listener
            // results.
            if (type != ServerCallbacks.class) {
                // An event is the method name followed by its arguments; a call with no arguments
                // (args null) becomes a one-element array. For example, onStatus(OK) becomes
                // {"onStatus", OK}.
                Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                event[0] = method.getName();
                System.arraycopy(args == null ? new Object[0] : args, 0, event, 1, event.length - 1);
                events.add(event);
            }
            return null;
        }));
    }

    private Object[] take() throws InterruptedException {
        // A missing event fails the test after 20 seconds instead of blocking forever.
        Object[] event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    private String next() throws InterruptedException {
        Object[] event = take();
        // Renders an event as its name plus bracketed arguments, e.g. {"onStatus", OK} becomes
        // "onStatus[OK]", which the tests compare as strings.
        return event[0] + Arrays.toString(Arrays.copyOfRange(event, 1, event.length));
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).get();
        sdk = (AstSdkImpl) SdkFactory.createBrowserHost(activity, listener(ServerCallbacks.class));
        // All SDK calls are made only after the signature check thread has finished.
        AstSdkImpl.signatureCheckThread.join();
        keystore = sdk.registerKeystorage2(listener(ResultListener.class));
        identity = sdk.registerMessaging(listener(MessagingListener.class));
    }

    private void init() {
        // init must answer OK; the before-init refusals in the tests show that keystore and
        // identity calls depend on it.
        assertEquals(AstStatus.OK, sdk.init("user", new byte[] {1, 0, 0, 0, 0, 1}, "crypto"));
    }

    /** An open keystore with a new identity; returns its certificate. */
    private byte[] createIdentity() throws InterruptedException {
        init();
        keystore.setPassword("keystore".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatus[OK]", next());
        identity.createIdentity();
        // onCreateIdentityEnd carries the status first and the certificate bytes second.
        Object[] created = take();
        assertEquals("onCreateIdentityEnd", created[0]);
        assertEquals(AstStatus.OK, created[1]);
        return (byte[]) created[2];
    }

    /** Refused before init (the password wiped all the same); then the password is set, opens the keystore, is changed and reset. */
    @Test
    public void keystorePasswordIsSetOpenedChangedAndReset() throws Exception {
        byte[] early = "first".getBytes(StandardCharsets.UTF_8);
        keystore.openKeystorage(early);
        // Before init, the open is refused with INVALID_STATE, -1 and 0, and the next line checks
        // that the password array was zeroed anyway.
        assertEquals("onStatusProgress[INVALID_STATE, -1, 0]", next());
        assertArrayEquals(new byte[early.length], early);
        init();
        keystore.setPassword("first".getBytes(StandardCharsets.UTF_8));
        assertEquals("onStatus[OK]", next());
        keystore.openKeystorage("first".getBytes(StandardCharsets.UTF_8));
        // Only the callback name is checked for the open, since its progress arguments are not
        // fixed here.
        assertEquals("onStatusProgress", take()[0]);
        keystore.changePassword("first".getBytes(StandardCharsets.UTF_8), "second".getBytes(StandardCharsets.UTF_8));
        assertEquals(AstStatus.OK, take()[1]);
        keystore.resetPassword("third".getBytes(StandardCharsets.UTF_8));
        // resetPassword answers through onError even on success, with OK as its status.
        assertEquals("onError[OK]", next());
    }

    /** Refused before init and without a password; then created, exported, deleted, imported and listed. */
    @Test
    public void identityIsCreatedExportedDeletedImportedAndListed() throws Exception {
        identity.createIdentity();
        // Before init, createIdentity ends with INVALID_STATE and null in both data arguments.
        assertEquals("onCreateIdentityEnd[INVALID_STATE, null, null]", next());
        byte[] certificate = createIdentity();
        identity.exportIdentity(Origin.LOCAL, new char[0]);
        // An empty export password is refused with INVALID_PARAMETER and no data.
        assertEquals("onExportIdentityEnd[INVALID_PARAMETER, null]", next());
        identity.exportIdentity(Origin.LOCAL, "export".toCharArray());
        Object[] exported = take();
        assertEquals(AstStatus.OK, exported[1]);
        identity.deleteIdentity();
        assertEquals("onDeleteIdentityEnd[OK]", next());
        // Importing the exported blob with its export password restores the deleted identity, so
        // the listed certificate equals the one first created.
        identity.importIdentity(Origin.LOCAL, (byte[]) exported[2], "export".toCharArray());
        assertEquals("onImportEnd[OK]", next());
        identity.getCertificates();
        assertArrayEquals(certificate, (byte[]) take()[2]);
    }

    /** Media encrypted and decrypted, signed and its signature verified with the identity's certificate. */
    @Test
    public void mediaIsEncryptedDecryptedSignedAndVerified() throws Exception {
        byte[] certificate = createIdentity();
        byte[] media = "a picture".getBytes(StandardCharsets.UTF_8);

        MediaEncryptor encryptor = new MediaEncryptor();
        assertEquals(AstStatus.OK, encryptor.init4());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // update3's data is the ciphertext, collected in a stream so further chunks could be
        // appended. complete3's data is the parameter blob that the decryptor's init3 needs.
        encrypted.write(encryptor.update3(media).getData());
        CryptoOutput parameter = encryptor.complete3();
        assertEquals(AstStatus.OK, parameter.getStatus());
        MediaDecryptor decryptor = new MediaDecryptor();
        assertEquals(AstStatus.OK, decryptor.init3(parameter.getData()));
        byte[] decrypted = decryptor.update2(encrypted.toByteArray()).getData();
        // The decryptor's complete2 returns only a status; the plaintext came from update2.
        assertEquals(AstStatus.OK, decryptor.complete2());
        assertArrayEquals(media, decrypted);

        MediaSignSession signer = new MediaSignSession();
        assertEquals(AstStatus.OK, signer.init());
        assertEquals(AstStatus.OK, signer.update(media));
        CryptoOutput signature = signer.complete();
        MediaVerifier verifier = new MediaVerifier();
        assertEquals(AstStatus.OK, verifier.init6(certificate));
        // The verifier is fed the media first and then the signature. complete5 returns the result
        // together with the original media.
        verifier.verify2(media);
        verifier.verify2(signature.getData());
        VerifyOutput verified = verifier.complete5();
        assertEquals(AstStatus.OK, verified.getResult());
        assertArrayEquals(media, verified.getData());
    }

    /** A message round trip, an access token generated and verified, the server's node listed. */
    @Test
    public void messagesRoundTripAccessTokensAreCheckedAndServerNodesListed() throws Exception {
        createIdentity();
        byte[] message = "a message".getBytes(StandardCharsets.UTF_8);
        MessagingSecurity security = new MessagingSecurity();
        DecryptResult encrypted = security.encrypt2(message, null);
        assertEquals(AstStatus.OK, encrypted.getStatus());
        assertArrayEquals(message, security.decrypt2(encrypted.getData()).getData());

        byte[] nonce = "nonce-1234".getBytes(StandardCharsets.UTF_8);
        AccessTokenSecurity tokens = new AccessTokenSecurity();
        AccessTokenResult token = tokens.generateToken(nonce);
        // The token is verified against the same nonce it was generated for.
        assertEquals(AstStatus.OK, tokens.verifyToken(nonce, token.getData()));

        // The node lookup needs the backend on port 8480. The finally block stops the backend even
        // when an assertion fails, so a later start is not blocked.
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
