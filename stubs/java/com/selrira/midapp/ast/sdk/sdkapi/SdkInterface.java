package com.selrira.midapp.ast.sdk.sdkapi;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import app.activation.ByteUtils;
import app.activation.ComponentId;
import app.bridge.model.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.VirtualDeviceStore.Account;
import com.selrira.midapp.backend.BackendServer;
import com.selrira.midapp.token.TokenAsm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's native core, the JNI library {@code nb}: the entry points that the Java
 * code calls, with their signatures. Callers construct it freely ({@code new SdkInterface()}), so
 * its state is static; createSdk starts a fresh core (as loading the library would) and keeps the
 * Java callbacks it is handed, which it calls by reflection as JNI would: SdkCallbackHandler's
 * dispatchers, and those of setJavaWrapperCallbacks, registerUpdate, registerKeystorage,
 * doRegisterOfflineFunctions, doRegisterMessaging and setBtDevice (the token, through SdkProxy).
 *
 * init reads the server URL ({@code <serverUrl>}) from {@code <bundle>/sdk_config.xml} of the
 * assets given to createSdk (bundle = the CONFIG_BUNDLE parameter; empty: the assets root) and the
 * virtual device from the app's private files ({@link VirtualDeviceStore}). Every command runs on
 * one worker thread ("nb-core") and answers with events, in the order the app's handlers expect
 * them: what the server decides is asked of the backend over HTTP
 * (com.selrira.midapp.backend.BackendServer's API, the server's status names being AstStatus
 * names), PINs of the virtual device are checked here (a wrong one counted, the third blocking),
 * those of the token by the token (TokenAsm over SdkProxy). While a user is logged in, pending
 * transactions and messages are fetched from the server after login and then every second.
 * The HTTP channel of HttpTransfer (nb_11, nb_3a, nb_4, nb_12, nb_6a, nb_6b) is served with
 * HttpURLConnection ({@link NativeHttp}). The keystore, identity, media, message-security and
 * access-token entry points and the server node information are NativeCrypto's.
 */
public class SdkInterface {

    private static final String TAG = "nb";

    private static final int MIDENTITY = 0;
    private static final int VIRTUALDEVICE = 1;

    private static final int OK = AstStatus.OK.getCode();
    private static final int UPDATE_AVAILABLE = AstStatus.UPDATE_AVAILABLE.getCode();
    private static final int ACTIVATE_CERTIFICATE = AstStatus.ACTIVATE_CERTIFICATE.getCode();
    private static final int USER_CANCEL = AstStatus.USER_CANCEL.getCode();
    private static final int USER_CONFIRMATION_TIMEOUT = AstStatus.USER_CONFIRMATION_TIMEOUT.getCode();
    private static final int INVALID_PIN = AstStatus.INVALID_PIN.getCode();
    private static final int INVALID_PUK = AstStatus.INVALID_PUK.getCode();
    private static final int INVALID_NEW_PIN_FORMAT = AstStatus.INVALID_NEW_PIN_FORMAT.getCode();
    private static final int INVALID_ACTIVATION_CODE = AstStatus.INVALID_ACTIVATION_CODE.getCode();
    private static final int UNKNOWN_CERTIFICATE = AstStatus.UNKNOWN_CERTIFICATE.getCode();
    private static final int INTERNAL_ERROR = AstStatus.INTERNAL_ERROR.getCode();
    private static final int INVALID_STATE = AstStatus.INVALID_STATE.getCode();
    private static final int INVALID_DEVICE = AstStatus.INVALID_DEVICE.getCode();
    private static final int INVALID_PARAMETER = AstStatus.INVALID_PARAMETER.getCode();
    private static final int INVALID_USER_ID = AstStatus.INVALID_USER_ID.getCode();
    private static final int USER_ID_ALREADY_EXISTS = AstStatus.USER_ID_ALREADY_EXISTS.getCode();
    private static final int DEVICE_NOT_FOUND = AstStatus.DEVICE_NOT_FOUND.getCode();
    private static final int NOT_SUSPENDED = AstStatus.NOT_SUSPENDED.getCode();
    private static final int NOT_REACHABLE = AstStatus.NOT_REACHABLE.getCode();
    private static final int PIN_BLOCKED = AstStatus.PIN_BLOCKED.getCode();
    private static final int NOT_AVAILABLE = AstStatus.NOT_AVAILABLE.getCode();
    private static final int UNINITIALIZED = AstStatus.UNINITIALIZED.getCode();
    private static final int LOGIN_REQUIRED = AstStatus.LOGIN_REQUIRED.getCode();
    private static final int ALREADY_INITIALIZED = AstStatus.ALREADY_INITIALIZED.getCode();

    // codes of DialogResult, ConnectionState, ConfirmationType, PinEvent, Severity, ClientType,
    // DeviceProperty, AsnType, UpdateStatus and UpdaterType as the dispatchers convert them
    private static final int DIALOG_OK = 0;
    private static final int DIALOG_CANCEL = 1;
    private static final int CONNECTED = 0;
    private static final int DISCONNECTED = 2;
    private static final int REACHABLE = 17;
    private static final int UNREACHABLE = 18;
    private static final int CONFIRMATION_REQUIRED = 1;
    private static final int HARDWARE_CONFIRMATION = 3;
    private static final int PIN_EVENT_TRANSACTION = 1;
    private static final int CLIENT_MIDENTITY_AIR = 1;
    private static final int CLIENT_VIRTUAL_DEVICE = 3;
    private static final int PROPERTY_DEVICE_NAME = 0;
    private static final int PROPERTY_SERIAL_NUMBER = 1;
    private static final int PROPERTY_HARDWARE_VERSION = 4;
    private static final int PROPERTY_DEVICE_ID = 6;
    private static final int PROPERTY_TENANT_ID = 11;
    private static final int ASN_INVALID = -1;
    private static final int ASN_UTF8STRING = 3;
    private static final int UPDATE_OK = 0;
    private static final int UPDATE_INVALID_PARAMETER = 2;
    private static final int UPDATE_INVALID_STATE = 3;
    private static final int UPDATER_CLIENT = 0;
    private static final int CONFIG_BUNDLE = 1;
    private static final int CERTIFICATE_POLICY = 3;

    /** Property numbers of InputValidator.parseProperty, named as the server keeps them. */
    private static final String[] PROPERTIES = {"KS.DeviceName", "KS.qrcodeNonce", "KS.pushNotificationToken"};

    /** Seconds a transaction waits for its answer (TransactionBlockBegin's timeout). */
    private static final int TRANSACTION_TIMEOUT = 120;
    private static final long POLL_MS = 1000;

    /** A pending item from the server: a transaction (with or without PIN) or a display message. */
    private static final class Item {
        int product;
        Account account;
        int id;
        boolean transaction;
        boolean pin;
        String text;
        int severity;
    }

    private static final Map<String, Method> dispatchers = new ConcurrentHashMap<>();
    private static ScheduledExecutorService worker;
    private static ScheduledFuture<?> polling;
    private static volatile Thread alerting;
    private static Context context;
    private static AssetManager assets;
    private static Intent viewIntent;
    private static volatile boolean initialized;
    private static volatile boolean suspended;
    private static volatile boolean btDevice;
    private static String serverUrl;
    private static String appVersion;
    private static VirtualDeviceStore store;

