/*
 * Wraps an RFCOMM link to a Bluetooth device. connect opens the socket, retrying if needed, and
 * stores the socket and its two streams in fields. write, awaitAck and readResponse use those
 * fields, so connect must have returned true first. disconnect closes the streams and socket and
 * clears the fields. Timed reads start a helper thread that fills a buffer and interrupts the
 * waiting caller. The caller sleeps for the timeout, and if no interrupt cuts that sleep short,
 * the read counts as timed out.
 */
package app.activation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnection {
	private static final boolean DEBUG_FLAG = false;
	protected final String tag;
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // serial port profile
	/**
	 * Set to 5 by the constructor, so connectWithRetry makes at most five connect attempts.
	 */
	final int maxRetries;
	private static final int RETRY_DELAY_MS = 1000;
	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private final ComponentId errorOrigin;
	private static final int ACK_BYTE = 0x77;
	/**
	 * Before each connect attempt, connectWithRetry checks whether threads are queued on this
	 * owner's commandLock, and if so it gives up.
	 */
	private final BtDeviceManager owner;

	/**
	 * Reads a fixed number of bytes and interrupts the waiting caller thread when done.
	 */
	private class InterruptingReader extends Thread {
		/**
		 * Stays null after a failed read, which tells readBytes that an I/O error occurred.
		 */
		byte[] buffer = null;
		private final Thread callerThread;
		private final int length;
		/**
		 * Read and written only under the reader's monitor, so abandon and the final interrupt
		 * check cannot interleave.
		 */
		private boolean abandoned = false;

		synchronized void abandon() {
			abandoned = true;
		}

		public InterruptingReader(int length, Thread callerThread) {
			super();
			this.callerThread = callerThread;
			this.length = length;
			buffer = new byte[length];
		}

		@Override
		public void run() {
			int offset = 0;
			try {
				while (offset < length) {
					// A single read may return fewer bytes than asked, so the loop keeps filling
					// from the current offset until length bytes have arrived.
					offset += inputStream.read(buffer, offset, length - offset);
				}
			} catch (Throwable e) {
				AppLog.LOG.beginEntry(tag).appendString("InterruptingReaderThread exception:").appendThrowable(e).newline();
				buffer = null;
			} finally {
				// Interrupts in finally so the sleeping caller wakes on success and on failure
				// alike, unless the caller has already stopped waiting.
				synchronized (this) {
					if (!abandoned) {
						callerThread.interrupt();
					}
				}
			}
		}
	}

	protected BluetoothConnection(ComponentId errorOrigin, BtDeviceManager aParentBridge) {
		maxRetries = 5;
		tag = "HW/" + AppLog.tagOf(BluetoothConnection.class);
		this.errorOrigin = errorOrigin;
		this.owner = aParentBridge;
	}

	/**
	 * Starts the reader and sleeps for timeoutMs; an interrupt from the reader ends the sleep
	 * early. For example, with timeoutMs 3000 and a reply after 200 ms, the caller wakes at about
	 * 200 ms and returns the filled buffer. If the buffer is null, it throws a read error instead.
	 * If the full sleep passes, the read timed out.
	 */
	private byte[] readBytes(int length, int timeoutMs) throws SdkStatusException {
		InterruptingReader reader = new InterruptingReader(length, Thread.currentThread());
		try {
			reader.start();
			Thread.sleep(timeoutMs);
			Thread.yield();
			// The reader must neither interrupt this thread later nor keep reading from the link.
			reader.abandon();
			// Clears an interrupt that may have arrived between the end of the sleep and
			// abandon(), so it does not hit a later blocking call on this thread.
			Thread.interrupted();
			if (socket != null) {
				try {
					// Closing the socket ends the reader thread's blocking read.
					socket.close();
				} catch (IOException closeError) {
					AppLog.LOG.beginEntry(tag).appendString("socket close failed").appendThrowable(closeError).newline();
				}
			}
			// shouldn't reach this point,
			// so NOT interrupted for too long.
			AppLog.LOG.beginEntry(tag).appendString("not interrupted in time ").newline();
			throw new SdkStatusException(errorOrigin, CryptoErrorCode.ERROR_BT_ACKNOWLEDGE_TIMEOUT.getCode());
		} catch (InterruptedException e) {
			if (reader.buffer == null) {
				throw new SdkStatusException(errorOrigin, CryptoErrorCode.ERROR_BT_IO_ERROR_DURING_READ.getCode());
			}
		}
		return reader.buffer;
	}

	private BluetoothSocket createSocket(BluetoothDevice aDevice) throws SdkStatusException {
		BluetoothSocket insecureSocket = null;
		try {
			AppLog.LOG.beginEntry(tag).appendString("invoke createInsecureRfcommSocketToServiceRecord").newline();
			// The method is looked up by name at runtime. Any failure, such as a missing method,
			// an invocation error or a bad cast, lands in the catch below.
			Method m = aDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
			insecureSocket = (BluetoothSocket) m.invoke(aDevice, SPP_UUID);
			return insecureSocket;
		} catch (Exception e) {
			CryptoErrorCode errorCode = CryptoErrorCode.ERROR_BT_CREATE_RFCOMM_SOCKET_FAILED;
			AppLog.LOG.beginEntry(tag).appendRaw("ERROR_BT_CREATE_RFCOMM_SOCKET_FAILED").newline();
			throw new SdkStatusException(errorOrigin, CryptoErrorCode.ERROR_BT_CREATE_RFCOMM_SOCKET_FAILED.code);
		}

	}

	private void sendAck() throws SdkStatusException {
		try {
			byte[] ack = { (byte) ACK_BYTE };
			outputStream.write(ack);
			outputStream.flush();
		} catch (IOException e) {
			throw new SdkStatusException(errorOrigin, CryptoErrorCode.ERROR_BT_TRANSFER_DATA.code);
		}
	}

	/**
	 * Returns the connected socket, or null if another thread is waiting on the command lock or
	 * every attempt failed. A success breaks out at once without sleeping. A failed attempt before
	 * the last sleeps RETRY_DELAY_MS, and the fifth failure returns without sleeping, so the waits
	 * add up to at most 4000 ms.
	 */
	private BluetoothSocket connectWithRetry(BluetoothDevice aDevice) throws SdkStatusException, InterruptedException {
		BluetoothSocket btSocket = createSocket(aDevice);

		for (int i = 0; i < maxRetries; i++) {
			try {
				if (owner.commandLock.hasQueuedThreads()) {
					return null;
				}
				btSocket.connect();
				break;
			} catch (IOException e) {
				String msg = String.format("btSocket.connect() retry (%s), exception (%s)", i, e.getMessage());
				AppLog.LOG.beginEntry(tag).appendString(msg).newline();

				disconnect();
				if (i == (maxRetries - 1)) {
					msg = String.format("btSocket.connect() failed (%s)", e.getMessage());
					AppLog.LOG.beginEntry(tag).appendString(msg).newline();
					// retry exceeded - failed
					return null;
				}
			}
			Thread.sleep(RETRY_DELAY_MS);
		}
		return btSocket;
	}

	/**
	 * Closes the input stream, then the output stream, then the socket. If one close throws, the
	 * error is logged and the closes after it are skipped.
	 */
	void disconnect() {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}

			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
		} catch (IOException e) {
			AppLog.LOG.beginEntry(tag).appendString("disconnectFromDevice failed").appendThrowable(e).newline();
		}
	}

	/**
	 * Expects exactly one byte equal to ACK_BYTE within the timeout. A timeout or read error comes
	 * from readBytes, and any other byte gives ERROR_BT_ACKNOWLEDGE_MISMATCH.
	 */
	void awaitAck(int timeout) throws SdkStatusException {
		int ackLength = 1;
		byte[] acknowledge = readBytes(ackLength, timeout);
		if ((acknowledge.length != ackLength) || (acknowledge[0] != (byte) ACK_BYTE)) {
			AppLog.LOG.beginEntry(tag).appendString("incorrect Acknowledge found").appendRaw(ByteUtils.toHex(acknowledge)).newline();
			throw new SdkStatusException(errorOrigin, CryptoErrorCode.ERROR_BT_ACKNOWLEDGE_MISMATCH.getCode());
		}
	}

	/**
	 * Unlike sendAck, this does not flush the stream. An IOException is rethrown with the cause
	 * attached.
	 */
	void write(byte[] data) throws SdkStatusException {
		try {
			AppLog.LOG.beginEntry(tag).appendString("write: ").appendInt(data.length).appendString(" bytes").newline();
			outputStream.write(data);
		} catch (IOException e) {
			AppLog.LOG.beginEntry(tag).appendString("IOException during write").newline();
			throw new SdkStatusException(e, errorOrigin, CryptoErrorCode.ERROR_BT_WRITE_IO_EXCEPTION.getCode());
		}
	}

	/**
	 * Returns false for a null device or when no socket was obtained. It throws only if the
	 * streams cannot be fetched, and returns true once both stream fields are set.
	 */
	boolean connect(BluetoothDevice aDevice) throws SdkStatusException {
		if (null == aDevice) {
			return false;
		}

		try {
			socket = connectWithRetry(aDevice);
		} catch (InterruptedException e) {
			// interrupted during a retry delay; the socket field is left as it was
		}

		if (null == socket) {
			return false;
		}

		try {
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			CryptoErrorCode errorCode = CryptoErrorCode.ERROR_BT_CANNOT_GET_IOSTREAM;
			AppLog.LOG.beginEntry(tag).appendRaw("ERROR_BT_CANNOT_GET_IOSTREAM").appendThrowable(e).newline();
			throw new SdkStatusException(errorOrigin, CryptoErrorCode.ERROR_BT_CANNOT_GET_IOSTREAM.code);
		}

		return true;
	}

	/**
	 * Always reads a fixed 64 bytes. The acknowledgement goes out only after a successful read,
	 * because readBytes throws on a timeout or an error.
	 */
	byte[] readResponse(int timeoutMs) throws SdkStatusException {
		byte[] result = null;

		// receive ASM data and copy to byte array
		result = readBytes(64, timeoutMs);
		// send acknowledge to ASM, that the response is received
		sendAck();

		return result;
	}
}
