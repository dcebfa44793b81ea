/*
 * Shows the update screen for an application or hardware update, built from the launching intent's
 * "BUNDLE" extras. onCreate stores those extras and must run before onResume. onResume, also
 * re-run from onConfigurationChanged, inflates the layout again, labels or hides the two buttons
 * by status, type and URL, and attaches continueListener to the right button and updateListener to
 * the left. A click while appState.savedStates is non-empty runs the flow queue and records that
 * button in appState.currentStep, and onResume later replays that click. The instance stays in
 * appState.activityStack from onCreate to onDestroy.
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

public class HardwareUpdateActivity extends Activity {

    /**
     * Copied from the bundle extras in onCreate; onResume calls equals on status, updateType,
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

    /**
     * Shared singletons that the listeners and onResume both read and write, so a step recorded by
     * a click is still there when onResume runs again.
     */
    private AppState appState;
    private AppFlowController updateFlow;
    private ConfigHolder appConfig;
    /**
     * Passed to the bad-URL alert so that closing the alert does nothing further.
     */
    private DialogInterface.OnClickListener noOpListener;
    private View.OnClickListener continueListener;
    private View.OnClickListener updateListener;

	/**
	 * All listeners are built once here, so each onResume run attaches the same objects to the
	 * newly inflated buttons.
	 */
	public HardwareUpdateActivity() {
	    this.appState = AppState.INSTANCE;
        this.updateFlow = AppFlowController.INSTANCE;
        this.appConfig = ConfigHolder.INSTANCE;

	    this.noOpListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

	    // Right button. With status UPDATE_AVAILABLE it continues without updating; with any other
	    // status it starts the update through UpdateHandler.
	    this.continueListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Both buttons are disabled first so a second tap cannot start another step;
                    // if an exception follows, they stay disabled on this layout.
                    HardwareUpdateActivity.this.findViewById(R.id.btn_update_right).setEnabled(false);
                    HardwareUpdateActivity.this.findViewById(R.id.btn_update_left).setEnabled(false);
                    if (HardwareUpdateActivity.this.status.equals(AstStatus.UPDATE_AVAILABLE.name())) {
                        // States are queued: run the queue and record the right-button click so
                        // the next onResume clicks it again.
                        if (! HardwareUpdateActivity.this.appState.savedStates.isEmpty()) {
                            HardwareUpdateActivity.this.updateFlow.runQueue();
                            HardwareUpdateActivity.this.appState.currentStep = ThemePalettes.FlowStep.UPDATE_RIGHT_BUTTON_CLICKED;
                        } else {
                            // A hardware device name in use but not yet known needs the MIDENTITY
                            // property fetched before continuing. Cancelling the dialog
                            // disconnects the hardware.
                            if (HardwareUpdateActivity.this.appConfig.useDeviceNameHardware && HardwareUpdateActivity.this.appState.hardwareDeviceName.equals("")) {
                                HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.MIDENTITY);
                                ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        HardwareUpdateActivity.this.updateFlow.disconnectHardware();
                                    }
                                }, true, 1000);
                            } else if (HardwareUpdateActivity.this.appConfig.certificatePolicy == CertificatePolicy.hardware) {
                                AppUtils.getTopActivity().finish();
                                String defaultPage = AppUtils.getDefaultLoginPage();
                                if (defaultPage.equals(HardwareUpdateActivity.this.getString(R.string.menu_web_view))) {
                                    HardwareUpdateActivity.this.appState.offlineMode = true;
                                } else if (defaultPage.equals(HardwareUpdateActivity.this.getString(R.string.menu_message_sign))) {
                                    AppFlowController.INSTANCE.startActivityOfClass(HardwareUpdateActivity.this, MessageSignActivity.class);
                                } else {
                                    AppFlowController.INSTANCE.startActivityOfClass(HardwareUpdateActivity.this, QrLoginActivity.class);
                                }
                            } else {
                                // Reached when no device name has to be fetched and the policy is
                                // not hardware.
                                HardwareUpdateActivity.this.updateFlow.finishNonConnectActivities();
                            }
                        }
                    } else {
                        UpdateHandler.doStartUpdate();
                    }
                } catch (Exception e) {
                    Logger.logWithException(3, "button listener Continue failed HW update.", e);
                }
            }
        };

	    // Left button. Queued states take priority over the status. With none queued,
	    // UPDATE_AVAILABLE starts the update. Any other status, where onResume labeled this button
	    // quit, closes the app under the hardware policy and otherwise only disconnects the
	    // hardware.
	    this.updateListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    HardwareUpdateActivity.this.findViewById(R.id.btn_update_right).setEnabled(false);
                    HardwareUpdateActivity.this.findViewById(R.id.btn_update_left).setEnabled(false);
                    if (! HardwareUpdateActivity.this.appState.savedStates.isEmpty()) {
                        HardwareUpdateActivity.this.updateFlow.runQueue();
                        HardwareUpdateActivity.this.appState.currentStep = ThemePalettes.FlowStep.UPDATE_LEFT_BUTTON_CLICKED;
                    } else {
                        if (HardwareUpdateActivity.this.status.equals(AstStatus.UPDATE_AVAILABLE.name())) {
                            UpdateHandler.doStartUpdate();
                        } else {
                            if (HardwareUpdateActivity.this.appConfig.certificatePolicy == CertificatePolicy.hardware) {
                                HardwareUpdateActivity.this.updateFlow.closeApp(ThemePalettes.UiEvent.HARDWARE_UPDATE_ACTIVITY_BTN_UPDATE_LISTENER);
                            } else {
                                HardwareUpdateActivity.this.updateFlow.disconnectHardware();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logWithException(3, "button listener Update failed HW update.", e);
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
        Logger.logWithException(2, "onCreate Hardware Update", null);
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
        // Closes the connecting dialog that the continue path may show before the activity leaves
        // the foreground.
        ProgressDialogs.dismissConnectingDialog();
        super.onPause();
    }

	@Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Hardware Update", null);
        this.setVisible(true);
        MainActivity.uiActive = true;
        // Under the both policy, reaching this screen flags that an update is required.
        if (this.appConfig.certificatePolicy == CertificatePolicy.both) {
            this.appState.updateRequired = true;
        }

        // Inflating replaces every view, so each text, visibility and listener below is set again
        // on every resume.
        this.setContentView(R.layout.update);
        if (this.appConfig.certificatePolicy == CertificatePolicy.hardware) {
            findViewById(R.id.air_logo).setVisibility(View.VISIBLE);
        }

        final Button btnUpdateLeft = (Button) findViewById(R.id.btn_update_left);
        final Button btnUpdateRight = (Button) findViewById(R.id.btn_update_right);
        // UPDATE_AVAILABLE: the title names an application update for CLIENT and a hardware update
        // otherwise; the left update button is hidden when there is no update URL or the type is
        // FIRMWARE.
        if (this.status.equals(AstStatus.UPDATE_AVAILABLE.name())) {
            if (this.updateType.equals(UpdaterType.CLIENT.name())) {
                AppUtils.setViewText(this, R.id.update_title, this.getString(R.string.update_available_application));
            } else {
                AppUtils.setViewText(this, R.id.update_title, this.getString(R.string.update_available_hardware));
            }

            if (this.updateUrl.equals("")) {
                findViewById(R.id.btn_update_left).setVisibility(View.GONE);
            } else {
                if ( this.updateType.equals(UpdaterType.FIRMWARE.name())) {
                    findViewById(R.id.btn_update_left).setVisibility(View.GONE);
                }
            }

        } else {
            // Any other status: the left button becomes quit, and the right button stays,
            // relabeled update, only for a CLIENT update with a URL.
            btnUpdateLeft.setText(this.getString(R.string.update_necessary_btn_quit));

            if (this.updateType.equals(UpdaterType.CLIENT.name())) {
                AppUtils.setViewText(this, R.id.update_title, this.getString(R.string.update_necessary_application));
            } else {
                AppUtils.setViewText(this, R.id.update_title, this.getString(R.string.update_necessary_hardware));
            }

            if (this.updateType.equals(UpdaterType.CLIENT.name())) {
                if (this.updateUrl.equals("")) {
                    findViewById(R.id.btn_update_right).setVisibility(View.GONE);
                } else {
                    btnUpdateRight.setText(this.getString(R.string.update_available_btn_update));
                }
            } else {
                findViewById(R.id.btn_update_right).setVisibility(View.GONE);
            }
        }

        // An empty info URL hides both the link and its text, but INVISIBLE keeps their space in
        // the layout.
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
                // The tests are strictly greater and the division truncates: 200000 s gives 2 with
                // unit 0, exactly 86400 s gives 24 with unit 1, 7199 s gives 1 with unit 1, and 45
                // s gives unit 3 with no count.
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
                    // The layout's text holds a %s placeholder, replaced here by the count and
                    // unit, for example "2 " plus units[0].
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

        // Listeners must be attached before the replay below, because performClick runs whatever
        // listener the button holds at that moment.
        btnUpdateRight.setOnClickListener(this.continueListener);
        btnUpdateLeft.setOnClickListener(this.updateListener);

        // Replays a click recorded while states were queued, so the chosen action runs again once
        // the screen is resumed.
        if (this.appState.currentStep == ThemePalettes.FlowStep.UPDATE_RIGHT_BUTTON_CLICKED) {
            btnUpdateRight.performClick();
        } else if (this.appState.currentStep == ThemePalettes.FlowStep.UPDATE_LEFT_BUTTON_CLICKED) {
            btnUpdateLeft.performClick();
        }

        // With queued states, the both policy shows a notification and the hardware policy runs
        // the queue; any other policy leaves the queue alone here.
        if (!this.appState.savedStates.isEmpty() && this.appConfig.certificatePolicy == CertificatePolicy.both) {
            this.updateFlow.showNotification(this);
        } else if (! this.appState.savedStates.isEmpty() && this.appConfig.certificatePolicy == CertificatePolicy.hardware) {
            this.updateFlow.runQueue();
        }

        TextView linkToInfo = (TextView) findViewById(R.id.update_info_link);
        // The info link is handed to UpdateHandler only when some installed activity can view
        // infoUrl; otherwise an error alert is shown.
        linkToInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(HardwareUpdateActivity.this.infoUrl));
                final List<ResolveInfo> activities = HardwareUpdateActivity.this.getApplication().getPackageManager().queryIntentActivities(i, 0);
                if (activities.size() > 0) {
                    UpdateHandler.doOpenInfoUrl();
                } else {
                    AlertDialogs.showAlert(R.string.err_update_wrong_url, 901, HardwareUpdateActivity.this.noOpListener, false);
                }
            }
        });
    }
}
