/*
 * State given to onServerConnection and onDeviceConnection; the codes skip values (0, 2, 4, 5, 17,
 * 18), so fromCode returns null for 1 or 3.
 */
package app.bridge.model;

public enum ConnectionState {
    CONNECTED(0),
    DISCONNECTED(2),
    CONNECTION_LOST(4),
    RECONNECTED(5),
    REACHABLE(17),
    NOT_REACHABLE(18);

    int code;

    ConnectionState(final int code) {
        this.code = code;
    }

    public static ConnectionState fromCode(final int code) {
        for (final ConnectionState type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
