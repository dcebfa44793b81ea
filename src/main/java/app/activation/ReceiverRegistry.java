package app.activation;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;

import java.util.HashSet;
import java.util.Set;

/**
 * Registry class for managing {@link BroadcastReceiver}.
 *
 */
public enum ReceiverRegistry {
	/**
	 * Enum singleton: every register and unregister call goes through the synchronized methods of
	 * this one instance, so the set below is only touched under its monitor.
	 */
	INSTANCE;

	private final String tag = AppLog.tagOf(ReceiverRegistry.class);

	/**
	 * Holds only receivers whose registerReceiver call returned without throwing. It is used to
	 * skip duplicate registrations and to skip unregistering receivers this registry never added.
	 */
	private Set<BroadcastReceiver> registeredReceivers = new HashSet<>();

	/**
	 * Checks whether the given {@link BroadcastReceiver} instance was registered.
	 *
	 * @param receiver
	 *            check if this {@link BroadcastReceiver} was registered
	 * @return TRUE if {@link BroadcastReceiver} is currently registered /<br>
	 *         FALSE otherwise
	 */
	private synchronized boolean isReceiverRegistered(BroadcastReceiver receiver) {
		boolean isRegistered = registeredReceivers.contains(receiver);
		AppLog.LOG.beginEntry(tag).appendString("isReceiverRegistered() is ").appendBoolean(isRegistered).newline();
		return isRegistered;
	}

	/**
	 * Try to unregister all <code>registered</code> receivers.<br>
	 * Every currently <code>registered</code> {@link BroadcastReceiver} will after this call be
	 * in <code>unregistered</code> state.
	 */
	public synchronized void unregisterAllReceivers() {
		if (registeredReceivers.size() == 0) {
			return;
		}

		try {
			// The first failing unregister ends the loop, but the finally still clears the set.
			// The registry is empty after every call, whatever the context did.
			for (BroadcastReceiver receiver : registeredReceivers) {
				ContextHolder.INSTANCE.getContext().unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			AppLog.LOG.beginEntry(tag).appendString("unregisterAllReceivers() failed - ").appendRaw(e.getMessage()).newline();
		} finally {
			registeredReceivers.clear();
		}
	}

    /**
     * Try to unregister a registered {@link BroadcastReceiver}.<br>
     * After this call, the {@link BroadcastReceiver} will be in
     * <code>unregistered</code> state, even if it was not registered before.
     *
     * @param receiver
     *            {@link BroadcastReceiver} to unregister
     */
	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		if (isReceiverRegistered(receiver)) {
			try {
				ContextHolder.INSTANCE.getContext().unregisterReceiver(receiver);
			} catch (Exception e) {
				AppLog.LOG.beginEntry(tag).appendString("unregisterReceiver() failed - ").appendRaw(e.getMessage()).newline();
			} finally {
				// Removed even when the context call threw, which gives the documented
				// unregistered state.
				registeredReceivers.remove(receiver);
			}
		}
	}

    /**
     * Register a {@link BroadcastReceiver} with an {@link IntentFilter}.<br>
     * If the {@link BroadcastReceiver} was registered before, the actual call will be skipped.
     *
     * @param receiver
     *            {@link BroadcastReceiver} to register
     * @param filter
     *            {@link IntentFilter} specifying which {@link Intent}s the given {@link BroadcastReceiver}
     *            will receive.
     */
	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (!isReceiverRegistered(receiver)) {
			boolean registeredOk = false;
			try {
				ContextHolder.INSTANCE.getContext().registerReceiver(receiver, filter);
				registeredOk = true;
			} catch (Exception e) {
				AppLog.LOG.beginEntry(tag).appendString(String.format("registeredReceiver() failed (%s)", e.getMessage())).newline();
			} finally {
				// Added only after a successful call, so a failed registration is not remembered
				// and a later call tries it again.
				if (registeredOk) {
					registeredReceivers.add(receiver);
				}
			}
		}
	}
}
