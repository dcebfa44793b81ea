/*
 * The default adapter's shadow holds all shared state. install writes its bonded set and the
 * inRange map of TokenDevice by address. Device reads inRange when a socket is created, and
 * Adapter reads it during discovery, so a token must be installed before the code under test opens
 * a socket or starts discovery. press reaches the same map to act on a token.
 */
package com.selrira.midapp.token;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part for the Bluetooth token stand-in ({@link TokenDevice}) under Robolectric, for
 * the tests and the start driver: {@link #install} turns the adapter on, bonds a device of the
 * token's name and address and puts the token in range. Its two shadows (registered in
 * robolectric.properties) do what the phone's Bluetooth stack does: {@link Device} links the
 * socket that createInsecureRfcommSocketToServiceRecord makes to the token in range at that
 * address, and {@link Adapter} broadcasts discovery started, a device found for each token in
 * range and discovery finished (on cancel, or once all were reported); the broadcasts reach their
 * receivers when the main looper runs.
 */
public final class TokenHost {

    private TokenHost() {
    }

    /**
     * Installs a token with serial "MI" and the address's hex digits, in the given state
     * (TokenAsm.STATE_*, with the PIN and PUK the state takes, see TokenDevice). Earlier tokens
     * of the same test stay bonded and in range; each test starts with a new adapter.
     */
    public static BluetoothDevice install(String name, String address, int state, String pin, String puk) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Casting to TokenHost.Adapter works only while that shadow is registered for
        // BluetoothAdapter.
        Adapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        // setBondedDevices replaces the whole set, so the current set is copied and extended to
        // keep earlier tokens bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        // For example, the address "00:11:22:33:44:55" gives the serial "MI001122334455".
        // Installing again at the same address replaces the token that was there.
        shadowAdapter.inRange.put(address, new TokenDevice(name, "MI" + address.replace(":", ""), state, pin, puk));
        return device;
    }

    /** The user presses the button of the token at the address: it confirms the text shown (see TokenDevice.press). */
    public static boolean press(String address) throws InterruptedException {
        Adapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        // An address with no installed token throws NullPointerException.
        return adapter.inRange.get(address).press();
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The @Direct reflector calls the framework's own method and not this shadow method,
            // which gives the real socket without recursing.
            BluetoothSocket socket = reflector(DeviceReflector.class, real).createInsecureRfcommSocketToServiceRecord(uuid);
            Adapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
            TokenDevice token = adapter.inRange.get(real.getAddress());
            // A device with no token in range gets a plain unconnected socket.
            if (token != null) {
                ShadowBluetoothSocket link = Shadow.extract(socket);
                // The token writes its replies into the socket's input feeder, and the stream it
                // returns becomes the socket's output, so host writes reach the token.
                link.setOutputStream(token.open(link.getInputStreamFeeder()));
            }
            return socket;
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @RealObject
        private BluetoothAdapter real;
        /**
         * Keyed by the address with colons. Each test's new adapter starts with an empty map.
         */
        private final Map<String, TokenDevice> inRange = new ConcurrentHashMap<>();

        @Implementation
        protected boolean startDiscovery() {
            // super marks the adapter as discovering, which is the state cancelDiscovery checks
            // before it broadcasts FINISHED.
            super.startDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (String address : inRange.keySet()) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, real.getRemoteDevice(address)));
            }
            // sendBroadcast delivers on the main looper, and this post is queued after those
            // deliveries, so FINISHED always follows every FOUND.
            new Handler(Looper.getMainLooper()).post(real::cancelDiscovery);
            return true;
        }

        @Implementation
        protected boolean cancelDiscovery() {
            // FINISHED is broadcast once per discovery; a cancel while not discovering sends
            // nothing but still returns true.
            if (isDiscovering()) {
                super.cancelDiscovery();
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            return true;
        }

        private static void broadcast(Intent intent) {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
