package com.selrira.midapp.astdemo.fcm;

import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Random;

/**
 * This registers the push token with the app server, retrying with a growing, randomized delay.
 */
public class PushRegistrar {

    private static final int    RETRY_COUNTER           = 5;
    private static final int    RETRY_BUSY_MIN_IN_MS    = 2000;

    private static final int    RETRY_BUSY_MAX_IN_MS    = 3000;

    private static Random random = new Random();

    public static boolean registerPush(String pnToken) {

        long delay;
        int counter = 1;

        // The start delay is 2000 ms plus a random 0–999 ms, because nextInt excludes its bound.
        // For example, 2000 + 700 = 2700 ms.
        delay = RETRY_BUSY_MIN_IN_MS;

        // plus a random value so that the retry intervals differ between clients


        delay += random.nextInt (RETRY_BUSY_MAX_IN_MS - RETRY_BUSY_MIN_IN_MS);

        boolean returnValue = true;

        // There are at most 5 attempts and 4 waits, each double the last. From 2700 ms the waits
        // are 2700, 5400, 10800 and 21600 ms, about 40 s in all.
        while (counter <= RETRY_COUNTER) {

            // try to register a push notification on google server

            try {
                Logger.logWithException(1, "register push notification on google server (" + counter + ")", null);

                // after successful registration we call setProperty

                try {

                    Logger.logWithException(1, "register push notification on app server", null);
                    // The token travels through AppState fields, so they must be set before
                    // setProperty is called.
                    AppState.INSTANCE.newPin = pnToken;
                    AppState.INSTANCE.pin = "pushNotification";
                    if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.hardware) {
                        // try to register the push notification on the mIdentity server
                        HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(ProductType.MIDENTITY);
                    } else {
                        // try to register the push notification on the virtual device server
                        HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(ProductType.VIRTUALDEVICE);
                    }
                } catch (Exception e) {
                    // A failure here is logged and passed on to the retry handling below.
                    Logger.logWithException(3, "register push notification on app server failed.", null);
                    throw e;
                }

                // The loop ends after the first attempt whose app-server step succeeded.
                break;

            } catch (Exception e) {
                Logger.logWithException(3, "register push notification on google server (" + counter + ") failed.", null);

                // After the fifth failure the method returns false without sleeping again.
                if (counter == RETRY_COUNTER) {

                    returnValue = false;
                    break;
                }

                try {

                    // wait before the next attempt and double the delay
                    Thread.sleep(delay);
                    delay = delay * 2;
                    counter++;

                } catch (InterruptedException ie) {
                    // Restoring the interrupt flag lets callers see the interruption. The method
                    // then returns false.
                    Thread.currentThread().interrupt();
                    returnValue = false;
                    break;
                }
            }
        }

        return returnValue;
    }

}