    // worker-thread state: sessions, the connected token, pending items, offline requests, updates
    private static Account vdSession;
    private static Account hwSession;
    private static byte[] hwPin;
    private static String hwSerial;
    private static final Deque<Item> items = new ArrayDeque<>();
    private static Item openItem;
    private static Boolean reachable;
    private static String offlineUser;
    private static boolean offlineUnlocked;
    private static int offlinePending;
    private static byte[] offlineChallenge;
    private static final Map<Integer, Map<String, String>> updates = new HashMap<>();
    private static boolean atcResynchronization;

    // lifecycle

    public static void initialize() {
    }

    public int createSdk(Object[][] callbacks, Context context, AssetManager assets, Intent launchIntent) {
        synchronized (SdkInterface.class) {
            if (worker != null) {
                worker.shutdownNow();
            }
            dispatchers.clear();
            initialized = false;
            suspended = false;
            btDevice = false;
            viewIntent = null;
            vdSession = null;
            hwSession = null;
            hwPin = null;
            hwSerial = null;
            items.clear();
            openItem = null;
            reachable = null;
            offlineUser = null;
            offlineUnlocked = false;
            offlinePending = 0;
            updates.clear();
            atcResynchronization = false;
            if (context == null || assets == null) {
                worker = null;
                return INVALID_PARAMETER;
            }
            SdkInterface.context = context.getApplicationContext();
            SdkInterface.assets = assets;
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "nb-core");
                t.setDaemon(true);
                return t;
            });
            register(callbacks);
            return OK;
        }
    }

    public void setJavaWrapperCallbacks(Object[][] callbacks) {
        register(callbacks);
    }

    /**
     * OK, or: UNINITIALIZED without createSdk, ALREADY_INITIALIZED, INVALID_PARAMETER (no language
     * or version bytes, no http(s) serverUrl in the bundle's sdk_config.xml), NOT_AVAILABLE (no
     * sdk_config.xml in the bundle), INTERNAL_ERROR (device file unreadable). Then, on the worker:
     * ServerConnection(VD, REACHABLE|NOT_REACHABLE) and, unless the certificate policy is
     * "hardware", ActivationBegin(VD) with no user activated, else LoginBegin(VD, users).
     */
    public int init(String language, byte[] version, String appName) {
        synchronized (SdkInterface.class) {
            if (worker == null) {
                return UNINITIALIZED;
            }
            if (initialized) {
                return ALREADY_INITIALIZED;
            }
            if (language == null || version == null) {
                return INVALID_PARAMETER;
            }
            String bundle = config(CONFIG_BUNDLE);
            String path = bundle == null || bundle.isEmpty() ? "sdk_config.xml" : bundle + "/sdk_config.xml";
            String xml;
            try (InputStream in = assets.open(path)) {
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.e(TAG, "no SDK configuration " + path, e);
                return NOT_AVAILABLE;
            }
            Matcher url = Pattern.compile("<serverUrl>\\s*(https?://[^<\\s]+?)/*\\s*</serverUrl>").matcher(xml);
            if (!url.find()) {
                Log.e(TAG, "no serverUrl in " + path);
                return INVALID_PARAMETER;
            }
            serverUrl = url.group(1);
            try {
                store = VirtualDeviceStore.load(new File(context.getFilesDir(), "nb/device.properties"));
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "device file unreadable", e);
                return INTERNAL_ERROR;
            }
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = null;
            }
            if (appVersion == null) {
                appVersion = appName;
            }
            boolean software = !"hardware".equals(config(CERTIFICATE_POLICY));
            initialized = true;
            suspended = false;
            job(() -> {
                serverConnection(VIRTUALDEVICE, ping(), true);
                if (software) {
                    List<String> users = store.users(VirtualDeviceStore.VIRTUALDEVICE);
                    if (users.isEmpty()) {
                        emit("ActivationBegin", VIRTUALDEVICE);
                    } else {
                        emit("LoginBegin", VIRTUALDEVICE, users);
                    }
                }
            });
            polling = worker.scheduleWithFixedDelay(() -> run(SdkInterface::poll), POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
            return OK;
        }
    }

    /** OK after suspend (the server is asked for pending items again), else NOT_SUSPENDED or UNINITIALIZED. */
    public int resume() {
        if (!initialized) {
            return UNINITIALIZED;
        }
        if (!suspended) {
            return NOT_SUSPENDED;
        }
        suspended = false;
        job(SdkInterface::poll);
        return OK;
    }

    /** Stops fetching pending items until resume. */
    public void suspend() {
        suspended = true;
    }

    /** Ends the sessions (the device file stays); later commands answer UNINITIALIZED until init. */
    public void exit(int flags) {
        synchronized (SdkInterface.class) {
            initialized = false;
            if (polling != null) {
                polling.cancel(false);
            }
            job(() -> {
                endSession(VIRTUALDEVICE);
                endSession(MIDENTITY);
                openItem = null;
                offlineUnlocked = false;
                offlinePending = 0;
                updates.clear();
            });
        }
    }

    public void resetLogging() {
    }

    /** The next successful login asks the server to resynchronise with the device's counter (the time step, as in doGetReSynchronizationData). */
    public void enableAtcResynchronizationDuringNextLogin() {
        atcResynchronization = true;
    }

    /** Routes the alert to the Alert dispatcher on the worker; one raised while an Alert is dispatched is dropped. */
    public void doAlert(int productType, int major, int minor) {
        if (Thread.currentThread() == alerting) {
            Log.e(TAG, "alert " + major + "/" + minor + " raised by the alert listener dropped");
            return;
        }
        job(() -> {
            alerting = Thread.currentThread();
            try {
                emit("Alert", productType, major, minor);
            } finally {
                alerting = null;
            }
        });
    }

    // registration of the Java callback classes

    public void registerUpdate(Object[][] callbacks, Intent viewIntent) {
        register(callbacks);
        SdkInterface.viewIntent = viewIntent;
    }

    public void registerKeystorage(Object[][] callbacks) {
        register(callbacks);
        NativeCrypto.registerKeystorage(callbacks);
    }

    /** RegisterOfflineFunctionsEnd(OK). */
    public void doRegisterOfflineFunctions(Object[][] callbacks) {
        register(callbacks);
        job(() -> emit("RegisterOfflineFunctionsEnd", OK));
    }

    /** RegisterMessagingEnd(OK). */
    public void doRegisterMessaging(Object[][] callbacks) {
        register(callbacks);
        NativeCrypto.registerMessaging(callbacks);
        job(() -> emit("RegisterMessagingEnd", OK));
    }

    public void setBtDevice(Object[][] callbacks) {
        register(callbacks);
        btDevice = true;
    }

    public void setBtDeviceAlert(int code) {
        doAlert(MIDENTITY, ComponentId.HARDWARE_DEVICE.getCode(), code);
    }

    // commands

    /**
     * activationCode is the user id, activationPin the activation number (Latin-1). The server's
     * /activate decides; on OK (or UPDATE_AVAILABLE) the account is stored (VD: with the PIN),
     * then CertificateDataAvailable(p, DER) → ActivationEnd(p, status) → LoginBegin(p, users).
     * Refused here: INVALID_USER_ID (no user id), INVALID_ACTIVATION_CODE (no number),
     * INVALID_NEW_PIN_FORMAT (VD, empty PIN), USER_ID_ALREADY_EXISTS (VD user already activated),
     * DEVICE_NOT_FOUND (MIDENTITY, no token connected); NOT_REACHABLE without the server. A refused
     * token activation is followed by ActivationBegin(MIDENTITY), as before the first try.
     */
    public void doActivation(int productType, byte[] pin, String activationCode, byte[] activationPin) {
        doActivation(productType, pin, activationCode, activationPin, null);
    }

    /**
     * otp: the extra value the app activates with, its tenant id (UTF-8; empty: none), sent to
     * /activate; the server's tenant id for the user → InformationAvailable(TENANT_ID) before
     * CertificateDataAvailable.
     */
    public void doActivation(int productType, byte[] pin, String activationCode, byte[] activationPin, byte[] otp) {
        byte[] secret = copy(pin);
        byte[] number = copy(activationPin);
        String tenant = otp == null || otp.length == 0 ? null : new String(otp, StandardCharsets.UTF_8);
        job(() -> activate(productType, secret, activationCode, number, false, tenant));
    }

    /**
     * challenge is the user id (null: the product's only user). VD: the PIN is checked here,
     * MIDENTITY: by the token; a wrong one ends in LoginEnd(p, INVALID_PIN, null, null, tries left, 0),
     * the third in PIN_BLOCKED (token: INVALID_PIN with 0 tries left, then PinUnblockBegin; VD: INVALID_PIN
     * with 0 tries left, and a later login on the blocked VD in Alert(VD, 500, 30) alone). A right one
     * goes to the server's /login (with atc, the device's counter, after
     * enableAtcResynchronizationDuringNextLogin): CertificateDataAvailable → LoginEnd(p, OK|UPDATE_AVAILABLE,
     * OTP, user, tries, 0) → InformationAvailable(DEVICE_ID) → the pending items; or LoginEnd(p, the
     * server's status, ...). A token not activated here: its right PIN gives LoginEnd(MIDENTITY,
     * ACTIVATE_CERTIFICATE, null, null, tries, 0) → ActivationBegin(MIDENTITY).
     */
    public void doLogin(int productType, byte[] pin, String challenge) {
        byte[] secret = copy(pin);
        job(() -> login(productType, secret, challenge));
    }

    /** Answers the open transaction: OK → ACCEPT, CANCEL → DENY, TIMEOUT → CANCEL on the server. */
    public void doTransaction(int productType, int dialogResult, String authCode) {
        job(() -> {
            Item item = openItem;
            if (item == null || item.pin || item.product != productType || productType != VIRTUALDEVICE) {
                emit("TransactionEnd", productType, INVALID_STATE);
                return;
            }
            int status = answer(item, result(dialogResult));
            finish(item, status == OK ? userStatus(dialogResult) : status, 0);
        });
    }

    /**
     * Answers the open PIN transaction; a wrong PIN leaves it open for another try. A right one of
     * the virtual device gives PinRequiredEnd(VD, OK, tries), then TransactionBegin(VD, text,
     * CONFIRMATION_REQUIRED).
     */
    public void doPinRequired(int productType, int dialogResult, byte[] pin) {
        byte[] secret = copy(pin);
        job(() -> {
            Item item = openItem;
            if (item == null || !item.pin || item.product != productType) {
                emit("PinRequiredEnd", productType, INVALID_STATE, 0);
            } else if (dialogResult != DIALOG_OK) {
                int status = answer(item, result(dialogResult));
                finish(item, status == OK ? userStatus(dialogResult) : status, tries(item.account));
            } else if (productType == MIDENTITY) {
                confirm(item, secret);
            } else {
                int status = code(store.checkPin(item.account, secret));
                if (status == OK) {
                    // the text to confirm follows, answered by doTransaction
                    emit("PinRequiredEnd", productType, OK, item.account.tries);
                    item.pin = false;
                    emit("TransactionBegin", productType, item.text, CONFIRMATION_REQUIRED);
                } else if (status == INVALID_PIN) {
                    emit("PinRequiredEnd", productType, INVALID_PIN, item.account.tries);
                } else {
                    answer(item, "CANCEL");
                    // the try that blocks counts as a wrong PIN with no tries left, as at login
                    finish(item, status == PIN_BLOCKED ? INVALID_PIN : status, item.account.tries);
                    if (status == PIN_BLOCKED) {
                        endSession(VIRTUALDEVICE);
                    }
                }
            }
            wipe(secret);
        });
    }

    /** PinChangeBegin(p, OK), or LOGIN_REQUIRED (VD) / DEVICE_NOT_FOUND (token) / PIN_BLOCKED. */
    public void doPinChangeRequest(int productType) {
        job(() -> emit("PinChangeBegin", productType, pinChangeState(productType)));
    }

    /** PinChangeEnd(p, OK|INVALID_PIN|INVALID_NEW_PIN_FORMAT|USER_CANCEL..., tries left); the try that blocks is INVALID_PIN with none left. */
    public void doPinChange(int productType, int dialogResult, byte[] oldPin, byte[] newPin) {
        byte[] secret = copy(oldPin);
        byte[] next = copy(newPin);
        job(() -> {
            int status = pinChangeState(productType);
            int tries = 0;
            if (status == OK && dialogResult != DIALOG_OK) {
                status = userStatus(dialogResult);
                tries = tries(session(productType));
            } else if (status == OK && productType == MIDENTITY) {
                byte[] reply = token(TokenAsm.CHANGE_PIN, secret, next);
                status = reply[0] & 0xff;
                tries = field(reply, 0);
            } else if (status == OK) {
                Account account = vdSession;
                status = next.length == 0 ? INVALID_NEW_PIN_FORMAT : code(store.checkPin(account, secret));
                if (status == OK) {
                    VirtualDeviceStore.setPin(account, next);
                    store.save();
                }
                tries = account.tries;
            }
            emit("PinChangeEnd", productType, status == PIN_BLOCKED ? INVALID_PIN : status, tries);
            if (status == PIN_BLOCKED) {
                endSession(productType);
                if (productType == MIDENTITY) {
                    emit("PinUnblockBegin");
                }
            }
            wipe(secret);
            wipe(next);
        });
    }

    /**
     * Token PIN unblock: UNBLOCK_PIN(PUK, new PIN) → PinUnblockEnd(status, PIN tries left on OK,
     * PUK tries left on INVALID_PUK, else -1);
     * on OK then LoginBegin(MIDENTITY, user or none).
     */
    public void doPinUnblock(byte[] puk, byte[] newPin) {
        byte[] secret = copy(puk);
        byte[] next = copy(newPin);
        job(() -> {
            if (!initialized || hwSerial == null) {
                emit("PinUnblockEnd", initialized ? DEVICE_NOT_FOUND : UNINITIALIZED, -1);
                return;
            }
            byte[] reply = token(TokenAsm.UNBLOCK_PIN, secret, next);
            int status = reply[0] & 0xff;
            emit("PinUnblockEnd", status, status == OK || status == INVALID_PUK ? field(reply, 0) : -1);
            if (status == OK) {
                beginToken();
            }
        });
    }

    /**
     * Token transport PIN: in the token's state SC_NEED_PIN the new PIN alone, in SC_NEED_PUK_PIN
     * the new PIN with the PUK (the first argument) → TransportPinEnd(status); on OK then
     * LoginBegin(MIDENTITY, user or none).
     */
    public void doTransportPin(byte[] transportPin, byte[] newPin) {
        byte[] first = copy(transportPin);
        byte[] next = copy(newPin);
        job(() -> {
            int status = !initialized ? UNINITIALIZED : hwSerial == null ? DEVICE_NOT_FOUND : OK;
            if (status == OK) {
                int state = tokenState();
                byte[] reply = state == TokenAsm.STATE_NEED_PIN ? token(TokenAsm.SET_TRANSPORT_PIN, next)
                        : state == TokenAsm.STATE_NEED_PUK_PIN ? token(TokenAsm.SET_TRANSPORT_PIN, next, first)
                        : new byte[] {(byte) INVALID_STATE};
                status = reply[0] & 0xff;
            }
            emit("TransportPinEnd", status);
            if (status == OK) {
                beginToken();
            }
        });
    }

    /** As activation for the user (a blocked or lost one included): ReActivationEnd(status) → LoginBegin(VD, users). */
    public void doReactivation(byte[] pin, String activationCode, byte[] activationPin) {
        byte[] secret = copy(pin);
        byte[] number = copy(activationPin);
        job(() -> activate(VIRTUALDEVICE, secret, activationCode, number, true, null));
    }

    /** GetPropertyBegin(p, OK), or LOGIN_REQUIRED without a logged-in session. */
    public void doGetPropertyRequest(int productType) {
        job(() -> emit("GetPropertyBegin", productType, loggedIn(productType)));
    }

    /** SetPropertyBegin(p, OK), or LOGIN_REQUIRED without a logged-in session. */
    public void doSetPropertyRequest(int productType) {
        job(() -> emit("SetPropertyBegin", productType, loggedIn(productType)));
    }

    /** GetPropertyEnd(p, OK, UTF-8 value, UTF8STRING, 0, 0) or (p, status, null, INVALID, 0, 0). */
    public void doGetProperty(int productType, int propertyId, int owner) {
        job(() -> {
            String name = propertyId >= 0 && propertyId < PROPERTIES.length ? PROPERTIES[propertyId] : null;
            int status = name == null ? INVALID_PARAMETER : loggedIn(productType);
            byte[] value = null;
            if (status == OK) {
                Account account = session(productType);
                Map<String, String> answer = call("/property/get", "device", String.valueOf(account.device), "name", name);
                status = status(answer);
                if (status == OK) {
                    value = answer.get("value").getBytes(StandardCharsets.UTF_8);
                    account.properties.put(name, answer.get("value"));
                    store.save();
                }
            }
            emit("GetPropertyEnd", productType, status, value, value == null ? ASN_INVALID : ASN_UTF8STRING, 0, 0);
        });
    }

    /** The server's /property/set (the token's name too for MIDENTITY) → SetPropertyEnd(p, status, 0, 0). */
    public void doSetProperty(int productType, int propertyId, byte[] value, int asnType, int owner, int offset, int preceding) {
        String text = value == null ? null : new String(value, StandardCharsets.UTF_8);
        job(() -> {
            String name = propertyId >= 0 && propertyId < PROPERTIES.length ? PROPERTIES[propertyId] : null;
            int status = name == null || text == null ? INVALID_PARAMETER : loggedIn(productType);
            if (status == OK) {
                Account account = session(productType);
                status = status(call("/property/set", "device", String.valueOf(account.device), "name", name, "value", text));
                if (status == OK) {
                    account.properties.put(name, text);
                    store.save();
                    if (productType == MIDENTITY && propertyId == 0) {
                        emit("setDeviceName", text);
                    }
                }
            }
            emit("SetPropertyEnd", productType, status, 0, 0);
        });
    }

    /**
     * deactivationCode: a user id, or null for every account. Each is deactivated on the server and
     * removed here → DeactivateEnd(OK, removed user ids); INVALID_USER_ID for an unknown user; the
     * server's status (e.g. NOT_REACHABLE) for accounts it could not deactivate (they stay).
     */
    public void doDeactivate(String deactivationCode) {
        job(() -> {
            ArrayList<String> removed = new ArrayList<>();
            List<Account> targets = new ArrayList<>();
            for (Account a : initialized ? store.accounts : new ArrayList<Account>()) {
                if (deactivationCode == null || a.user.equals(deactivationCode)) {
                    targets.add(a);
                }
            }
            int status = !initialized ? UNINITIALIZED : targets.isEmpty() ? INVALID_USER_ID : OK;
            for (Account a : targets) {
                int answer = status(call("/deactivate", "user", a.user, "device", String.valueOf(a.device)));
                if (answer == OK || answer == INVALID_USER_ID) {
                    store.accounts.remove(a);
                    if (!removed.contains(a.user)) {
                        removed.add(a.user);
                    }
                    endSession(a == hwSession ? MIDENTITY : a == vdSession ? VIRTUALDEVICE : -1);
                } else if (status == OK) {
                    status = answer;
                }
            }
            if (!removed.isEmpty()) {
                store.save();
                emit("clearSharedCookies", VIRTUALDEVICE);
            }
            emit("DeactivateEnd", status, removed);
        });
    }

    /** SetUserIdEnd(OK) for an activated software user (the user of the offline functions), else INVALID_USER_ID. */
    public void doSetUserId(String userId) {
        job(() -> {
            boolean known = initialized && userId != null && !userId.isEmpty()
                    && store.find(VirtualDeviceStore.VIRTUALDEVICE, userId) != null;
            if (known) {
                offlineUser = userId;
                offlineUnlocked = false;
            }
            emit("SetUserIdEnd", !initialized ? UNINITIALIZED : known ? OK : INVALID_USER_ID);
        });
    }

    /** ServerConnection(VD, REACHABLE|NOT_REACHABLE) from a call to the server. */
    public void doCheckServerReachable() {
        job(() -> serverConnection(VIRTUALDEVICE, initialized && ping(), true));
    }

    /** SdkProxy.startDetect → DetectHwDevicesEnd(OK, names); DEVICE_NOT_FOUND when it failed, INVALID_STATE without setBtDevice. */
    public void doDetectHwDevices() {
        job(() -> {
            ArrayList<String> names = new ArrayList<>();
            if (!btDevice || !initialized) {
                emit("DetectHwDevicesEnd", INVALID_STATE, names);
                return;
            }
            Object[] found = (Object[]) emit("startDetect");
            for (Object name : found == null ? new Object[0] : found) {
                names.add(String.valueOf(name));
            }
            emit("DetectHwDevicesEnd", found == null ? DEVICE_NOT_FOUND : OK, names);
        });
    }

    /**
     * SdkProxy.startConnect and the getters → DeviceConnection(MIDENTITY, CONNECTED) →
     * ConnectHwDeviceEnd(OK) → InformationAvailable(MIDENTITY_AIR, serial / name / hardware version)
     * → ServerConnection(MIDENTITY, REACHABLE|NOT_REACHABLE) → by the token's state
     * TransportPinBegin(state), PinUnblockBegin or LoginBegin(MIDENTITY, user or none).
     * ConnectHwDeviceEnd(DEVICE_NOT_FOUND) when the connect failed.
     */
    public void doConnectHwDevice(String serialNumber) {
        job(() -> {
            if (!btDevice || !initialized) {
                emit("ConnectHwDeviceEnd", INVALID_STATE);
                return;
            }
            Object connected = emit("startConnect", serialNumber);
            byte[] serial = connected != null && (Integer) connected == 0 ? (byte[]) emit("getSerialNumber") : null;
            if (serial == null) {
                emit("ConnectHwDeviceEnd", DEVICE_NOT_FOUND);
                return;
            }
            hwSerial = new String(serial, StandardCharsets.US_ASCII);
            byte[] name = ByteUtils.toPropertyValue((byte[]) emit("getDeviceName"));
            byte[] version = (byte[]) emit("getFwVersion");
            emit("DeviceConnection", MIDENTITY, CONNECTED);
            emit("ConnectHwDeviceEnd", OK);
            emit("InformationAvailable", CLIENT_MIDENTITY_AIR, PROPERTY_SERIAL_NUMBER, serial, null, null);
            emit("InformationAvailable", CLIENT_MIDENTITY_AIR, PROPERTY_DEVICE_NAME, name, null, null);
            emit("InformationAvailable", CLIENT_MIDENTITY_AIR, PROPERTY_HARDWARE_VERSION, version, null, null);
            serverConnection(MIDENTITY, ping(), true);
            beginToken();
        });
    }

    /** SdkProxy.shutDown → DeviceConnection(MIDENTITY, DISCONNECTED) → DisconnectHwDeviceEnd(OK). */
    public void doDisconnectHwDevice() {
        job(() -> {
            if (!btDevice) {
                emit("DisconnectHwDeviceEnd", INVALID_STATE);
                return;
            }
            emit("shutDown");
            endSession(MIDENTITY);
            hwSerial = null;
            emit("DeviceConnection", MIDENTITY, DISCONNECTED);
            emit("DisconnectHwDeviceEnd", OK);
        });
    }

    /** Opens the update URL of the last UPDATE_* answer with registerUpdate's VIEW intent → onUpdateBegin2(p, UpdateStatus). */
    public void doStartUpdate(int productType) {
        job(() -> emit("onUpdateBegin2", productType, open(productType, "updateUrl")));
    }

    /** Opens the info URL of the last UPDATE_* answer → onOpenInfoUrlEnd2(p, UpdateStatus). */
    public void doOpenInfoUrl(int productType) {
        job(() -> emit("onOpenInfoUrlEnd2", productType, open(productType, "infoUrl")));
    }

    // offline functions

    /**
     * OTP of the offline user (doSetUserId, else the only software user) over the challenge's
     * UTF-8 text (none: the time step), as BackendServer.otp computes it. Before the PIN was given
     * in this session: onProvidePinBegin2 first, doProvidePin then ends it → onGenerateOtpEnd2(status, otp).
     */
    public void doGenerateOtp(byte[] challenge) {
        byte[] data = copy(challenge);
        job(() -> offline(1, data));
    }

    /** As doGenerateOtp; the sequence is the full HMAC-SHA256 → onGenerateSecureSequenceEnd2(status, bytes). */
    public void doGenerateSecureSequence(byte[] challenge) {
        byte[] data = copy(challenge);
        job(() -> offline(2, data));
    }

    /** Checks the offline user's PIN → onProvidePinEnd2(status, tries left, 0), then ends a waiting OTP request with that status (a refused PIN gives no OTP). */
    public void doProvidePin(int dialogResult, byte[] pin) {
        byte[] secret = copy(pin);
        job(() -> {
            Account account = offlineAccount();
            int status = account == null ? (initialized ? INVALID_USER_ID : UNINITIALIZED)
                    : dialogResult != DIALOG_OK ? userStatus(dialogResult) : code(store.checkPin(account, secret));
            emit("onProvidePinEnd2", status, account == null ? -1 : account.tries, 0);
            offlineUnlocked = status == OK;
            if (offlinePending != 0) {
                int kind = offlinePending;
                offlinePending = 0;
                offlineEnd(kind, status, account, offlineChallenge);
            }
            wipe(secret);
        });
    }

    /** onReSynchronizationDataEnd(OK, device id, time step) of the offline user. */
    public void doGetReSynchronizationData() {
        job(() -> {
            Account account = offlineAccount();
            if (account == null) {
                emit("onReSynchronizationDataEnd", initialized ? INVALID_USER_ID : UNINITIALIZED, null, -1);
            } else {
                emit("onReSynchronizationDataEnd", OK, String.valueOf(account.device), (int) (System.currentTimeMillis() / 30000));
            }
        });
    }

    // keystore

    public void doOpenKeystorage(byte[] password) {
        NativeCrypto.openKeystorage(password);
    }

    public void doSetPassword(byte[] password) {
        NativeCrypto.setPassword(password);
    }

    public void doResetPassword(byte[] password) {
        NativeCrypto.resetPassword(password);
    }

    public void doChangePassword(byte[] oldPassword, byte[] newPassword) {
        NativeCrypto.changePassword(oldPassword, newPassword);
    }

    // identity

    public void doCreateIdentity() {
        NativeCrypto.createIdentity();
    }

    public void doDeleteIdentity() {
        NativeCrypto.deleteIdentity();
    }

    public void doGetCertificates() {
        NativeCrypto.getCertificates();
    }

    public void doImport(int origin, byte[] data, byte[] password) {
        NativeCrypto.importIdentity(origin, data, password);
    }

    public void doExportIdentity(int origin, byte[] password) {
        NativeCrypto.exportIdentity(origin, password);
    }

    // probes and log sink

    /** The library's build: 0, a development library (1 is a release one; -1 lets the probes run). */
    public int nb_15() {
        return 0;
    }

    /** The headers of the channel's last response ("Name: value"); none for id 0 (the probe). */
    public String[] nb_12(long id) {
        return NativeHttp.headers(id);
    }

    public void nb_16(String encodedLogText) {
    }

    // HTTP channel of HttpTransfer

    public void nb_13(boolean cookieSync) {
    }

    /** Trusts the PEM certificates for the channel's HTTPS requests: 0, or INVALID_PARAMETER when none parse. */
    public int nb_11(long threadId, byte[] trustedCertsPem) {
        return NativeHttp.trust(threadId, trustedCertsPem);
    }

    /**
     * Performs the request (timeout in seconds): 0 for a 2xx answer, 1000 + the HTTP status
     * otherwise, 151 SSL error, 128 time-out, 142 aborted (nb_6a), 106 no connection.
     */
    public int nb_3a(long threadId, byte[] url, byte[] body, int timeout, boolean post, String[] headers) {
        return NativeHttp.perform(threadId, url, body, timeout, post, headers);
    }

    public byte[] nb_4(long threadId) {
        return NativeHttp.body(threadId);
    }

    /** Aborts the channel's running request. */
    public void nb_6a(long threadId) {
        NativeHttp.abort(threadId);
    }

    /** Closes the channel. */
    public void nb_6b(long threadId) {
        NativeHttp.close(threadId);
    }

    // the core's own work, on the worker thread

    /** Keeps each registered {Class, method, JNI signature}: SdkCallbackHandler's by class name, others by method name. */
    private static void register(Object[][] callbacks) {
        for (Object[] entry : callbacks == null ? new Object[0][] : callbacks) {
            Class<?> type = (Class<?>) entry[0];
            String name = (String) entry[1];
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    dispatchers.put(name.equals("dispatch") ? type.getSimpleName() : name, method);
                }
            }
        }
    }

    /** Calls a registered callback; null when it is not registered or threw. */
    private static Object emit(String name, Object... args) {
        Method method = dispatchers.get(name);
        if (method == null) {
            Log.w(TAG, "no callback registered for " + name);
            return null;
        }
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Log.e(TAG, name + " threw", e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.e(TAG, name + " not callable", e);
        }
        return null;
    }

    private static void job(Runnable task) {
        ScheduledExecutorService executor = worker;
        try {
            if (executor != null) {
                executor.execute(() -> run(task));
            }
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "core stopped");
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Log.e(TAG, "command failed", t);
        }
    }

    /** The configuration parameter's value from the AppConfigParameter dispatcher, or null. */
    private static String config(int key) {
        String[] value = (String[]) emit("AppConfigParameter", key);
        return value == null || value.length == 0 ? null : value[0];
    }

    /** The server's answer to a form POST of the name, value pairs to its path. */
    private static Map<String, String> call(String path, String... pairs) {
        return serverUrl == null ? new HashMap<>(Map.of("status", "NOT_REACHABLE")) : NativeHttp.call(serverUrl + path, pairs);
    }

    /** The code of the answer's AstStatus name. */
    private static int status(Map<String, String> answer) {
        return code(answer.get("status"));
    }

    private static int code(String status) {
        try {
            return AstStatus.valueOf(status).getCode();
        } catch (RuntimeException e) {
            return INTERNAL_ERROR;
        }
    }

    private static boolean ping() {
        return serverUrl != null && status(call("/ping")) == OK;
    }

    /** ServerConnection(p, REACHABLE|NOT_REACHABLE): always when asked, else when reachability changed. */
    private static void serverConnection(int product, boolean up, boolean always) {
        if (always || reachable == null || reachable != up) {
            reachable = up;
            emit("ServerConnection", product, up ? REACHABLE : UNREACHABLE);
        }
    }

    private static int userStatus(int dialogResult) {
        return dialogResult == DIALOG_OK ? OK : dialogResult == DIALOG_CANCEL ? USER_CANCEL : USER_CONFIRMATION_TIMEOUT;
    }

    private static String result(int dialogResult) {
        return dialogResult == DIALOG_OK ? "ACCEPT" : dialogResult == DIALOG_CANCEL ? "DENY" : "CANCEL";
    }

    private static String product(int product) {
        return product == MIDENTITY ? VirtualDeviceStore.MIDENTITY : product == VIRTUALDEVICE ? VirtualDeviceStore.VIRTUALDEVICE : null;
    }

    private static Account session(int product) {
        return product == MIDENTITY ? hwSession : product == VIRTUALDEVICE ? vdSession : null;
    }

    private static int loggedIn(int product) {
        return !initialized ? UNINITIALIZED : session(product) == null ? LOGIN_REQUIRED : OK;
    }

    private static int tries(Account account) {
        return account == null || account.pin == null ? 0 : account.tries;
    }

    private static void endSession(int product) {
        if (product == MIDENTITY) {
            hwSession = null;
            wipe(hwPin);
            hwPin = null;
        } else if (product == VIRTUALDEVICE) {
            vdSession = null;
        }
        items.removeIf(item -> item.product == product);
    }

    /** Keeps the server's update answer and hands it to UpdateDispatcher (onUpdateInformationAvailable2). */
    private static void update(int product, Map<String, String> answer) {
        int status = status(answer);
        if (status == UPDATE_AVAILABLE || status == AstStatus.UPDATE_NECESSARY.getCode()) {
            updates.put(product, answer);
            emit("onUpdateInformationAvailable2", product, status, answer.get("updateUrl"), answer.get("infoUrl"),
                    UPDATER_CLIENT, Integer.parseInt(answer.getOrDefault("expires", "0")));
        }
    }

    private static int open(int product, String key) {
        Map<String, String> update = updates.get(product);
        if (!initialized || update == null || viewIntent == null) {
            return UPDATE_INVALID_STATE;
        }
        String url = update.get(key);
        if (url == null || url.isEmpty()) {
            return UPDATE_INVALID_PARAMETER;
        }
        try {
            context.startActivity(new Intent(viewIntent).setData(Uri.parse(url)));
            return UPDATE_OK;
        } catch (RuntimeException e) {
            return UPDATE_INVALID_PARAMETER;
        }
    }

    private static void activate(int product, byte[] pin, String user, byte[] number, boolean again, String tenant) {
        int status = activation(product, pin, user, number, again, tenant);
        if (again) {
            emit("ReActivationEnd", status);
        } else {
            emit("ActivationEnd", product, status);
        }
        if (status == OK || status == UPDATE_AVAILABLE) {
            emit("LoginBegin", product, store.users(product(product)));
        } else if (product == MIDENTITY) {
            emit("ActivationBegin", product); // the activation data again
        }
        wipe(pin);
    }

    private static int activation(int product, byte[] pin, String user, byte[] number, boolean again, String tenant) {
        if (!initialized) {
            return UNINITIALIZED;
        }
        String kind = product(product);
        if (kind == null) {
            return INVALID_DEVICE;
        }
        if (user == null || user.isEmpty()) {
            return INVALID_USER_ID;
        }
        if (number == null || number.length == 0) {
            return INVALID_ACTIVATION_CODE;
        }
        Account old;
        if (product == VIRTUALDEVICE) {
            if (pin == null || pin.length == 0) {
                return INVALID_NEW_PIN_FORMAT;
            }
            old = store.find(kind, user);
            if (old != null && !again) {
                return USER_ID_ALREADY_EXISTS;
            }
        } else if (hwSerial == null) {
            return DEVICE_NOT_FOUND;
        } else {
            old = store.token(hwSerial);
        }
        Map<String, String> answer = call("/activate", "user", user, "code",
                new String(number, StandardCharsets.ISO_8859_1), "version", appVersion, "tenant", tenant);
        int status = status(answer);
        update(product, answer);
        if (status != OK && status != UPDATE_AVAILABLE) {
            return status;
        }
        Account account = new Account();
        account.product = kind;
        account.user = user;
        account.device = Integer.parseInt(answer.get("device"));
        account.secret = VirtualDeviceStore.hex(answer.get("secret"));
        if (product == VIRTUALDEVICE) {
            VirtualDeviceStore.setPin(account, pin);
        } else {
            account.serial = hwSerial;
        }
        account.certificate = VirtualDeviceStore.certificate(user, account.device);
        if (old != null) {
            // the replaced account's device is withdrawn on the server
            call("/deactivate", "user", old.user, "device", String.valueOf(old.device));
            if (old == session(product)) {
                endSession(product);
            }
        }
        if (old != null) {
            store.accounts.set(store.accounts.indexOf(old), account);
        } else {
            store.accounts.add(account);
        }
        store.save();
        if (answer.get("tenant") != null) {
            emit("InformationAvailable", product == MIDENTITY ? CLIENT_MIDENTITY_AIR : CLIENT_VIRTUAL_DEVICE,
                    PROPERTY_TENANT_ID, answer.get("tenant").getBytes(StandardCharsets.UTF_8), null, null);
        }
        emit("CertificateDataAvailable", product, account.certificate);
        return status;
    }

    private static void login(int product, byte[] pin, String user) {
        Account account = product == MIDENTITY ? (hwSerial == null ? null : store.token(hwSerial))
                : product == VIRTUALDEVICE && initialized ? store.find(VirtualDeviceStore.VIRTUALDEVICE, user) : null;
        int status;
        int tries = 0;
        if (!initialized) {
            status = UNINITIALIZED;
        } else if (product == MIDENTITY && hwSerial == null) {
            status = DEVICE_NOT_FOUND;
        } else if (account == null ? product != MIDENTITY : user != null && !user.isEmpty() && !account.user.equals(user)) {
            status = INVALID_USER_ID;
        } else if (product == VIRTUALDEVICE) {
            boolean blocked = account.blocked();
            status = code(store.checkPin(account, pin));
            tries = account.tries;
            if (blocked) {
                // a blocked virtual device: the alert "retries exceeded" (subsystem 500, code 30) instead of LoginEnd
                emit("Alert", VIRTUALDEVICE, 500, 30);
                wipe(pin);
                return;
            }
            if (status == PIN_BLOCKED) {
                status = INVALID_PIN; // the attempt that used the last try: a wrong PIN, no tries left
            }
        } else {
            // the try that blocks the token counts as a wrong PIN with no tries left (the unblock follows)
            byte[] reply = token(TokenAsm.VERIFY_PIN, pin);
            status = (reply[0] & 0xff) == PIN_BLOCKED ? INVALID_PIN : reply[0] & 0xff;
            tries = field(reply, 0);
        }
        if (status == OK && account == null) {
            // a token not activated here: after its PIN, the activation (which gets that PIN)
            emit("LoginEnd", product, ACTIVATE_CERTIFICATE, null, null, tries, 0);
            emit("ActivationBegin", MIDENTITY);
            wipe(pin);
            return;
        }
        if (status == OK) {
            Map<String, String> answer = call("/login", "user", account.user, "device", String.valueOf(account.device),
                    "version", appVersion, "atc", atcResynchronization ? timeStep() : null);
            status = status(answer);
            update(product, answer);
        }
        if (status != OK && status != UPDATE_AVAILABLE) {
            emit("LoginEnd", product, status, null, null, tries, 0);
            if (product == MIDENTITY && status == INVALID_PIN && tries == 0) {
                emit("PinUnblockBegin");
            }
            wipe(pin);
            return;
        }
        endSession(product);
        if (product == MIDENTITY) {
            hwSession = account;
            hwPin = pin;
        } else {
            vdSession = account;
            wipe(pin);
        }
        atcResynchronization = false;
        if (account.certificate != null) {
            emit("CertificateDataAvailable", product, account.certificate);
        }
        emit("LoginEnd", product, status, BackendServer.otp(account.secret, timeStep()), account.user, tries, 0);
        emit("InformationAvailable", product == MIDENTITY ? CLIENT_MIDENTITY_AIR : CLIENT_VIRTUAL_DEVICE,
                PROPERTY_DEVICE_ID, account.device, null, null);
        fetch(product);
    }

    private static String timeStep() {
        return String.valueOf(System.currentTimeMillis() / 30000);
    }

    /** Every second: the logged-in sessions' pending items, unless suspended or an item is open. */
    private static void poll() {
        if (initialized && !suspended && openItem == null && items.isEmpty()) {
            for (int product : new int[] {VIRTUALDEVICE, MIDENTITY}) {
                if (session(product) != null) {
                    fetch(product);
                }
            }
        }
    }

    private static void fetch(int product) {
        Account account = session(product);
        Map<String, String> answer = call("/pending", "device", String.valueOf(account.device));
        int status = status(answer);
        serverConnection(product, status != NOT_REACHABLE, false);
        if (status == UNKNOWN_CERTIFICATE) {
            endSession(product);
        }
        if (status != OK) {
            return;
        }
        for (int i = 0; i < Integer.parseInt(answer.get("count")); i++) {
            Item item = new Item();
            item.product = product;
            item.account = account;
            item.id = Integer.parseInt(answer.get("id." + i));
            item.transaction = "TRANSACTION".equals(answer.get("type." + i));
            item.pin = Boolean.parseBoolean(answer.get("pin." + i));
            item.text = answer.get("text." + i);
            item.severity = Arrays.asList("INFO", "WARNING", "ERROR").indexOf(answer.get("severity." + i));
            items.add(item);
        }
        next();
    }

    /**
     * Presents the pending items one at a time. A message: [InfoHardwareDisplayMessageBegin]
     * DisplayMessage(p, text, severity) [the token shows it (SHOW) until its button is pressed,
     * InfoHardwareDisplayMessageEnd]. A transaction:
     * TransactionBlockBegin(p, 120 s), then PinRequiredBegin(p, TRANSACTION) for a PIN
     * transaction, else TransactionBegin(p, text, CONFIRMATION_REQUIRED) (VD) or
     * TransactionBegin(p, text, HARDWARE_CONFIRMATION) and the token's confirmation (MIDENTITY).
     */
    private static void next() {
        while (openItem == null && !items.isEmpty()) {
            Item item = items.poll();
            int product = item.product;
            if (!item.transaction) {
                if (product == MIDENTITY) {
                    emit("InfoHardwareDisplayMessageBegin");
                }
                emit("DisplayMessage", product, item.text, Math.max(0, item.severity));
                if (product == MIDENTITY) {
                    token(TokenAsm.SHOW, item.text.getBytes(StandardCharsets.UTF_8)); // until the user has read it
                    emit("InfoHardwareDisplayMessageEnd");
                }
                continue;
            }
            openItem = item;
            emit("TransactionBlockBegin", product, TRANSACTION_TIMEOUT);
            worker.schedule(() -> run(() -> {
                if (openItem == item) {
                    answer(item, "CANCEL");
                    finish(item, USER_CONFIRMATION_TIMEOUT, tries(item.account));
                }
            }), TRANSACTION_TIMEOUT, TimeUnit.SECONDS);
            if (item.pin) {
                emit("PinRequiredBegin", product, PIN_EVENT_TRANSACTION);
            } else if (product == VIRTUALDEVICE) {
                emit("TransactionBegin", product, item.text, CONFIRMATION_REQUIRED);
            } else {
                emit("TransactionBegin", product, item.text, HARDWARE_CONFIRMATION);
                confirm(item, hwPin);
            }
        }
    }

    /** The server's /answer for the item: its status. */
    private static int answer(Item item, String result) {
        return status(call("/answer", "device", String.valueOf(item.account.device), "id", String.valueOf(item.id),
                "result", result));
    }

    /** PinRequiredEnd(p, status, tries) or TransactionEnd(p, status), then TransactionBlockEnd(p); the next item. */
    private static void finish(Item item, int status, int tries) {
        if (item.pin) {
            emit("PinRequiredEnd", item.product, status, tries);
        } else {
            emit("TransactionEnd", item.product, status);
        }
        emit("TransactionBlockEnd", item.product);
        openItem = null;
        next();
    }

    /**
     * The token shows and signs the transaction (CONFIRM with the PIN, once its button is pressed):
     * InfoHardwareTransactionBegin, InfoHardwareTransactionEnd, then as finish. The PIN of a PIN
     * transaction is checked first (VERIFY_PIN): a wrong one leaves it open, a right one gives
     * PinRequiredEnd(MIDENTITY, OK, tries) before the token shows the text, which then ends in
     * TransactionEnd.
     */
    private static void confirm(Item item, byte[] pin) {
        byte[] text = item.text.getBytes(StandardCharsets.UTF_8);
        byte[] reply = pin == null ? new byte[] {(byte) INVALID_STATE} : item.pin ? token(TokenAsm.VERIFY_PIN, pin) : null;
        if (reply == null || item.pin && reply[0] == OK) {
            if (item.pin) {
                emit("PinRequiredEnd", MIDENTITY, OK, field(reply, 0));
                item.pin = false;
            }
            emit("InfoHardwareTransactionBegin");
            reply = token(TokenAsm.CONFIRM, pin, text);
            emit("InfoHardwareTransactionEnd");
        }
        int status = reply[0] & 0xff;
        int tries = field(reply, 0);
        List<byte[]> fields = TokenAsm.fields(reply);
        if (status == OK && (fields.size() < 2 || !Arrays.equals(fields.get(1), sha256(text)))) {
            status = INTERNAL_ERROR;
        }
        if (status == INVALID_PIN && item.pin) {
            emit("PinRequiredEnd", MIDENTITY, INVALID_PIN, tries);
            return;
        }
        if (status == OK) {
            status = answer(item, "ACCEPT");
        } else {
            answer(item, "CANCEL");
        }
        finish(item, status == PIN_BLOCKED ? INVALID_PIN : status, tries);
        if (status == PIN_BLOCKED) {
            endSession(MIDENTITY);
            emit("PinUnblockBegin");
        }
    }

    private static int pinChangeState(int product) {
        if (!initialized) {
            return UNINITIALIZED;
        }
        if (product == VIRTUALDEVICE) {
            return vdSession == null ? LOGIN_REQUIRED : vdSession.blocked() ? PIN_BLOCKED : OK;
        }
        if (product != MIDENTITY) {
            return INVALID_DEVICE;
        }
        int state = hwSerial == null ? -1 : tokenState();
        return hwSerial == null ? DEVICE_NOT_FOUND : state == TokenAsm.STATE_OK ? OK
                : state == TokenAsm.STATE_BLOCKED ? PIN_BLOCKED : INVALID_STATE;
    }

    /**
     * After the token is connected or its PIN set: TransportPinBegin(state) in a transport PIN
     * state, PinUnblockBegin when blocked, else LoginBegin(MIDENTITY, user) when the token is
     * activated here, or LoginBegin(MIDENTITY, no users): its PIN first, then the activation.
     */
    private static void beginToken() {
        int state = tokenState();
        if (state == TokenAsm.STATE_NEED_PIN || state == TokenAsm.STATE_NEED_PUK_PIN) {
            emit("TransportPinBegin", state);
        } else if (state == TokenAsm.STATE_BLOCKED) {
            emit("PinUnblockBegin");
        } else if (state == TokenAsm.STATE_OK && store.token(hwSerial) == null) {
            emit("LoginBegin", MIDENTITY, new ArrayList<String>());
        } else if (state == TokenAsm.STATE_OK) {
            emit("LoginBegin", MIDENTITY, new ArrayList<>(List.of(store.token(hwSerial).user)));
        }
    }

    /** The token's SmartCardStatus from its STATUS command, -1 without an answer. */
    private static int tokenState() {
        byte[] reply = token(TokenAsm.STATUS);
        return reply[0] == OK ? field(reply, 0) : -1;
    }

    /** An ASM command to the connected token: its reply (status, fields), or INTERNAL_ERROR alone when none came. */
    private static byte[] token(int command, byte[]... fields) {
        try {
            byte[] reply = TokenAsm.exchange(TokenAsm.command(command, fields));
            if (reply != null && reply.length > 0) {
                return reply;
            }
        } catch (Exception e) {
            Log.e(TAG, "token command " + command + " failed", e);
        }
        return new byte[] {(byte) INTERNAL_ERROR};
    }

    /** The first byte of the reply's field, 0 when it has none. */
    private static int field(byte[] reply, int index) {
        List<byte[]> fields = TokenAsm.fields(reply);
        return fields.size() > index && fields.get(index).length > 0 ? fields.get(index)[0] & 0xff : 0;
    }

    private static Account offlineAccount() {
        return initialized ? store.find(VirtualDeviceStore.VIRTUALDEVICE, offlineUser) : null;
    }

    /** kind 1 OTP, 2 secure sequence. */
    private static void offline(int kind, byte[] challenge) {
        Account account = offlineAccount();
        int status = account == null ? (initialized ? INVALID_USER_ID : UNINITIALIZED) : account.blocked() ? PIN_BLOCKED : OK;
        if (status == OK && !offlineUnlocked) {
            offlinePending = kind;
            offlineChallenge = challenge;
            emit("onProvidePinBegin2");
        } else {
            offlineEnd(kind, status, account, challenge);
        }
    }

    private static void offlineEnd(int kind, int status, Account account, byte[] challenge) {
        String text = challenge == null || challenge.length == 0 ? timeStep() : new String(challenge, StandardCharsets.UTF_8);
        if (kind == 1) {
            emit("onGenerateOtpEnd2", status, status == OK ? BackendServer.otp(account.secret, text) : null);
        } else {
            emit("onGenerateSecureSequenceEnd2", status, status == OK ? hmac(account.secret, text) : null);
        }
        offlineChallenge = null;
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    private static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    // media, messaging and access-token handles

    public long createNewMediaEncrypt() {
        return NativeCrypto.create("encrypt");
    }

    public int initMediaEncrypt(long handle) {
        return NativeCrypto.initMediaEncrypt(handle);
    }

    public int updateMediaEncrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return NativeCrypto.updateMediaEncrypt(handle, input, output);
    }

    public int finalMediaEncrypt(long handle, ByteArrayOutputStream output) {
        return NativeCrypto.finalMediaEncrypt(handle, output);
    }

    public void destroyMediaEncrypt(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMediaDecrypt() {
        return NativeCrypto.create("decrypt");
    }

    public int initMediaDecrypt(long handle, byte[] parameter) {
        return NativeCrypto.initMediaDecrypt(handle, parameter);
    }

    public int updateMediaDecrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return NativeCrypto.updateMediaDecrypt(handle, input, output);
    }

    public int finalMediaDecrypt(long handle) {
        return NativeCrypto.finalMediaDecrypt(handle);
    }

    public void destroyMediaDecrypt(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMediaSign() {
        return NativeCrypto.create("sign");
    }

    public int initMediaSign(long handle) {
        return NativeCrypto.initMediaSign(handle);
    }

    public int updateMediaSign(long handle, byte[] data) {
        return NativeCrypto.updateMediaSign(handle, data);
    }

    public int finalMediaSign(long handle, ByteArrayOutputStream signature) {
        return NativeCrypto.finalMediaSign(handle, signature);
    }

    public void destroyMediaSign(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMediaVerify() {
        return NativeCrypto.create("verify");
    }

    public int initMediaVerify(long handle, byte[] rootCertificate) {
        return NativeCrypto.initMediaVerify(handle, rootCertificate);
    }

    public int updateMediaVerify(long handle, byte[] data) {
        return NativeCrypto.updateMediaVerify(handle, data);
    }

    public int finalMediaVerify(long handle, ByteArrayOutputStream data) {
        return NativeCrypto.finalMediaVerify(handle, data);
    }

    public void destroyMediaVerify(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMessageSecurity() {
        return NativeCrypto.create("message");
    }

    public int decrypt(long handle, byte[] data, ByteArrayOutputStream output) {
        return NativeCrypto.decrypt(handle, data, output);
    }

    public int encrypt(long handle, byte[] data, Object[] envelope, ByteArrayOutputStream output) {
        return NativeCrypto.encrypt(handle, data, envelope, output);
    }

    public int sign(long handle, byte[] data, ByteArrayOutputStream output) {
        return NativeCrypto.sign(handle, data, output);
    }

    public int verify(long handle, byte[] signature, ByteArrayOutputStream first, ByteArrayOutputStream second) {
        return NativeCrypto.verify(handle, signature, first, second);
    }

    public void destroyMessageSecurity(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewAccessTokenSecurity() {
        return NativeCrypto.create("token");
    }

    public int generateAccessToken(long handle, byte[] nonce, ByteArrayOutputStream token) {
        return NativeCrypto.generateAccessToken(handle, nonce, token);
    }

    public int verifyAccessToken(long handle, byte[] initial, byte[] token) {
        return NativeCrypto.verifyAccessToken(handle, initial, token);
    }

    public void destroyAccessTokenSecurity(long handle) {
        NativeCrypto.destroy(handle);
    }

    public int getSsmsNodeInformation(ArrayList<String> nodeInformation) {
        return NativeCrypto.getSsmsNodeInformation(nodeInformation);
    }
}
