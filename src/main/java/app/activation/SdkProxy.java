package app.activation;

import app.bridge.model.ProductType;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;

/**
 * This class consists of static members and nested classes.<br>
 * Each nested static class forwards one call to the {@link BtDeviceManager} and
 * reports unchecked exceptions through a native alert.
 *
 */
public class SdkProxy {
    /**
     * Shared by all nested call classes. Each new SdkProxy replaces it, so the last constructed
     * instance decides the target.
     */
    static BtDeviceManager bridge;
	private final static String tag = AppLog.tagOf(SdkProxy.class);
    private static final int NO_RESULT = -1;

 	public SdkProxy(BtDeviceManager bridge) {
		SdkProxy.bridge = bridge;
	}

	/**
	 * Every alert reports MIDENTITY and JNI_BT_DEVICE along with the given HwDeviceExceptionCode
	 * value.
	 */
	static void alert(int code) {
        SdkInterface sdk = new SdkInterface();
        sdk.doAlert(ProductType.MIDENTITY.getCode(), ComponentId.JNI_BT_DEVICE.getCode(), code);
    }

    /**
     * Returns at once unless {@code nb_15()} reports {@code -1}; otherwise calls
     * {@code nb_12(0)} and runs each device call once, in the order below.
     */
    public static void initialize() {
        SdkInterface sdk = new SdkInterface();
        // Only a result of exactly -1 (NO_RESULT) lets the device calls run. Any other value
        // returns before nb_12.
        if (sdk.nb_15() != NO_RESULT) {
            return;
        }

        // Called before any device call.
        sdk.nb_12(0L);

        // start detect
        Object[] result = StartDetectCall.startDetect();
        if (result == null) {
            result = new Object[1];
        }

        // start connect
        result[0] = StartConnectCall.startConnect((String) result[0]);

        // get device name
        result[0] = GetDeviceNameCall.getDeviceName();

        // get firmware version
        result[0] = GetFwVersionCall.getFwVersion();

        // get bt firmware version
        result[0] = GetBtFwVersionCall.getBtFwVersion();

        // get serial number
        result[0] = GetSerialNumberCall.getSerialNumber();

        // send ASM data
        result[0] = SendAsmDataCall.sendAsmData((byte[]) result[0]);

        // shutdown
        ShutDownCall.shutDown();

        // get bt connected
        result[0] = IsConnectedCall.isConnected();

        // battery measurement
        BatteryMeasurementCall.measureBattery();

        // set device name done in last step
        SetDeviceNameCall.setDeviceName(result[0] instanceof String ? (String) result[0] : null);
    }

    /**
     * Collects the native signatures of all nested call classes.
     * @return one native signature per nested call class
     */
    public Object[][] listClasses() {
		// One entry per nested call class, in the order used by initialize(). A new call class is
		// only listed if a line is added here.
		ArrayList<Object[]> result = new ArrayList<>();
		result.add(NativeLoader.nativeSignature(SdkProxy.StartDetectCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.StartConnectCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.GetDeviceNameCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.GetFwVersionCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.GetBtFwVersionCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.GetSerialNumberCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.SendAsmDataCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.ShutDownCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.IsConnectedCall.class));
		result.add(NativeLoader.nativeSignature(SdkProxy.BatteryMeasurementCall.class));
        result.add(NativeLoader.nativeSignature(SdkProxy.SetDeviceNameCall.class));

		Object[][] resultVector = new Object[result.size()][];
		result.toArray(resultVector);
		return resultVector;
	}


	/**
	 * Class for setting the name of an ASM.
	 */
	public static class SetDeviceNameCall {
		/**
		 * Like every call class below, it catches Throwable, so nothing reaches the caller. The
		 * failure is logged and reported through alert with that call's own code.
		 */
		public static void setDeviceName(String name) {
			try {
				bridge.setDeviceName(name);
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("doSetDeviceName() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_DO_SET_DEVICE_NAME.getCode());
            }
		}
	}

