package com.selrira.midapp.astdemo.activation;

import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Arrays;

public class ActivationHandlerBoth extends ActivationHandler implements DialogInterface.OnClickListener {

    public static final Object lock = new Object();

    private static ActivationHandlerBoth instance = null;
    private AstStatus lastResult;
    private BrowserHost callbacks;
    private MainActivity activity;
    private char[] password;
    private String userName;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private AppState state = AppState.INSTANCE;

    private ActivationHandlerBoth(MainActivity activity, BrowserHost callbacks) {
        super();
        this.callbacks = callbacks;
        this.activity = activity;
    }

    public static ActivationHandlerBoth getInstance(MainActivity activity, BrowserHost callbacks) {
        if (ActivationHandlerBoth.instance == null) {
            ActivationHandlerBoth.instance = new ActivationHandlerBoth(activity, callbacks);
        }
        ActivationHandlerBoth.instance.activity = activity;
        ActivationHandlerBoth.instance.callbacks = callbacks;
        return ActivationHandlerBoth.instance;
    }

    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (ActivationHandlerBoth.this.connection == ProductType.VIRTUALDEVICE) {
                AppFlowController.INSTANCE.restartApp();
            } else {
                AppFlowController.INSTANCE.disconnectHardware();
            }
        }

    };

    private void clearCredentials() {
        Arrays.fill(this.password, '\u0000');
        this.userName = "";
    }

    @Override
    public final void onActivationBegin(ProductType productType) {
        this.connection = productType;
        Logger.logWithException(1, "onActivationBegin called on class ActivationHandlerBoth", null);
        Logger.logWithException(1, productType.name(), null);
        if (productType == ProductType.VIRTUALDEVICE) {
            this.state.currentStep = ThemePalettes.FlowStep.ACTIVATE;
        } else {
            this.state.currentStep = ThemePalettes.FlowStep.ACTIVATE_HARDWARE;
        }
        if (MainActivity.uiActive) {
            if (productType == ProductType.VIRTUALDEVICE) {
                synchronized (lock) {
                    this.activity.openSoftwareActivation();
                }
            } else if (AppUtils.findActivityByName("HardwareActivationActivity") == null) {
                this.activity.openHardwareActivation();
            } else {
                AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(true);
                AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(true);
            }
        } else if (this.state.loginState != ThemePalettes.LoginState.LOGGED_IN_BOTH) {
            if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                ((SoftwareActivationActivity) AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(2);
            }
        } else if (productType == ProductType.VIRTUALDEVICE) {
            if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                ((SoftwareActivationActivity) AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(2);
            }
        } else if (AppUtils.findActivityByName("HardwareActivationActivity") != null) {
            AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(true);
            AppUtils.findActivityByName("HardwareActivationActivity").findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(true);
        }
    }

    @Override
    public final void onActivationEnd(ProductType productType, AstStatus statusCode) {
        boolean activationFailure = false;
        int errorMessage = 0;
        this.connection = productType;
        Logger.logWithException(1, "onActivationEnd called on class ActivationHandlerBoth" + productType.name() + ", " + statusCode.name(), null);
        ProgressDialogs.dismissConnectingDialog();
        this.lastResult = statusCode;

        // register app successful if return status OK, APP_REGISTERED or UPDATE_AVAILABLE
        if (statusCode.name().equals(AstStatus.OK.name()) || statusCode.name().equals(AstStatus.APP_REGISTERED.name()) || statusCode.name().equals(AstStatus.UPDATE_AVAILABLE.name())) {
            if (productType == ProductType.VIRTUALDEVICE) {
                this.state.softwareName = "";
            } else {
                this.state.hardwareDeviceName = "";
            }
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
                case UNKNOWN_VERSION:
                    errorMessage = R.string.err_unknown_version;
                    break;
                case UPDATE_NECESSARY:
                    MainActivity.uiActive = true;
                    activationFailure = false;
                    break;
                case NOT_REACHABLE:
                    errorMessage = R.string.err_ssms_server_not_established;
                    break;
                case TENANT_ID_ALREADY_SET:
                    errorMessage = R.string.err_activation_failed_tenant_id_already_set;
                    break;
                default:
                    activationFailure = true;
                    errorMessage = R.string.err_internal_error;
                    break;
            }
            if (statusCode == AstStatus.UPDATE_NECESSARY || activationFailure) {
                if (activationFailure) {
                    AlertDialogs.showInternalError(statusCode.getCode(), this);
                }
            } else {
                String preErrorMessage = this.activity.getResources().getString(errorMessage);
                if (preErrorMessage.contains("TAG_VERSION")) {
                    String appNametext = "(" + this.activity.getResources().getString(R.string.app_name) + ")";
                    preErrorMessage = preErrorMessage.replace("TAG_NAME", appNametext);
                    preErrorMessage = preErrorMessage.replace("TAG_VERSION", this.state.deviceName);
                }
                AlertDialogs.showAlert(R.string.app_not_activated, preErrorMessage, this, false);
            }
        }
    }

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
                    if (this.connection == ProductType.VIRTUALDEVICE) {
                        // start LoginActivity
                        if (AppUtils.findActivityByName("LoginActivity") == null) {
                            this.activity.openLogin();
                        }
                    } else {
                        // start HardwareLoginActivity
                        if (AppUtils.findActivityByName("HardwareLoginActivity") == null) {
                            this.activity.openHardwareLogin();
                        }
                    }
                    AppUtils.getTopActivity().finish();
                }
                this.clearCredentials();
                break;
            case UNKNOWN_CERTIFICATE:
                this.clearCredentials();
                AppFlowController.INSTANCE.restartApp();
                break;
            case USER_ID_ALREADY_EXISTS:
                AppUtils.getTopActivity().finish();
                break;
            case ACTIVATION_CODE_EXPIRED:
            case UNKNOWN_VERSION:
            case WRONG_CREDENTIALS:
                if (AppUtils.findActivityByName("SoftwareActivationActivity") != null && AppUtils.findActivityByName("HardwareConnectActivity") == null) {
                    ((SoftwareActivationActivity) AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(2);
                }
                break;
            case NOT_REACHABLE:
                if (this.connection == ProductType.VIRTUALDEVICE) {
                    if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                        ((SoftwareActivationActivity) AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(1);
                    }
                } else {
                    this.clearCredentials();
                    AppFlowController.INSTANCE.restartApp();
                }
                break;
            case TENANT_ID_ALREADY_SET:
                if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                    ((SoftwareActivationActivity) AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(2);
                }
                break;
            case APP_REGISTERED:
                if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                    ((SoftwareActivationActivity) AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(1);
                }
                break;
            default:
                this.clearCredentials();
                AppFlowController.INSTANCE.restartApp();
                break;
        }
    }

    public void setPassword(char[] password) {
        this.password = Arrays.copyOf(password, password.length);
    }

    @Override
    public final void activate(final String password, final String userName, final String activationNumber) {
        char[] empty = prepareActivation(password, userName);
        this.callbacks.doActivation(this.connection, empty, userName, activationNumber.toCharArray());
        Arrays.fill(empty, '\0');
    }

    @Override
    public final void activateWithCode(final String password, final String userName, final String activationNumber, final String activationCode) {
        char[] empty = prepareActivation(password, userName);
        this.callbacks.doActivation(this.connection, empty, userName, activationNumber.toCharArray(),
                activationCode.toCharArray());
        Arrays.fill(empty, '\0');
    }

    private char[] prepareActivation(final String password, final String userName) {
        Logger.logWithException(1, "doActivation", null);
        if (this.connection == null || this.state.loginState == ThemePalettes.LoginState.LOGGED_OUT) {
            this.connection = ProductType.VIRTUALDEVICE;
        }
        if (password != null) {
            this.password = Arrays.copyOf(password.toCharArray(), password.toCharArray().length);
        }
        this.userName = userName;
        return Arrays.copyOf(this.password, this.password.length);
    }
}
