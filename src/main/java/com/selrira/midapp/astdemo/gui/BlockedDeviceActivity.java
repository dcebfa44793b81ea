/*
 * Screen shown for a device that is not allowed, offering only an exit. It registers itself in
 * AppState.activityStack for its lifetime and locks phone builds to portrait. It rebuilds its
 * layout on every resume and on configuration changes. The back key and the exit button both close
 * the app through AppFlowController, each with its own UiEvent.
 */
package com.selrira.midapp.astdemo.gui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.Logger;

public class BlockedDeviceActivity extends Activity {
    private AppState appState = AppState.INSTANCE;
    private AppFlowController sessionManager = AppFlowController.INSTANCE;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calling onResume re-inflates the layout and reattaches the exit listener after a
        // configuration change.
        this.onResume();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Blocked Device", null);
        appState.activityStack.add(this);
        String deviceType = this.getResources().getString(R.string.device_type);
        // Portrait is forced only when the device_type resource is exactly "SMARTPHONE".
        if (deviceType.equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the whole app rather than returning to an earlier screen; returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sessionManager.closeApp(UiEvent.BLOCKED_DEVICE_ACTIVITY_ON_KEY_DOWN);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Blocked Device", null);
        this.setContentView(R.layout.device_not_allowed);
        // With the "both" certificate policy, the blocked state also marks an update as required.
        if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both) {
            appState.updateRequired = true;
        }
        final Button btnExit = (Button) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                sessionManager.closeApp(UiEvent.BLOCKED_DEVICE_ACTIVITY_ON_RESUME);

            }
        });
    }
}
