/*
 * Shows the hardware-transaction layout with its confirmation area hidden, as a display-only
 * screen with no message text of its own. onCreate adds it to the shared activity stack and
 * onDestroy removes it, and the back key is consumed and logged. Every onResume, including the one
 * forced by a configuration change, inflates the layout again and applies the read-only
 * notification rule.
 */
package com.selrira.midapp.astdemo.gui.displaymessage;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * The Hardware Display Message Activity
 */
public class HardwareDisplayMessageActivity extends Activity {

    private AppState appState;

    private AppFlowController uiController;

    private ConfigHolder appConfig;

    /**
     * Constructor
     */
    public HardwareDisplayMessageActivity() {
        // Binds the shared state, flow controller and configuration singletons once; every method
        // reads them through these fields.
        this.appState = AppState.INSTANCE;
        this.uiController = AppFlowController.INSTANCE;
        this.appConfig = ConfigHolder.INSTANCE;
    }

    /**
     * When the screen's configuration changes such as orientation.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs onResume directly so the layout is inflated again for the new configuration.
        onResume();
    }

    /**
     * onCreate method of android
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Hardware Display Message", null);

        // Added here and removed in onDestroy, so the stack holds this activity for its whole
        // lifetime.
        appState.activityStack.add(this);

        // Only SMARTPHONE builds are locked to portrait.
        if(getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * onDestroy method of android
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    /**
     * When user clicks a key.
     * @return true for the back key
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is logged and consumed, so it never closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Ignore Back-Key
            Logger.logWithException(1, appState.logPrefix
                    + "onKeyDown: we are in WEB, ignore if appWebView is not null", null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onResume method of android
     */
    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Hardware Display Message", null);
        // GENERAL INIT
        appState.updateRequired = true;
        // The same shared flags as the message screen are set here: an update is required and
        // MainActivity.uiActive is cleared.
        MainActivity.uiActive = false;

        try {//get/ set all views of elements
            setContentView(R.layout.hardware_transaction);
            View view_confirmation_area = findViewById(R.id.confirmation_area);

            // Hides the confirmation area of the transaction layout, so none of that area appears
            // on this screen.
            view_confirmation_area.setVisibility(View.GONE);
            if(appConfig.certificatePolicy == CertificatePolicy.both){
                if(!appState.savedStates.isEmpty()){uiController.showReadOnlyNotification(this);}
            }

        } catch (Exception e) {
            // Failures such as a missing confirmation_area view are logged at level 3, and the
            // activity stays open.
            Logger.logWithException(3,
                    "on resume failed HW display message.", e);
        }
    }

}
