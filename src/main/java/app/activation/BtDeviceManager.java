/*
 * Drives one Bluetooth hardware token over an Android Bluetooth link: it listens for adapter and
 * device broadcasts, switches the adapter on, scans for bonded devices whose names carry a fixed
 * prefix, connects to one by name, and relays ciphered commands to it. The two broadcast receivers
 * talk to the calling threads through lock and condition pairs. They also write the shared
 * connection state and the set of detected names. Either connect or detectDevices must run first,
 * because both build the transport, controller and adapter while the state is UNINITIALIZED. The
 * fair commandLock makes connect, detectDevices, sendCommand and disconnect run one at a time.
 * Failures are never thrown to callers; each is reported through SdkInterface alerts and a null or
 * RESULT_ERROR return.
 */
package app.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.FieldClearer;

import app.bridge.model.ProductType;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The connection state moves from UNINITIALIZED to UNCONNECTED in initializeDevice, then to
 * CONNECTING and CONNECTED in connect. Errors set UNCONNECTED or FINAL_STATE, and disconnect
 * returns the state to UNINITIALIZED so the next connect or scan initializes again.
 */
public class BtDeviceManager {

    static final boolean DEBUG = false;

    private static final String TAG = AppLog.tagOf(BtDeviceManager.class);

    private static final int MAX_ATTEMPTS = 15;

    /**
     * Base wait for reads and acks. readPackets multiplies it by the device's WTE status, so a
     * status of 3 gives a 30000 ms wait for the next response.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Used only by checkBattery, so a battery query gives up after 3 s instead of 10 s.
     */
    private static final int SHORT_TIMEOUT_MS = 3000;

    /**
     * Returned by setDeviceName and connect on success; any failure returns RESULT_ERROR after an
     * alert has been raised.
     */
    private static final int RESULT_OK = 0;

    private static final int RESULT_ERROR = -1;

    /**
     * Every error is reported here. setBtDeviceAlert raises an alert and leaves the state alone,
     * while reportFinalError uses doAlert and also sets FINAL_STATE.
     */
    private SdkInterface sdkInterface = new SdkInterface();

    /**
     * Written only through setState2. sendCommand, connect, isConnected and disconnect read it to
     * decide what they may do.
     */
    private BtConnectionState state;

    /**
     * Handed to BtAdapterController.configure when the device is initialized.
     */
    private ConfigReader2 hostContext;

    /**
     * Built by requestChallenge during connect from the first 16 response bytes. sendCommand uses
     * it to decrypt outgoing data and encrypt each response, so it must exist before the state
     * reaches CONNECTED.
     */
    CtrCipher challenge;

    /**
     * Created in initializeDevice; all packet writes, acks and reads go through this one
     * connection.
     */
    private BluetoothConnection transport;

    /**
     * Assigned in initializeDevice, so the property getters and setDeviceName rely on connect or
     * detectDevices having run first.
     */
    private BtAdapterController bluetoothController;

    // device scan states and sync'ing locks

    BlockingQueue<byte[]> packetQueue = new LinkedBlockingQueue<>();

    /**
     * Static, so every instance shares the adapter assigned by the most recent initializeDevice.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Names of bonded prefix devices seen during the current scan. The set is cleared when
     * discovery starts, filled on ACTION_FOUND, and returned by detectDevices; a duplicate find
     * counts once.
     */
    private Set<String> pairedDeviceNames = new HashSet<String>();

    /**
     * Static and package-visible; the adapter receiver signals it when the adapter reports
     * STATE_ON.
     */
    static ReentrantLock bluetoothOnLock = new ReentrantLock();

    static Condition bluetoothOnCondition = bluetoothOnLock.newCondition();

    /**
     * Signaled by the adapter receiver on STATE_OFF, after the controller's activation flag has
     * been cleared.
     */
    static ReentrantLock bluetoothOffLock = new ReentrantLock();

    static Condition bluetoothOffCondition = bluetoothOffLock.newCondition();

    /**
     * Signaled when discovery starts and again by disconnect.
     */
    final ReentrantLock discoveryStartLock = new ReentrantLock();

    final Condition discoveryStartCondition = discoveryStartLock.newCondition();

    /**
     * awaited by cancelActiveDiscovery for up to 5 s and by detectDevices for up to 60 s. It is
     * signaled on ACTION_DISCOVERY_FINISHED and by disconnect, which lets a waiting scan end
     * early.
     */
    final ReentrantLock discoveryFinishLock = new ReentrantLock();

