package app.activation;

/**
 * Selection of device property enumeration values.
 */
public enum DeviceProperty {
	/**
	 * These constants carry no values. Only their names and declaration order distinguish them.
	 */
	BluetoothVersion,
	DeviceName,
	FirmwareVersion,
	ProductId,
	SerialNumber
}
