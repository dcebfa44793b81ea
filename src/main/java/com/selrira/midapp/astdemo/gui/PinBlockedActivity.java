/*
 * Shows the card-blocked screen after failed PIN retries and lets the user leave it with the back
 * key or the OK button. Both routes disconnect the hardware when a HardwareConnectActivity is
 * found, and otherwise close the app, each reporting its own UI event. onResume rebuilds the
 * layout and rewires the button each time. Under the both certificate policy, it also flags an
 * update and shows the saved-state notification.
 */
package com.selrira.midapp.astdemo.gui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Class PinBlockedActivity is called when the card is locked due to failed PIN entry retries.
 */
public class PinBlockedActivity extends Activity {
    private AppState appState = AppState.INSTANCE;
    private AppFlowController sessionManager = AppFlowController.INSTANCE;
    private ConfigHolder appConfig = ConfigHolder.INSTANCE;

    /**
     * @see Activity
     */
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change re-runs onResume, which re-inflates the layout and reattaches the
        // button listener.
        onResume();
    }

    /**
     * {@inheritDoc}
     */
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Pin Blocked", null);
        // Registered in the shared activity stack until onDestroy removes it.
        appState.activityStack.add(this);

        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void onDestroy() {

        super.onDestroy();
        appState.activityStack.remove(this);
    }

    /**
     * If back key is pressed user will be logged out
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and never reaches the superclass; other keys fall
        // through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppUtils.findActivityByName("HardwareConnectActivity") != null) {
                sessionManager.disconnectHardware();
            } else {
                sessionManager.closeApp(ThemePalettes.UiEvent.PIN_BLOCKED_ACTIVITY_ON_KEY_DOWN);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * If smartcard is blocked "Ok" button is visible.
     */
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Pin Blocked", null);
        // The content view is set again on every resume, which is why the button is looked up and
        // wired again below.
        setContentView(R.layout.smartcard_blocked);
        if (appConfig.certificatePolicy == CertificatePolicy.both) {
            appState.updateRequired = true;
        }

        // Under the both policy, pending saved states are signalled by the notification; nothing
        // here hides it when the list is empty.
        if (appConfig.certificatePolicy == CertificatePolicy.both) {
            if (!appState.savedStates.isEmpty()) {
                sessionManager.showNotification(this);
            }
        }

        View.OnClickListener buttonListener = new View.OnClickListener()  {
            public void onClick(View v) {
                if (AppUtils.findActivityByName("HardwareConnectActivity") != null) {
                    sessionManager.disconnectHardware();
                } else {
                    sessionManager.closeApp(ThemePalettes.UiEvent.PIN_BLOCKED_ACTIVITY_ON_RESUME);
                }
            }
        };

        View button = findViewById(R.id.btn_pin_blocked_ok);
        button.setOnClickListener(buttonListener);
    }
}