    final Condition discoveryFinishCondition = discoveryFinishLock.newCondition();

    /**
     * The lock is fair, so waiting callers get it in arrival order. connect checks
     * hasQueuedThreads on it and gives up when another caller is already waiting.
     */
    final ReentrantLock commandLock = new ReentrantLock(true);

    // receivers

    private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {

        // Turns adapter broadcasts into condition signals for the threads waiting in detectDevices
        // and cancelActiveDiscovery. It also resets the scan's name set when a new discovery
        // begins.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            AppLog.LOG.beginEntry(TAG).append("BtAdapterReceiver action: ").appendValue(action).newline();

            // The receiver's filter is built from the same set, so this check only drops strays. A
            // null action is not in the set, which returns here before the string switch could
            // throw on null.
            if (!getAdapterActions().contains(action)) {
                return;
            }

            switch (action) {

                // during device scan
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:

                    // wake up scan thread

                    try {
                        // Condition.signal requires holding its lock, which is why each signal
                        // sits between lock and unlock. Clearing the names here keeps results of
                        // an earlier scan out of this one.
                        discoveryStartLock.lock();
                        discoveryStartCondition.signal();

                        pairedDeviceNames.clear();
                    } finally {
                        discoveryStartLock.unlock();
                    }

                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:

                    try {
                        // Wakes the thread waiting in detectDevices or cancelActiveDiscovery.
                        discoveryFinishLock.lock();
                        discoveryFinishCondition.signal();
                    } finally {
                        discoveryFinishLock.unlock();
                    }

                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:

                    // A missing extra yields BluetoothAdapter.ERROR, which matches no case and is
                    // ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            AppLog.LOG.beginEntry(TAG).append("BluetoothAdapterState: Turning Bluetooth on...").newline();
                            break;
                        case BluetoothAdapter.STATE_ON:

                            FieldClearer.logDebug(AppLog.LOG, TAG, "BluetoothAdapterState: Bluetooth on");

                            try {
                                bluetoothOnLock.lock();
                                bluetoothOnCondition.signal();
                            } finally {
                                bluetoothOnLock.unlock();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            AppLog.LOG.beginEntry(TAG).append("BluetoothAdapterState: Turning Bluetooth off...").newline();
                            break;

                        case BluetoothAdapter.STATE_OFF:
                            FieldClearer.logDebug(AppLog.LOG, TAG, "BluetoothAdapterState: Bluetooth off");
                            // The adapter is now off, so the controller's flag recording that it
                            // was switched on here is reset before waiters are woken.
                            bluetoothController.setWeActivatedBt(false);
                            try {
                                bluetoothOffLock.lock();
                                bluetoothOffCondition.signal();
                            } finally {
                                bluetoothOffLock.unlock();
                            }
                            break;
                    }
                    break;

                // The remaining accepted actions are only logged at the top of the method.
                case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
                    break;
                case BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE:
                    break;
                case BluetoothAdapter.ACTION_REQUEST_ENABLE:
                    break;
                case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                    break;
            }
        }
    };

    // during device scan

    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        // Handles device broadcasts. Only devices that pass isMidentityDevice get past the early
        // checks. ACTION_FOUND fills pairedDeviceNames and can end the scan early.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            FieldClearer.logDebug(AppLog.LOG, TAG, String.format("BtDeviceReceiver action: %s", action));

            if (!getDeviceActions().contains(action)) {
                return;
            }

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            String deviceName = null;

            // Devices without the name prefix are dropped before any address or name is read.
            if (!isMidentityDevice(device)) {
                return;
            }

            String deviceAddress = null;
            // Any exception while reading the address or name is terminal: reportFinalError sets
            // FINAL_STATE and raises a doAlert.
            try {
                deviceAddress = device.getAddress();
                deviceName = device.getName();
            } catch (Exception e) {
                reportFinalError(CryptoErrorCode.DEVICE_ERROR_GENERAL_EXCEPTION.getCode());
                return;
            }

            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    FieldClearer.logDebug(AppLog.LOG, TAG, "ACTION_ACL_CONNECTED received, doing nothing.");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    FieldClearer.logDebug(AppLog.LOG, TAG, "ACTION_ACL_DISCONNECTED received");

                    // Once the link drops, sendCommand refuses further commands until connect
                    // succeeds again.
                    setState2(BtConnectionState.UNCONNECTED);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                    break;
                case BluetoothDevice.ACTION_CLASS_CHANGED:

                    break;
                // A found device counts only if its address equals that of a bonded device;
                // unbonded devices never reach pairedDeviceNames.
                case BluetoothDevice.ACTION_FOUND:

                    // check if found mIDentity device is equal with the ones already paired

                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice d : pairedDevices) {
                        String pairedDeviceAddress = d.getAddress();
                        if (pairedDeviceAddress.equals(deviceAddress)) {
                            pairedDeviceNames.add(deviceName);

                            AppLog.LOG.beginEntry(TAG).append("Paired mIDentity device detected: ").appendValue(deviceName).newline();
                        }
                    }

                    // when ENOUGH paired devices are detected, stop scanning.
                    Set<BluetoothDevice> detectedMidentityDevices = new HashSet<>();

                    // Counts the bonded devices carrying the prefix. When every one of them has
                    // been seen, sizes match and discovery is cancelled, which fires
                    // ACTION_DISCOVERY_FINISHED and wakes detectDevices. With two such bonded
                    // devices, the second find gives 2 == 2. With none, the first prefix device
                    // found gives 0 == 0 and ends the scan.
                    for (BluetoothDevice d : pairedDevices) {
                        if (isMidentityDevice(d))
                            detectedMidentityDevices.add(d);
                    }

                    if (detectedMidentityDevices.size() == pairedDeviceNames.size())
                        bluetoothAdapter.cancelDiscovery();

                    break;
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    break;
            }
        }
    };

    /**
     * Only records the context. Receivers, transport and adapter are set up lazily by connect or
     * detectDevices.
     */
    public BtDeviceManager(ConfigReader2 hostContext) {
        this.hostContext = hostContext;
        setState2(BtConnectionState.UNINITIALIZED);
    }

    /**
     * Terminal error path: the state becomes FINAL_STATE, so sendCommand refuses commands, and the
     * alert carries the product code, device type code and error code.
     */
    private void reportFinalError(int errorCode) {
        setState2(BtConnectionState.FINAL_STATE);
        sdkInterface.doAlert(ProductType.MIDENTITY.getCode(), getDeviceType().getCode(), errorCode);
    }

    /**
     * Synchronized on this instance and logs each transition as old -> new.
     */
    private synchronized void setState2(BtConnectionState state) {
        AppLog.LOG.beginEntry(TAG).append("setState() ").append(this.state).append(" -> ").append(state).newline();
        this.state = state;
    }

    /**
     * Sends a built packet fragment by fragment until pollPacket returns null. Each fragment must
     * be acknowledged within TIMEOUT_MS before the next is written, and an exception leaves the
     * remaining fragments unsent.
     */
    private void writePackets(HidTransport packet) throws SdkStatusException {

        while (true) {
            byte[] singlePacket = packet.pollPacket();
            // end of data
            if (singlePacket == null)
                break;

            transport.write(singlePacket);

            transport.awaitAck(TIMEOUT_MS);
        }
    }

    /**
     * Matches by name prefix alone; a device with no name never matches.
     */
    public static boolean isMidentityDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        if (deviceName == null)
            return false;
        if (deviceName.startsWith("mIDentity"))
            return true;
        return false;
    }

    /**
     * Searches only already-bonded devices and needs an exact name match. The first match wins,
     * and null means no bonded device has that name.
     */
    private BluetoothDevice findBondedDevice(String deviceName) {
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice btDevice : devices) {
            if (deviceName.equals(btDevice.getName())) {
                return btDevice;
            }
        }
        return null;
    }

    /**
     * Does nothing unless a scan is running. It then waits up to 5 s for the finish broadcast and
     * returns whether or not the signal arrived.
     */
    private void cancelActiveDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            FieldClearer.logDebug(AppLog.LOG, TAG, "cancel active DeviceDiscovery");

            bluetoothAdapter.cancelDiscovery();
            try {
                discoveryFinishLock.lock();
                discoveryFinishCondition.await(5, TimeUnit.SECONDS);
                AppLog.LOG.beginEntry(TAG).append("DeviceDiscovery cancelled").newline();
            } catch (InterruptedException e) {
                AppLog.LOG.beginEntry(TAG).append("mAdapter.cancelDiscovery() interrupt exception ").append(e).newline();
            } finally {
                discoveryFinishLock.unlock();
            }
        }
    }

    /**
     * The order matters here: the transport exists and both receivers are registered before the
     * adapter is fetched. Only then does the state become UNCONNECTED, so a failure part way
     * leaves the state UNINITIALIZED and the next call initializes again.
     */
    private void initializeDevice() throws SdkStatusException {
        transport = new BluetoothConnection(getDeviceType(), this);
        registerReceivers();

        bluetoothController = BtAdapterController.configure(hostContext, getDeviceType());

        bluetoothAdapter = bluetoothController.obtainDefaultAdapter();
        setState2(BtConnectionState.UNCONNECTED);

    }

    /**
     * Sends a vendor request carrying CtrCipher.fetchChallenge and reads two responses. The first
     * holds the counter bytes; the second must be a WTE package, or the step fails with
     * BT_GETCHALLENGE_COMMAND_FAILED.
     */
    private CtrCipher requestChallenge() throws SdkStatusException {

        HidTransport packet = new HidTransport(getDeviceType());
        packet.buildPacket(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, CtrCipher.fetchChallenge());

        writePackets(packet);

        byte[] csw = transport.readResponse(TIMEOUT_MS);

        AppLog.LOG.beginEntry(TAG).append("counter is ").appendValue(ByteUtils.toHexString(csw, 16)).newline();

        byte[] wteWte = transport.readResponse(TIMEOUT_MS);
        if (HidTransport.isWtePackage(wteWte))
            AppLog.LOG.beginEntry(TAG).append("read: csw OK").newline();
        else
            throw new SdkStatusException(getDeviceType(), CryptoErrorCode.BT_GETCHALLENGE_COMMAND_FAILED.code);

        // Arrays.copyOf pads with zeros, so a 10-byte response still yields 16 bytes, the last 6
        // zero.
        return new CtrCipher(getDeviceType(), Arrays.copyOf(csw, 16));
    }

    /**
     * A fresh set on each call. It both builds the IntentFilter and screens onReceive, so an
     * action added here is subscribed to and also reaches the switch.
     */
    private Set<String> getAdapterActions() {
        HashSet<String> bluetoothAdapterActions = new HashSet<>();
        bluetoothAdapterActions.add(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        bluetoothAdapterActions.add(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        bluetoothAdapterActions.add(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        bluetoothAdapterActions.add(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        bluetoothAdapterActions.add(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        bluetoothAdapterActions.add(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        bluetoothAdapterActions.add(BluetoothAdapter.ACTION_STATE_CHANGED);
        return bluetoothAdapterActions;
    }

    /**
     * Same dual role as getAdapterActions, for the device receiver.
     */
    private Set<String> getDeviceActions() {
        HashSet<String> bluetoothDeviceActions = new HashSet<>();
        bluetoothDeviceActions.add(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothDeviceActions.add(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothDeviceActions.add(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothDeviceActions.add(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothDeviceActions.add(BluetoothDevice.ACTION_CLASS_CHANGED);
        bluetoothDeviceActions.add(BluetoothDevice.ACTION_FOUND);
        bluetoothDeviceActions.add(BluetoothDevice.ACTION_NAME_CHANGED);
        return bluetoothDeviceActions;
    }

    /**
     * Reads fragments into a new HidTransport until the packet is complete. If the packet carries
     * WTE, the device needs more time, so the loop reads a whole new packet with a longer timeout.
     * Only the first packet without WTE is returned, and earlier WTE packets are discarded.
     */
    private byte[] readPackets() throws SdkStatusException {
        HidTransport packet;
        int timeoutInMillis = TIMEOUT_MS;

        do {
            int totalReadBytesCount = 0;
            packet = new HidTransport(getDeviceType());

            // read a packet

            while (packet.canAcceptData()) {
                byte[] singleResponse = transport.readResponse(timeoutInMillis);

                packet.parseReceived(singleResponse);
                totalReadBytesCount += singleResponse.length;

                AppLog.LOG.beginEntry(TAG).append("read ").appendValue(singleResponse.length).append(" / ").appendValue(totalReadBytesCount).newline();
            }

            AppLog.LOG.beginEntry(TAG).append("package complete: isWTE==").append(packet.isWtePresent()).newline();

            // set timeout for next input response

            if (packet.isWtePresent()) {
                AppLog.LOG.beginEntry(TAG).append("set timeout to ").appendValue(packet.getWteStatus().intValue()).append(" seconds").newline();
                // Each WTE status unit adds TIMEOUT_MS, so status 3 gives 30000 ms for every read
                // of the next packet.
                timeoutInMillis = packet.getWteStatus() * TIMEOUT_MS;
            }

        } while (packet.isWtePresent());

        return packet.takePayload();
    }

    private void registerAdapterReceiver() {
        AppLog.LOG.beginEntry(TAG).append("register BluetoothAdapterReceiver").newline();

        IntentFilter broadcastFilter = new IntentFilter();
        Set<String> broadcastFilters = getAdapterActions();
        for (String a : broadcastFilters)
            broadcastFilter.addAction(a);

        // Registration goes through the shared ReceiverRegistry; unregisterAdapterReceiver removes
        // the same instance.
        ReceiverRegistry.INSTANCE.registerReceiver(adapterReceiver, broadcastFilter);
    }

    private void registerDeviceReceiver() {
        AppLog.LOG.beginEntry(TAG).append("register BluetoothDeviceReceiver").newline();

        IntentFilter broadcastFilter = new IntentFilter();
        Set<String> broadcastFilters = getDeviceActions();
        for (String a : broadcastFilters)
            broadcastFilter.addAction(a);

        ReceiverRegistry.INSTANCE.registerReceiver(deviceReceiver, broadcastFilter);
    }

    /**
     * Called once per initialization; disconnect calls unregisterReceivers to undo it.
     */
    private void registerReceivers() {
        registerAdapterReceiver();
        registerDeviceReceiver();
    }

    private void unregisterAdapterReceiver() {
        FieldClearer.logDebug(AppLog.LOG, TAG, "unregister BluetoothAdapterReceiver");
        ReceiverRegistry.INSTANCE.unregisterReceiver(adapterReceiver);
    }

    private void unregisterDeviceReceiver() {
        FieldClearer.logDebug(AppLog.LOG, TAG, "unregister BluetoothDeviceReceiver");
        ReceiverRegistry.INSTANCE.unregisterReceiver(deviceReceiver);
    }

    private void unregisterReceivers() {
        unregisterAdapterReceiver();
        unregisterDeviceReceiver();
    }

    /**
     * Works only while the controller reports isEnableInProgress. The payload is 0xDF, 0x31, a
     * one-byte length, then the UTF-8 name, so "abc" becomes DF 31 03 61 62 63 and a null name
     * sends DF 31 00.
     */
    public int setDeviceName(String deviceName) {
        AppLog.LOG.beginEntry(TAG).append("handleDoSetDeviceName deviceName: ").appendValue(deviceName).newline();

        if (!bluetoothController.isEnableInProgress())
            return RESULT_ERROR;

        byte[] deviceNameBytes = {};

        byte deviceNameBytesLen = 0;

        try {
            if (deviceName != null) {
                deviceNameBytes = deviceName.getBytes("UTF-8");
                // The length is stored in a signed byte, so the encoded name must stay within 127
                // bytes for the array size and the copy below to match it.
                deviceNameBytesLen = (byte) deviceNameBytes.length;
            }

        } catch (UnsupportedEncodingException e) {
            AppLog.LOG.beginEntry(TAG).append("cannot convert deviceName to UTF-8").append(e).newline();
            sdkInterface.setBtDeviceAlert(CryptoErrorCode.DEVICE_ERROR_SET_DEVICE_ENCODING.getCode());
            return RESULT_ERROR;
        }

        int headerSize = 3;

        // most significant byte:
        byte MSB = (byte) 0xDF;

        // least significant byte:
        byte LSB = (byte) 0x31;

        byte[] payloadDeviceName = new byte[headerSize + deviceNameBytesLen];
        payloadDeviceName[0] = MSB;
        payloadDeviceName[1] = LSB;
        payloadDeviceName[2] = deviceNameBytesLen;
        System.arraycopy(deviceNameBytes, 0, payloadDeviceName, headerSize, deviceNameBytesLen);

        AppLog.LOG.beginEntry(TAG).append("deviceNameBytes: ").appendValue(new String(deviceNameBytes)).append("payloadDeviceName: ").appendValue(new String(payloadDeviceName)).newline();

        // Sends the parameter over the connected transport. A device error raises an alert with
        // the exception's subCode, and the state is left unchanged.
        BtDeviceTransport writableTransport = new BtDeviceTransport(getDeviceType(), transport, TIMEOUT_MS);

        try {
            writableTransport.setParameter(payloadDeviceName);
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(TAG).append("doVendorRequestSetParameter: ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
            sdkInterface.setBtDeviceAlert(e.subCode);
            return RESULT_ERROR;
        }
        return RESULT_OK;
    }

    /**
     * Uses the short timeout and discards the returned value. A failure is terminal through
     * reportFinalError, unlike the property getters, which only alert.
     */
    public void checkBattery() {
        BtDeviceTransport readableTransport = new BtDeviceTransport(getDeviceType(), transport, SHORT_TIMEOUT_MS);

        try {
            readableTransport.getProperty(BtDeviceTransport.PropertyKey.CheckBattery);
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(TAG).append("doVendorRequestIN: ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();

            reportFinalError(e.subCode);
        }
    }

    /**
     * Commands pass only when the state is neither UNINITIALIZED, UNCONNECTED nor FINAL_STATE.
     * Data from the caller is decrypted with the challenge cipher before it goes to the device,
     * and the device's reply is encrypted before return. Every failure returns null after an
     * alert.
     */
    public byte[] sendCommand(byte[] data) {
        BtConnectionState currentState = this.state;

        if (currentState == BtConnectionState.UNINITIALIZED) {
            AppLog.LOG.beginEntry(TAG).append(CryptoErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNINITIALIZED).newline();
            sdkInterface.setBtDeviceAlert(CryptoErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
            return null;
        } else if (currentState == BtConnectionState.UNCONNECTED || currentState == BtConnectionState.FINAL_STATE) {
            AppLog.LOG.beginEntry(TAG).append(CryptoErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNCONNECTED).newline();
            sdkInterface.setBtDeviceAlert(CryptoErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_UNCONNECTED.getCode());
            return null;
        }

        if (data != null) try {
            byte[] encrypted = data;

            HidTransport packet = new HidTransport(getDeviceType());

            packet.buildPacket(HidMessageType.HID_MESSAGE_TYPE_ASM, challenge.decrypt(encrypted));

            try {
                // The lock covers the whole write and read, so one request and response pair
                // finishes before any other command, scan or disconnect uses the transport.
                commandLock.lock();
                writePackets(packet);
                byte[] response = readPackets();

                return challenge.encrypt(response);

            } catch (SdkStatusException e) {
                AppLog.LOG.beginEntry(TAG).append(CryptoErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL).newline();
                sdkInterface.setBtDeviceAlert(e.subCode);
                return null;
            } finally {
                commandLock.unlock();
            }

        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(TAG).append(CryptoErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL).newline();
            sdkInterface.setBtDeviceAlert(CryptoErrorCode.ERROR_BT_TRANSFER_DATA.getCode());
            return null;
        }
        else {
            AppLog.LOG.beginEntry(TAG).append(CryptoErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_NULL).newline();
            sdkInterface.setBtDeviceAlert(CryptoErrorCode.ERROR_BT_TRANSFER_DATA.getCode());
            return null;
        }
    }

    /**
     * Initializes if needed, switches the adapter on and finds the bonded device by exact name. It
     * then cancels any scan, opens the link and fetches the challenge. RESULT_OK means the state
     * is CONNECTED.
     */
    public int connect(String deviceName) {

        AppLog.LOG.beginEntry(TAG).append("startConnectHwDevice() with deviceName ").appendValue(deviceName).newline();

        try {
            commandLock.lock();

            // initialize device and register receivers if state currentState is UNINITIALIZED

            if (state == BtConnectionState.UNINITIALIZED) {
                try {
                    initializeDevice();
                } catch (SdkStatusException e) {
                    AppLog.LOG.beginEntry(TAG).append("error while doInitializeDevice(): ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
                    sdkInterface.setBtDeviceAlert(e.subCode);
                    return RESULT_ERROR;
                }
            }

            // enable bluetooth adapter

            try {
                bluetoothController.enableBluetoothAdapter2();
            } catch (SdkStatusException e) {
                AppLog.LOG.beginEntry(TAG).append("error while enableBluetoothAdapter(): ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
                sdkInterface.setBtDeviceAlert(e.subCode);
                return RESULT_ERROR;
            }

            // detectDevices schedules the adapter to be disabled; that schedule is cancelled here
            // so the adapter stays on for the connection.
            bluetoothController.cancelDisableTimer();

            // try connector process

            BluetoothDevice device = findBondedDevice(deviceName);
            if (device == null) {
                AppLog.LOG.beginEntry(TAG).append("BtDevice error: ")
                        .append(getDeviceType()).append("-").append(CryptoErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED)
                        .newline();

                sdkInterface.setBtDeviceAlert(CryptoErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED.getCode());

                return RESULT_ERROR;
            } else {

                // Another caller, such as disconnect, is waiting for the lock, so this attempt
                // gives up instead of connecting under it.
                if (commandLock.hasQueuedThreads()) {
                    AppLog.LOG.beginEntry(TAG).append("BtDevice shutdown: ")
                            .append(getDeviceType()).append("-").append(CryptoErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED)
                            .newline();

                    sdkInterface.setBtDeviceAlert(CryptoErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED.getCode());
                    return RESULT_ERROR;
                }
                setState2(BtConnectionState.CONNECTING);
                AppLog.LOG.beginEntry(TAG).append("mIDentity Air found, connect with device ").appendValue(device.getName()).newline();
                // Any running scan is stopped before the socket connects, waiting up to 5 s for
                // the finish broadcast.
                cancelActiveDiscovery();

                // prepare bluetooth connection ...
                if (transport.connect(device)) {

                    // get challenge and change state when ready

                    challenge = requestChallenge();
                    // CONNECTED is set only after the challenge succeeds. If requestChallenge
                    // throws, the catch below sets UNCONNECTED and then FINAL_STATE. A later
                    // connect skips initialization because the state is no longer UNINITIALIZED.
                    setState2(BtConnectionState.CONNECTED);

                    return RESULT_OK;
                } else {
                    setState2(BtConnectionState.UNCONNECTED);
                    AppLog.LOG.beginEntry(TAG).append("BtDevice error during connect: ")
                            .append(getDeviceType()).append("-").append(CryptoErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED)
                            .newline();

                    sdkInterface.setBtDeviceAlert(CryptoErrorCode.ERROR_BT_CONNECT_TO_SOCKET_FAILED.getCode());
                    return RESULT_ERROR;
                }

            }

        } catch (SdkStatusException e) {
            setState2(BtConnectionState.UNCONNECTED);
            AppLog.LOG.beginEntry(TAG).append("BtDevice error during connect: ")
                    .appendValue(e.statusCode).append("-").appendValue(e.subCode)
                    .newline();

            reportFinalError(e.subCode);
            return RESULT_ERROR;
        } finally {
            commandLock.unlock();
        }
    }

    /**
     * Like the other property getters, this runs only while isEnableInProgress is true and returns
     * null after an alert on a device error. The raw bytes are converted by
     * ByteUtils.toPropertyValue.
     */
    public byte[] getBluetoothVersion() {

        if (!bluetoothController.isEnableInProgress())
            return null;

        BtDeviceTransport readableTransport = new BtDeviceTransport(getDeviceType(), transport, TIMEOUT_MS);

        byte[] version = {};

        try {
            version = readableTransport.getProperty(BtDeviceTransport.PropertyKey.BluetoothVersion);
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(TAG).append("doVendorRequestIN: ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
            sdkInterface.setBtDeviceAlert(e.subCode);
            return null;
        }
        return ByteUtils.toPropertyValue(version);
    }

    /**
     * Unlike the other getters, this returns the raw bytes without toPropertyValue.
     */
    public byte[] getDeviceName() {

        if (!bluetoothController.isEnableInProgress())
            return null;

        BtDeviceTransport readableTransport = new BtDeviceTransport(getDeviceType(), transport, TIMEOUT_MS);

        byte[] deviceName = {};

        try {
            deviceName = readableTransport.getProperty(BtDeviceTransport.PropertyKey.DeviceName);
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(TAG).append("doVendorRequestIN: ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
            sdkInterface.setBtDeviceAlert(e.subCode);
            return null;
        }

        AppLog.LOG.beginEntry(TAG).append("read Device Name -> ").appendValue(ByteUtils.toDisplayString(deviceName)).newline();

        return deviceName;
    }

    public byte[] getFirmwareVersion() {


        if (!bluetoothController.isEnableInProgress())
            return null;

        BtDeviceTransport readableTransport = new BtDeviceTransport(getDeviceType(), transport, TIMEOUT_MS);

        byte[] firmwareVersion = {};

        try {
            firmwareVersion = readableTransport.getProperty(BtDeviceTransport.PropertyKey.FirmwareVersion);
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(TAG).append("doVendorRequestIN: ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
            sdkInterface.setBtDeviceAlert(e.subCode);
            return null;
        }
        return ByteUtils.toPropertyValue(firmwareVersion);
    }

    /**
     * Every packet, transport and error code in this class takes its device type from here, so an
     * override changes all of them together.
     */
    protected ComponentId getDeviceType() {
        return ComponentId.HARDWARE_DEVICE;
    }

    public byte[] getSerialNumber() {

        if (!bluetoothController.isEnableInProgress())
            return null;

        BtDeviceTransport readableTransport = new BtDeviceTransport(getDeviceType(), transport, TIMEOUT_MS);

        byte[] deviceName = {};

        try {
            deviceName = readableTransport.getProperty(BtDeviceTransport.PropertyKey.SerialNumber);
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(TAG).append("doVendorRequestIN: ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
            sdkInterface.setBtDeviceAlert(e.subCode);
            return null;
        }

        AppLog.LOG.beginEntry(TAG).append("read serial no. -> ").appendValue(ByteUtils.toDisplayString(deviceName)).newline();
        return ByteUtils.toPropertyValue(deviceName);
    }

    /**
     * CONNECTING does not count, even though sendCommand accepts commands in that state.
     */
    public boolean isConnected() {
        return this.state == BtConnectionState.CONNECTED;
    }

    /**
     * Both discovery conditions are signaled before commandLock is taken. A detectDevices call
     * waiting up to 60 s while it holds the lock wakes, releases the lock and lets this shutdown
     * proceed. The link is then closed, the adapter disabled and the receivers unregistered.
     */
    public void disconnect() {
        if (state != BtConnectionState.UNINITIALIZED) {
            try {
                discoveryStartLock.lock();
                discoveryStartCondition.signal();
            } finally {
                discoveryStartLock.unlock();
            }

            try {
                discoveryFinishLock.lock();
                discoveryFinishCondition.signal();
            } finally {
                discoveryFinishLock.unlock();
            }

            try {
                commandLock.lock();
                // stop and close BluetoothConnection

                transport.disconnect();
                bluetoothController.disableBluetoothAdapter2();

            } finally {
                commandLock.unlock();
            }

            // Back to UNINITIALIZED, so the next connect or detectDevices builds a new transport
            // and registers the receivers again.
            setState2(BtConnectionState.UNINITIALIZED);

            unregisterReceivers();

        } else {
            FieldClearer.logDebug(AppLog.LOG, TAG, "BtDevice was already disconnected and shutdown!");
        }
    }

    /**
     * Initializes if needed, switches the adapter on and schedules it to be disabled later. It
     * then restarts discovery and blocks up to 60 s for the finish signal. Returns the names of
     * bonded prefix devices seen, or null if setup fails.
     */
    public Object[] detectDevices() {
        AppLog.LOG.beginEntry(TAG).append("startDetectHwDevices() ->").append(state).newline();

        try {
            commandLock.lock();

            // initialize device if state currentState is UNINITIALIZED
            if (this.state == BtConnectionState.UNINITIALIZED)
                try {
                    initializeDevice();
                } catch (SdkStatusException e) {
                    AppLog.LOG.beginEntry(TAG).append("error while doInitializeDevice(): ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
                    sdkInterface.setBtDeviceAlert(e.subCode);
                    return null;
                }

            // enable bluetooth if not already enabled
            try {
                bluetoothController.enableBluetoothAdapter2();
            } catch (SdkStatusException e) {
                AppLog.LOG.beginEntry(TAG).append("error while enableBluetoothAdapter(): ").appendValue(e.statusCode).append("-").appendValue(e.subCode).newline();
                sdkInterface.setBtDeviceAlert(e.subCode);
                return null;
            }

            bluetoothController.scheduleDisable();

            cancelActiveDiscovery();

            // The ACTION_DISCOVERY_STARTED broadcast clears pairedDeviceNames, so only this scan's
            // finds are returned.
            bluetoothAdapter.startDiscovery();/* which means broadcast BluetoothAdapter.ACTION_DISCOVERY_STARTED */

            try {
                discoveryFinishLock.lock();
                // The wait ends on the finish broadcast, on the early cancel in the device
                // receiver once every bonded prefix device is seen, on disconnect, or after 60 s.
                discoveryFinishCondition.await(60, TimeUnit.SECONDS);/* until signaled as broadcast BluetoothAdapter.ACTION_DISCOVERY_FINISHED()*/

            } catch (InterruptedException e) {
                AppLog.LOG.beginEntry(TAG).append("mAdapter.startDiscovery() interrupt exception ").append(e).newline();
            } finally {
                discoveryFinishLock.unlock();
            }

        } finally {
            commandLock.unlock();
        }

        AppLog.LOG.beginEntry(TAG).append("startDetectHwDevices() finished, mIDentity devices detected: ").appendValue(pairedDeviceNames.size()).newline();
        // Read after commandLock is released; the array holds name strings as Object elements.
        return pairedDeviceNames.toArray();
    }
}
