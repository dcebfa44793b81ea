package com.selrira.midapp.astdemo.activation;

import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Arrays;

/**
 * The callback implementation used for hardware activation.
 */
public class ActivationHandlerHW extends ActivationHandler implements DialogInterface.OnClickListener {
    private static ActivationHandlerHW instance = null;
    private AstStatus lastResult;
    private BrowserHost callbacks;
    private MainActivity activity;
    private char[] password;
    private String userName;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private AppState state = AppState.INSTANCE;

    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for ActivationHandlerHW. Only invoked once by getInstance,
     * subsequent calls to getInstance will return the same instance.
     */
    private ActivationHandlerHW(MainActivity activity, BrowserHost callbacks) {
        super();
        this.callbacks = callbacks;
        this.activity = activity;
    }

    /**
     * Returns an initialized instance of the ActivationHandlerHW
     */
    public static ActivationHandlerHW getInstance(MainActivity activity, BrowserHost callbacks) {
        if (ActivationHandlerHW.instance == null) {
            ActivationHandlerHW.instance = new ActivationHandlerHW(activity, callbacks);
        } else {
            ActivationHandlerHW.instance.activity = activity;
        }
        return ActivationHandlerHW.instance;
    }

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppFlowController.INSTANCE.disconnectHardware();
        }
    };

    private void clearCredentials() {
        Arrays.fill(this.password, '\u0000');
        this.userName = "";
    }

    /* **************************************************************************
     * INHERITED METHODS FROM SUPERCLASS
     ****************************************************************************/
    /*
     * (non-Javadoc)
     *
     * @see com.selrira.midapp.astdemo.callback.BaseCallback#onActivationEnd(app.bridge.model.ProductType,
     * app.bridge.model.AstStatus)
     */
    @Override
    public final void onActivationEnd(ProductType productType, AstStatus statusCode) {
        boolean loginStatus = false;
        int errorMessage = 0;
        Logger.logWithException(1, "onActivationEnd called on class ActivationHandlerHW", null);
        Logger.logWithException(1, statusCode.name(), null);
        ProgressDialogs.dismissConnectingDialog();
        this.lastResult = statusCode;

        if (statusCode.name().equals(AstStatus.OK.name()) || statusCode.name().equals(AstStatus.APP_REGISTERED.name()) || statusCode.name().equals(AstStatus.UPDATE_AVAILABLE.name())) {
            this.state.hardwareDeviceName = "";
            switch (statusCode) {
                case OK:
                case UPDATE_AVAILABLE:
                    errorMessage = R.string.app_activated;
                    break;
                case APP_REGISTERED:
                    errorMessage = R.string.app_registered;
                    break;
                default:
                    break;
            }
            AlertDialogs.showMessageResource(errorMessage, this, false);
        } else {
            switch (statusCode) {
                case INVALID_ACTIVATION_CODE:
                case INVALID_USER_ID:
                case WRONG_CREDENTIALS:
                    errorMessage = R.string.err_wrong_credentials;
                    break;
                case UNKNOWN_CERTIFICATE:
                    errorMessage = R.string.err_unmapped_certificate;
                    break;
                case ACTIVATION_CODE_EXPIRED:
                    errorMessage = R.string.err_activation_number_expired;
                    break;
                case USER_ID_ALREADY_EXISTS:
                    errorMessage = R.string.err_user_id_alreadyexists;
                    break;
                case UPDATE_NECESSARY:
                    MainActivity.uiActive = true;
                    loginStatus = false;
                    break;
                case NOT_REACHABLE:
                    errorMessage = R.string.err_ssms_server_not_established;
                    break;
                case TENANT_ID_ALREADY_SET:
                    errorMessage = R.string.err_activation_failed_tenant_id_already_set;
                    break;
                default:
                    loginStatus = true;
                    errorMessage = R.string.err_internal_error;
                    break;
            }
            if (statusCode == AstStatus.UPDATE_NECESSARY || loginStatus) {
                if (loginStatus) {
                    AlertDialogs.showInternalError(statusCode.getCode(), this);
                }
            } else {
                AlertDialogs.showAlert(R.string.app_not_activated, this.activity.getResources().getString(errorMessage), this, false);
            }
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.state.busy = false;

        switch (this.lastResult) {
            case OK:
            case UPDATE_AVAILABLE:
                if (this.lastResult == AstStatus.UPDATE_AVAILABLE) {
                    this.state.savedStates.remove(0);
                }
                if (this.config.useAutoLogin) {
                    // show progress dialog and log in with the stored credentials
                    ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, dialogClickListener, true, 0);
                    HandlerRegistry.getInstance().getLoginHandler().doLogin(this.password, this.userName);
                } else {
                    // start HardwareLoginActivity
                    if (AppUtils.findActivityByName("HardwareLoginActivity") == null) {
                        this.activity.openHardwareLogin();
                    }
                    AppUtils.getTopActivity().finish();
                }
                this.clearCredentials();
                break;
            case APP_REGISTERED:
                // start HardwareLoginActivity
                if (AppUtils.findActivityByName("HardwareLoginActivity") == null) {
                    this.activity.openHardwareLogin();
                }
                AppUtils.getTopActivity().finish();
                break;
            case INVALID_ACTIVATION_CODE:
            case INVALID_USER_ID:
            case WRONG_CREDENTIALS:
            case ACTIVATION_CODE_EXPIRED:
            case USER_ID_ALREADY_EXISTS:
            case UPDATE_NECESSARY:
                break;
            case UNKNOWN_CERTIFICATE:
            case NOT_REACHABLE:
                this.clearCredentials();
                AppFlowController.INSTANCE.restartApp();
                break;
            case TENANT_ID_ALREADY_SET:
                if (AppUtils.findActivityByName("HardwareActivationActivity") != null) {
                    AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(true);
                    AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(true);
                }
                break;
            default:
                this.clearCredentials();
                AppFlowController.INSTANCE.restartApp();
                break;
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.selrira.midapp.astdemo.callback.BaseCallback#onActivationBegin(app.bridge.model.ProductType)
     */
    @Override
    public final void onActivationBegin(ProductType productType) {
        Logger.logWithException(1, "onActivationBegin called on class ActivationHandlerHW", null);
        this.state.currentStep = ThemePalettes.FlowStep.ACTIVATE_HARDWARE;
        this.connection = productType;
        if (AppUtils.findActivityByName("HardwareActivationActivity") == null) {
            this.activity.openHardwareActivation();
        } else {
            AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(true);
            AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(true);
        }
    }

    /**
     * Store the password for further operation (e.g. automatic login)
     *
     * @param password The password to be stored
     */
    public void setPassword(char[] password) {
        this.password = Arrays.copyOf(password, password.length);
    }

    @Override
    public final void activate(final String password, final String userName, final String activationNumber) {
        char[] empty = prepareActivation(password, userName);
        this.callbacks.doActivation(this.connection, empty, userName, activationNumber.toCharArray());
        Arrays.fill(empty, '\u0000');
    }

    @Override
    public final void activateWithCode(final String password, final String userName, final String activationNumber, final String activationCode) {
        char[] empty = prepareActivation(password, userName);
        this.callbacks.doActivation(this.connection, empty, userName, activationNumber.toCharArray(), activationCode.toCharArray());
        Arrays.fill(empty, '\u0000');
    }

    private char[] prepareActivation(final String password, final String userName) {
        Logger.logWithException(1, "doActivation", null);
        this.userName = userName;
        if (password != null) {
            this.password = Arrays.copyOf(password.toCharArray(), password.toCharArray().length);
        }
        return Arrays.copyOf(this.password, this.password.length);
    }
}
