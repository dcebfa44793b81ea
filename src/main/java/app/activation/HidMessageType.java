package app.activation;

/**
 * HID Message type enumeration.
 */
public enum HidMessageType {
	/**
	 * No codes are attached. Reordering these constants changes their ordinal values.
	 */
	HID_MESSAGE_TYPE_VENDOR_REQUEST, HID_MESSAGE_TYPE_ASM
}
