/*
 * A plain enum of five states; the order of the constants fixes their ordinal values.
 */
package app.activation;

/**
 * States of the connection to the Bluetooth token held by BtDeviceManager.
 */
public enum BtConnectionState {
    UNINITIALIZED,
    UNCONNECTED,
    CONNECTING,
    CONNECTED,
    FINAL_STATE
}
