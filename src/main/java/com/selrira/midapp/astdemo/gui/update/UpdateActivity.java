/*
 * Shows the application update screen from the launching intent's "BUNDLE" extras. It uses the
 * same layout, extras and expiry wording as the hardware update screen, but makes software-side
 * choices. onCreate stores the extras. onResume, also re-run from onConfigurationChanged, inflates
 * the layout, labels or hides the two buttons by status and URL, and attaches continueListener to
 * the right button and updateListener to the left. A click while appState.savedStates is non-empty
 * runs the flow queue and records the button in appState.currentStep, which onResume replays. The
 * instance stays in appState.activityStack from onCreate to onDestroy.
 */
package com.selrira.midapp.astdemo.gui.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.UpdaterType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.update.UpdateHandler;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class UpdateActivity extends Activity {

    /**
     * Set from the bundle extras in onCreate; onResume calls equals on status, updateType,
     * updateUrl and infoUrl, so each must be present or it throws.
     */
    private String infoUrl;
    private String updateType;
    /**
     * Stays -1 when the EXPIRES_IN_SECONDS extra is missing, and -1 hides the expiry text.
     */
    private int expiresInSeconds;
    private String status;
    private String updateUrl;

    private AppState appState;
    private AppFlowController updateFlow;
    private ConfigHolder appConfig;
    private DialogInterface.OnClickListener noOpListener;
    private View.OnClickListener continueListener;
    private View.OnClickListener updateListener;

	/**
	 * Listeners are built once here; onResume attaches the same objects each time it inflates the
	 * layout.
	 */
	public UpdateActivity() {
	    this.appState = AppState.INSTANCE;
        this.updateFlow = AppFlowController.INSTANCE;
        this.appConfig = ConfigHolder.INSTANCE;

	    this.noOpListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

	    // Right button. With status UPDATE_AVAILABLE it continues past the update only when logged
	    // in, and otherwise just finishes; any other status starts the update.
	    this.continueListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Disabling both buttons first keeps a second tap from starting another step;
                    // after an exception they stay disabled on this layout.
                    UpdateActivity.this.findViewById(R.id.btn_update_right).setEnabled(false);
                    UpdateActivity.this.findViewById(R.id.btn_update_left).setEnabled(false);
                    if (UpdateActivity.this.status.equals(AstStatus.UPDATE_AVAILABLE.name())) {
                        if (UpdateActivity.this.appState.loginState == ThemePalettes.LoginState.LOGGED_IN) {
                            // States are queued: run the queue and record the right-button click
                            // so the next onResume clicks it again.
                            if (!UpdateActivity.this.appState.savedStates.isEmpty()) {
                                UpdateActivity.this.updateFlow.runQueue();
                                UpdateActivity.this.appState.currentStep = ThemePalettes.FlowStep.UPDATE_RIGHT_BUTTON_CLICKED;
                            } else {
                                // When the software device name is in use but still empty, the
                                // VIRTUALDEVICE property is requested first, and a connecting
                                // dialog is shown whose cancel button restarts the app.
                                if (UpdateActivity.this.appConfig.useDeviceNameSoftware && UpdateActivity.this.appState.softwareName.equals("")) {
                                    MainActivity.uiActive = true;
                                    HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.VIRTUALDEVICE);
                                    ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            UpdateActivity.this.updateFlow.restartApp();
                                        }
                                    }, true, 1000);
                                } else {
                                    // Otherwise the default login page decides the next screen,
                                    // and for the web view page only offlineMode is set; on every
                                    // page busy is then cleared and this screen finishes.
                                    String defaultPage = AppUtils.getDefaultLoginPage();
                                    if (defaultPage.equals(UpdateActivity.this.getString(R.string.menu_web_view))) {
                                        UpdateActivity.this.appState.offlineMode = true;
                                    } else if (defaultPage.equals(UpdateActivity.this.getString(R.string.menu_message_sign))) {
                                        AppFlowController.INSTANCE.startActivityOfClass(UpdateActivity.this, MessageSignActivity.class);
                                    } else {
                                        AppFlowController.INSTANCE.startActivityOfClass(UpdateActivity.this, QrLoginActivity.class);
                                    }

                                    UpdateActivity.this.appState.busy = false;
                                    UpdateActivity.this.finish();
                                }
                            }
                        } else {
                            UpdateActivity.this.finish();
                        }
                    } else {
                        UpdateHandler.doStartUpdate();
                    }
                } catch (Exception e) {
                    Logger.logWithException(3, "button listener Continue failed SW update.", e);
                }
            }
        };

	    // Left button. Queued states take priority. With none queued, UPDATE_AVAILABLE starts the
	    // update, while any other status, where this button reads quit, marks the step LOGGING_OFF
	    // before closing the app.
	    this.updateListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    UpdateActivity.this.findViewById(R.id.btn_update_right).setEnabled(false);
                    UpdateActivity.this.findViewById(R.id.btn_update_left).setEnabled(false);
                    if (! UpdateActivity.this.appState.savedStates.isEmpty()) {
                        UpdateActivity.this.updateFlow.runQueue();
                        UpdateActivity.this.appState.currentStep = ThemePalettes.FlowStep.UPDATE_LEFT_BUTTON_CLICKED;
                    } else {
                        if (UpdateActivity.this.status.equals(AstStatus.UPDATE_AVAILABLE.name())) {
                            UpdateHandler.doStartUpdate();
                        } else {
                            UpdateActivity.this.appState.currentStep = ThemePalettes.FlowStep.LOGGING_OFF;
                            UpdateActivity.this.updateFlow.closeApp(ThemePalettes.UiEvent.UPDATE_ACTIVITY_BTN_UPDATE_LISTENER);
                        }
                    }
                } catch (Exception e) {
                    Logger.logWithException(3, "button listener Update failed SW update.", e);
                }
            }
        };
    }

    /**
     * Re-running onResume inflates the layout again, so texts, visibility and listeners match the
     * new configuration; a recorded button step is replayed as well.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.onResume();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Update", null);
        // Added here and removed in onDestroy, so the stack holds this screen for its whole
        // lifetime.
        this.appState.activityStack.add(this);

        // The launching intent must carry a Bundle under "BUNDLE"; getBundleExtra returns null
        // otherwise, and the next line would then throw.
        Bundle extras = getIntent().getBundleExtra("BUNDLE");
        this.status = extras.getString("STATUS");
        this.updateUrl = extras.getString("UPDATE_URL");
        this.infoUrl = extras.getString("INFO_URL");
        this.updateType = extras.getString("UPDATE_TYPE");
        this.expiresInSeconds = extras.getInt("EXPIRES_IN_SECONDS", -1);

        // The orientation is locked to portrait only when the device_type resource reads
        // SMARTPHONE.
        if (this.getResources().getString(R.string.device_type).equals("SMARTPHONE"))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        this.appState.activityStack.remove(this);
    }

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and only logged, so it never closes this screen; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.logWithException(1, this.appState.logPrefix + "do nothing", null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
    public final void onPause() {
        // Closes the connecting dialog that the device-name fetch may leave open.
        ProgressDialogs.dismissConnectingDialog();
        super.onPause();
    }

	@Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Update", null);
        this.setVisible(true);
        MainActivity.uiActive = true;
        // Under the both policy, reaching this screen flags that an update is required.
        if (this.appConfig.certificatePolicy == CertificatePolicy.both) {
            this.appState.updateRequired = true;
        }

        // Inflating replaces every view, so each text, visibility and listener below is set again
        // on every resume.
        this.setContentView(R.layout.update);

        final Button btnUpdateLeft = (Button) findViewById(R.id.btn_update_left);
        final Button btnUpdateRight = (Button) findViewById(R.id.btn_update_right);
        // UPDATE_AVAILABLE: the title always names an application update, and the left update
        // button is hidden only when there is no update URL, whatever the type.
        if (this.status.equals(AstStatus.UPDATE_AVAILABLE.name())) {
            AppUtils.setViewText(this, R.id.update_title, this.getString(R.string.update_available_application));

            if (this.updateUrl.equals("")) {
                findViewById(R.id.btn_update_left).setVisibility(View.GONE);
            }
        } else {
            // Any other status: the left button becomes quit, and the right button stays,
            // relabeled update, only when there is an update URL.
            btnUpdateLeft.setText(this.getString(R.string.update_necessary_btn_quit));
            AppUtils.setViewText(this, R.id.update_title, this.getString(R.string.update_necessary_application));

            if (this.updateUrl.equals("")) {
                findViewById(R.id.btn_update_right).setVisibility(View.GONE);
            } else {
                btnUpdateRight.setText(this.getString(R.string.update_available_btn_update));
            }
        }

        // An empty info URL hides both the link and its text, while INVISIBLE keeps their space.
        if (this.infoUrl.equals("")) {
            findViewById(R.id.update_info_link).setVisibility(View.INVISIBLE);
            findViewById(R.id.update_info_text).setVisibility(View.INVISIBLE);
        }

        // Expiry is shown only when a value was passed and the status is not UPDATE_NECESSARY.
        if (this.expiresInSeconds != -1) {
            if (!this.status.equals(AstStatus.UPDATE_NECESSARY.name())) {
                String[] units = this.getResources().getStringArray(R.array.expiration);
                TextView update_expiration = (TextView) findViewById(R.id.update_expiration);
                // days, hours or minutes with a count; under a minute the fourth entry stands alone
                int number = -1;
                int unit = 2;
                // The tests are strictly greater and the division truncates: 90061 s gives 1 with
                // unit 0, 3600 s is not over an hour and gives 60 with unit 2, and 60 s gives unit
                // 3 with no count.
                if (this.expiresInSeconds > 60 * 60 * 24) {
                    number = this.expiresInSeconds / (60 * 60 * 24);
                    unit = 0;
                } else if (this.expiresInSeconds > 60 * 60) {
                    number = this.expiresInSeconds / (60 * 60);
                    unit = 1;
                } else if (this.expiresInSeconds > 60) {
                    number = this.expiresInSeconds / 60;
                    unit = 2;
                } else {
                    unit = 3;
                }

                if (number != -1) {
                    // The layout's %s placeholder is replaced by the count and unit, or by the
                    // unit entry alone under a minute.
                    update_expiration.setText(update_expiration.getText().toString().replace("%s", number + " " + units[unit]));
                } else {
                    update_expiration.setText(update_expiration.getText().toString().replace("%s", units[unit]));
                }
            } else {
                findViewById(R.id.update_expiration).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.update_expiration).setVisibility(View.INVISIBLE);
        }

        // The Android info text stays visible only for a FIRMWARE update.
        if (!this.updateType.equals(UpdaterType.FIRMWARE.name())) {
            findViewById(R.id.update_android_info).setVisibility(View.INVISIBLE);
        }

        // Listeners must be attached before the replay below, since performClick runs whatever
        // listener the button holds.
        btnUpdateRight.setOnClickListener(this.continueListener);
        btnUpdateLeft.setOnClickListener(this.updateListener);

        // Replays a click recorded while states were queued, so the chosen action runs again once
        // the screen is resumed.
        if (this.appState.currentStep == ThemePalettes.FlowStep.UPDATE_RIGHT_BUTTON_CLICKED) {
            btnUpdateRight.performClick();
        } else if (this.appState.currentStep == ThemePalettes.FlowStep.UPDATE_LEFT_BUTTON_CLICKED) {
            btnUpdateLeft.performClick();
        }

        // With queued states, the both policy shows a notification and the software policy runs
        // the queue; other policies leave the queue alone here.
        if (!this.appState.savedStates.isEmpty() && this.appConfig.certificatePolicy == CertificatePolicy.both) {
            this.updateFlow.showNotification(this);
        } else if (! this.appState.savedStates.isEmpty() && this.appConfig.certificatePolicy == CertificatePolicy.software) {
            this.updateFlow.runQueue();
        }

        TextView linkToInfo = (TextView) findViewById(R.id.update_info_link);
        // The info link is handed to UpdateHandler only when some installed activity can view
        // infoUrl; otherwise an error alert with the no-op listener is shown.
        linkToInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(UpdateActivity.this.infoUrl));
                final List<ResolveInfo> activities = UpdateActivity.this.getApplication().getPackageManager().queryIntentActivities(i, 0);
                if (activities.size() > 0) {
                    UpdateHandler.doOpenInfoUrl();
                } else {
                    AlertDialogs.showAlert(R.string.err_update_wrong_url, 900, UpdateActivity.this.noOpListener, false);
                }
            }
        });
    }
}
