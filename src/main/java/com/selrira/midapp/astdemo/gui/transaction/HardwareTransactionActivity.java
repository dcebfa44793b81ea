/*
 * Shows the hardware transaction layout with a progress text and keeps the screen registered in
 * the shared activity stack. onCreate finishes and unregisters any open HardwareEnterPinActivity
 * before registering itself, and onDestroy removes it again. onResume rebuilds the whole screen,
 * so every configuration change also rebuilds it. The back key is consumed, so it never leaves
 * this screen.
 */
package com.selrira.midapp.astdemo.gui.transaction;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class HardwareTransactionActivity extends Activity {

    private AppState             appState          = AppState.INSTANCE;
    private AppFlowController    transactionHelper = AppFlowController.INSTANCE;
    private ConfigHolder         appConfig         = ConfigHolder.INSTANCE;

    @Override
    public final void onConfigurationChanged ( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Calling onResume again re-runs setContentView and the text setup, so the layout is
        // inflated for the new configuration.
        onResume();
    }

    @Override
    protected final void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Logger.logWithException( 2, "onCreate Hardware Transaction", null);

        // Remove HardwareEnterPinActivity if activated
        if ( AppUtils.findActivityByName( "HardwareEnterPinActivity" ) != null ) {
            AppUtils.findActivityByName( "HardwareEnterPinActivity" ).finish();
            AppUtils.removeActivity( AppUtils.findActivityByName( "HardwareEnterPinActivity" ) );
        }

        // Added after the PIN activity is gone and removed in onDestroy, so the stack holds this
        // screen only while it exists.
        appState.activityStack.add( this );
        // Only a device_type resource equal to SMARTPHONE locks portrait; any other value leaves
        // orientation unchanged.
        if ( HardwareTransactionActivity.this.getResources().getString( R.string.device_type ).equals( "SMARTPHONE" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }

    @Override
    public final void onDestroy () {
        super.onDestroy();
        appState.activityStack.remove( this );
    }

    @Override
    public final boolean onKeyDown ( final int keyCode, final KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            Logger.logWithException( 1, "" + appState.logPrefix
                    + "onKeyDown: we are in WEB, ignore if appWebView is not null", null);
            // Returning true consumes the back key; the event is logged and never passed on.
            return true;
        }

        return super.onKeyDown( keyCode, event );
    }

    @Override
    public final void onResume () {
        super.onResume();
        Logger.logWithException( 2, "onResume Hardware Transaction", null);
        // These shared flags are reset on every resume, including the one forced by a
        // configuration change.
        appState.updateRequired = true;
        MainActivity.uiActive = false;
        try {
            setContentView( R.layout.hardware_transaction);
            // show progress text
            String progressText = String.format( AppUtils.getTopActivity().getResources().getString(
                    R.string.dlg_trn_progress_text ), appState.endTime );
            AppUtils.setViewText( AppUtils.getTopActivity(), R.id.progress_text, progressText );
            // The read-only notice appears only when the policy is both and at least one saved
            // state exists.
            if ( appConfig.certificatePolicy == CertificatePolicy.both && !appState.savedStates.isEmpty() ) {
                transactionHelper.showReadOnlyNotification( this );
            }
        } catch ( Exception e ) {
            // A failure anywhere in the screen setup is logged at level 3 and swallowed, leaving
            // whatever was already shown.
            Logger.logWithException( 3, "on resume failed HW transaction.", e );
        }

    }

}
