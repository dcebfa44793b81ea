/*
 * Turns the Bluetooth adapter on for the app's own use and turns it off again after a delay, but
 * only when this class itself switched it on. One eagerly created instance is handed out by
 * configure, which also sets the shared disable delay and the component id put into every thrown
 * SdkStatusException. obtainDefaultAdapter fills adapter first. enableBluetoothAdapter2 then
 * enables it and waits for BtDeviceManager's on-condition. scheduleDisable arms a Timer whose task
 * calls disableBluetoothAdapter2, which waits on the off-condition. Enabling, disabling and timer
 * cancellation synchronize on lock, so an enable cancels any pending disable.
 */
package app.activation;

import static app.activation.AppLog.LOG;

import android.bluetooth.BluetoothAdapter;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * class to manage bluetooth adapter
 */
public class BtAdapterController {

    /**
     * Set only by obtainDefaultAdapter; enableBluetoothAdapter2 dereferences it without a null
     * check, so that method must run first.
     */
    private BluetoothAdapter adapter;
    /**
     * True only after enableBluetoothAdapter2 switched the adapter on itself;
     * disableBluetoothAdapter2 acts only while it is set, so an adapter that was already on is
     * left alone.
     */
    private boolean weActivatedBt = false;
    /**
     * Raised at the start of enableBluetoothAdapter2 and cleared by disableBluetoothAdapter2;
     * isEnableInProgress reads it without taking lock.
     */
    private boolean enableInProgress = false;

    private final String tag = "BtAdapterController";
    private Timer disableTimer;
    /**
     * Created at class load and returned by configure; the constructor is private, so there is
     * only this one instance.
     */
    private static BtAdapterController instance = new BtAdapterController();
    /**
     * Static, so configure changes it for the shared instance; scheduleDisable turns it into
     * milliseconds, e.g. the default 30 gives a 30000 ms delay.
     */
    private static int disableDelaySeconds = 30;
    /**
     * Monitor for enable, disable and cancelDisableTimer; Java monitors are reentrant, so
     * disableAdapterLoop can call cancelDisableTimer while the lock is already held.
     */
    private final Object lock = new Object();

    /**
     * Pause between the first failed adapter.enable() and the single retry: 5 * 1000 = 5000 ms.
     */
    private int retryDelayMs = 5 * 1000;
    /**
     * Upper bound in seconds for the wait on bluetoothOnCondition; a timeout is only logged and
     * the later isEnabled check decides.
     */
    private int enableWaitSeconds = 20;
    /**
     * Upper bound in seconds for the wait on bluetoothOffCondition; a timeout makes
     * disableAdapterLoop return false.
     */
    private int disableWaitSeconds = 10;
    private static ComponentId deviceType = ComponentId.HARDWARE_DEVICE;


    private BtAdapterController() {
    }

    /**
     * If the reader throws, it does so before either static field is changed.
     */
    static public BtAdapterController configure(ConfigReader2 configReader, ComponentId deviceType) throws SdkStatusException {
        BtAdapterController.disableDelaySeconds = configReader.getBluetoothDisableTimeout();
        BtAdapterController.deviceType = deviceType;
        return instance;
    }

    /**
     * Requests a disable and blocks until BtDeviceManager signals bluetoothOffCondition or
     * disableWaitSeconds pass. Returns false when adapter is null or the wait times out; an
     * interrupt is logged and treated like success, so the timer is cancelled and true returned.
     * The condition's lock is released in finally on every path, including the early return.
     */
    private boolean disableAdapterLoop() {
        if (adapter != null) {
            adapter.disable();

            try {
                BtDeviceManager.bluetoothOffLock.lock();
                LOG.beginEntry(tag).appendString("disableBluetoothAdapterLoop await on switching bluetooth off event for 10 seconds").newline();
                boolean bluetoothDisabled = BtDeviceManager.bluetoothOffCondition.await(disableWaitSeconds, TimeUnit.SECONDS);
                if (!bluetoothDisabled) {
                    LOG.beginEntry(tag).appendString("bluetoothAdapter could not be disabled after waiting 10 seconds").newline();
                    return false;
                }
            } catch (InterruptedException e) {
                LOG.beginEntry(tag).appendString("interrupt exception ").appendThrowable(e).newline();
            } finally {
                BtDeviceManager.bluetoothOffLock.unlock();
            }
            cancelDisableTimer();
            return true;
        } else {
            LOG.appendString("mAdapter was null").newline();
            return false;
        }
    }

    private ComponentId getDeviceType() {
        return deviceType;
    }

    /**
     * Cancels and purges any pending disable timer and clears the field so a later scheduleDisable
     * starts fresh; with no timer set it does nothing.
     */
    protected void cancelDisableTimer() {

        synchronized (lock) {

            if (disableTimer != null) {
                LOG.appendString("BtDisableTimer cancelled").newline();
                disableTimer.cancel();
                disableTimer.purge();
                disableTimer = null;
            }
        }
    }

    public void setWeActivatedBt(boolean weActivatedBt) {
        LOG.beginEntry(tag).appendString("set mWeHaveActivatedBT to " + weActivatedBt).newline();
        this.weActivatedBt = weActivatedBt;
    }


    /**
     * Clears enableInProgress first. weActivatedBt is reset only on a confirmed disable, so after
     * a timeout a later call tries again.
     */
    protected void disableBluetoothAdapter2() {
        synchronized (lock) {
            this.enableInProgress = false;
            LOG.appendString("-> disableBluetoothAdapter()").newline();
            if (this.weActivatedBt) {
                LOG.appendString("we have activated bluetooth, disable ... ").newline();
                if (disableAdapterLoop()) {
                    setWeActivatedBt(false);
                    LOG.appendString("<- disableBluetoothAdapter() successfully disabled bluetooth").newline();
                } else {
                    LOG.appendString("<- disableBluetoothAdapter() not successful!").newline();
                }
            } else {
                LOG.appendString("<- disableBluetoothAdapter() mAdapter = null or we have not activated BT").newline();
            }
        }
    }