	/**
	 * Class for measuring battery for the hw-token (ASM).
	 */
	public static class BatteryMeasurementCall {

		public static void measureBattery() {
			try {
				bridge.checkBattery();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("doBatteryMeasurement() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_DO_BATTERY_MEASUREMENT.getCode());
			}
		}
	}

	/**
	 * Class for checking if the communication (Bluetooth) with an ASM is established.
	 */
	public static class IsConnectedCall {
		public static boolean isConnected() {
			boolean result;
			try {
				result = bridge.isConnected();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("isBtDeviceConnected() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_IS_BT_DEVICE_CONNECTED.getCode());
				// On failure the result is false, the same value as not connected; only the alert
				// tells the two apart.
				result = false;
			}
			return result;
		}
	}

	/**
	 * Class for shutdown a connection with an ASM.
	 */
	public static class ShutDownCall {
		public static void shutDown() {
			try {
				bridge.disconnect();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("shutDown() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_SHUTDOWN.getCode());
			}
		}
	}

	/**
	 * Class for sending data to an ASM.
	 */
	public static class SendAsmDataCall {

		public static byte[] sendAsmData(byte[] data) {
			byte[] result;
			try {
				result = bridge.sendCommand(data);
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("sendAsmDataToDevice() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_SEND_ASM_DATA_TO_DEVICE.getCode());
				// On failure null is returned, so callers must accept null as well as a response.
				result = null;
			}

			return result;
		}
	}

	/**
	 * Class for getting the serial number of an ASM.
	 */
	public static class GetSerialNumberCall {

		public static byte[] getSerialNumber() {
			byte[] result;
			try {
				result = bridge.getSerialNumber();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("getSerialNumber() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_GET_SERIAL_NUMBER.getCode());
				result = null;
			}
			return result;
		}
	}

	/**
	 * Class for getting the Bluetooth Firmware Version of an ASM.
	 */
	public static class GetBtFwVersionCall {

		public static byte[] getBtFwVersion() {
			byte[] result;
			try {
				result = bridge.getBluetoothVersion();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("getBtFwVersion() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_GET_BT_FW_VERSION.getCode());
				result = null;
			}

			return result;
		}
	}


	/**
	 * Class for getting the Firmware Version of an ASM.
	 */
	public static class GetFwVersionCall {

		public static byte[] getFwVersion() {
			byte[] result;
			try {
				result = bridge.getFirmwareVersion();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("getFwVersion() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_GET_FW_VERSION.getCode());
				result = null;
			}

			return result;
		}
	}

	/**
	 * Class for getting the name of an ASM.
	 */
	public static class GetDeviceNameCall {

		public static byte[] getDeviceName() {
			byte[] result;
			try {
				result = bridge.getDeviceName();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("getDeviceName() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_GET_DEVICE_NAME.getCode());
				result = null;
			}
			return result;
		}
	}

	/**
	 * Class for connecting (Bluetooth) to an ASM.
	 */
	public static class StartConnectCall {

		public static int startConnect(String data) {
			int result;
			try {
				result = bridge.connect(data);
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("startConnectHwDevice() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_START_CONNECT_HW_DEVICE.getCode());
				// -1 on failure, the same value as NO_RESULT.
				result = -1;
			}
			return result;
		}
	}

	/**
	 * Class for detecting(searching) an ASM (Bluetooth devices).
	 */
	public static class StartDetectCall {
		public static Object[] startDetect() {
			Object[] result;
			try {
				result = bridge.detectDevices();
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("startDetectHwDevices() throws exception: ").appendThrowable(e).newline();
				alert(HwDeviceExceptionCode.UNCHECKED_EXCEPTION_START_DETECT_HW_DEVICES.getCode());
				// null on failure; the caller gets no array.
				result = null;
			}
			return result;
		}
	}
}