    /**
     * An already enabled adapter is left as is and weActivatedBt stays unchanged. If enable()
     * returns false, it sleeps retryDelayMs and tries once more; a second false throws
     * BT_ENABLE_ADAPTER_FAILED. After the request it waits up to enableWaitSeconds, then sets
     * weActivatedBt only if the adapter reports enabled, else throws. A SecurityException from
     * either enable() call becomes BT_DEVICE_PERMISSIONS.
     */
    protected void enableBluetoothAdapter2() throws SdkStatusException {
        synchronized (lock) {
            this.enableInProgress = true;
            // Cancelling here stops a pending disable task from switching Bluetooth off during or
            // right after this enable.
            cancelDisableTimer();
            LOG.beginEntry(tag).appendString("-> enableBluetoothAdapter()").newline();
            if (adapter.isEnabled()) {
                LOG.beginEntry(tag).appendString("<- enableBluetoothAdapter() bluetooth is already enabled").newline();
            } else {
                try {
                    LOG.beginEntry(tag).appendString("now enabling bluetooth").newline();
                    if (!this.adapter.enable()) {
                        // if it does not work wait and try once again
                        try {
                            LOG.beginEntry(tag).appendString("enable Bluetooth adapter failed, trying again after timeout").newline();
                            Thread.sleep(retryDelayMs);
                        } catch (InterruptedException e) {
                            // the second attempt below runs in any case
                        } finally {
                            if (!this.adapter.enable()) {
                                LOG.beginEntry(tag).appendString("<- enableBluetoothAdapter() enable bluetooth failed").newline();
                                LOG.beginEntry(tag).appendRaw("BT_ENABLE_ADAPTER_FAILED").newline();
                                throw new SdkStatusException(getDeviceType(), CryptoErrorCode.BT_ENABLE_ADAPTER_FAILED.code);
                            }
                        }
                    }
                    try {
                        BtDeviceManager.bluetoothOnLock.lock();
                        LOG.beginEntry(tag).appendString("enableBluetoothAdapter await on bluetooth on event for 10 seconds").newline();
                        boolean bluetoothOn = BtDeviceManager.bluetoothOnCondition.await(enableWaitSeconds, TimeUnit.SECONDS);
                        if (!bluetoothOn) {
                            LOG.beginEntry(tag).appendString("bluetoothAdapter could not be enabled after waiting 10 seconds").newline();
                        }
                    } catch (InterruptedException e) {
                        LOG.beginEntry(tag).appendString("interrupt exception ").appendThrowable(e).newline();
                    } finally {
                        BtDeviceManager.bluetoothOnLock.unlock();
                    }

                } catch (SecurityException e) {
                    LOG.beginEntry(tag).appendRaw("BT_DEVICE_PERMISSIONS").appendThrowable(e).newline();
                    throw new SdkStatusException(getDeviceType(), CryptoErrorCode.BT_DEVICE_PERMISSIONS.code);
                }

                // The on-condition may have timed out while the adapter is on anyway, so this
                // check alone decides success.
                if (adapter.isEnabled()) {
                    setWeActivatedBt(true);
                    LOG.beginEntry(tag).appendString("<- enableBluetoothAdapter() was successful ... ").newline();

                } else {
                    LOG.beginEntry(tag).appendString("<- enableBluetoothAdapter() was not successful ... ").newline();
                    LOG.beginEntry(tag).appendRaw("BT_ENABLE_ADAPTER_FAILED").newline();
                    throw new SdkStatusException(getDeviceType(), CryptoErrorCode.BT_ENABLE_ADAPTER_FAILED.code);
                }
            }
        }
    }


    /**
     * try to obtain the default adapter or throw exception
     *
     * @return the default bluetooth adapter
     * @throws SdkStatusException if no adapter is available
     */
    BluetoothAdapter obtainDefaultAdapter() throws SdkStatusException {
        // Kept in the field so later enable and disable calls use this adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            LOG.beginEntry(tag).appendString("ERROR, Could not obtain default-adapter!").newline();
            throw new SdkStatusException(getDeviceType(), CryptoErrorCode.ERROR_BT_NO_BLUETOOTH_ADAPTER_DETECTED.code);
        }
        return adapter;
    }

    public boolean isEnableInProgress() {
        return enableInProgress;
    }


    /**
     * Schedules the disable timer with a default or configured timeout period
     */
    protected void scheduleDisable() {
        // Only the latest schedule stays pending, so repeated calls restart the countdown.
        cancelDisableTimer();
        disableTimer = new Timer();
        // Runs on the Timer's own thread; disableBluetoothAdapter2 takes lock, so it waits for an
        // enable that is in progress.
        final TimerTask disableTask = new TimerTask() {
            @Override
            public void run() {
                LOG.appendString("BtDisable timeout reached. Disabling bluetooth").newline();
                disableBluetoothAdapter2();
                disableTimer = null;
            }
        };
        LOG.appendString("BtDisableTimer startet with ").appendInt(disableDelaySeconds).appendString(" seconds time out").newline();
        // Fires once; with disableDelaySeconds 30 the task runs after 30000 ms.
        disableTimer.schedule(disableTask, (disableDelaySeconds * 1000));
    }

}
