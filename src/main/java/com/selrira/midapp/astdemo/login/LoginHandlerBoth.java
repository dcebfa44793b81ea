package com.selrira.midapp.astdemo.login;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.text.FieldClearer;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.login.HardwareLoginActivity;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.activation.ActivationHandlerBoth;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginHandlerBoth extends LoginHandlerBase implements DialogInterface.OnClickListener {
    private AppState state = AppState.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private AppFlowController actions = AppFlowController.INSTANCE;
    private boolean enabled = true;
    private MainActivity activity;
    private long loginStartTime;
    private BrowserHost loginManager;
    private char[] pinChars;
    private String pin;
    private AstStatus lastResult;
    private static LoginHandlerBoth instance;

    private LoginHandlerBoth(MainActivity ctx, BrowserHost loginManager) {
        this.loginManager = loginManager;
        this.activity = ctx;
    }

    public boolean isIdle() {
        return this.enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.state.busy = false;
        // dispatches on the ordinal of the last login result
        switch (this.lastResult.ordinal()) {
            case 6:
            case 9:
            case 12:
            case 33:
                if (this.connection == ProductType.VIRTUALDEVICE) {
                    ((LoginActivity) AppUtils.findActivityByName("LoginActivity")).enableLoginButtons();
                } else {
                    ((HardwareLoginActivity) AppUtils.findActivityByName("HardwareLoginActivity")).findViewById(R.id.btn_login).setEnabled(true);
                    ((HardwareLoginActivity) AppUtils.findActivityByName("HardwareLoginActivity")).findViewById(R.id.btn_hardware_cancel).setEnabled(true);
                }
                break;
            case 39:
                if (this.connection == ProductType.VIRTUALDEVICE) {
                    ((LoginActivity) AppUtils.findActivityByName("LoginActivity")).enableLoginButtons();
                } else {
                    this.actions.restartApp();
                }
                break;
            case 13:
                if (which == -1) {
                    if (this.config.supportFamilyScenario) {
                        this.actions.logoutWithMessage(this.pin);
                        this.pin = "";
                    } else if (AppUtils.getTopActivity().getClass().getSimpleName().equals("ReactivateActivity")) {
                        this.actions.logout();
                    } else {
                        this.state.userName = AppUtils.getTopActivity().getString(R.string.dlg_about_not_logged_in);
                        this.actions.restartApp();
                    }
                }
                break;
            default:
                this.actions.restartApp();
        }

    }

    public static LoginHandlerBoth getInstance(MainActivity ctx, BrowserHost loginManager) {
        if (instance == null) {
            instance = new LoginHandlerBoth(ctx, loginManager);
        } else {
            instance.activity = ctx;
        }

        return instance;
    }

    @Override
    public final void onLoginBegin(ProductType connection, List<String> userNames) {
        Logger.logWithException(1, "onLoginBegin called on class LoginHandlerBoth", null);
        Logger.logWithException(1, "Device Type: " + connection.name(), null);
        this.connection = connection;
        ProgressDialogs.dismissWaitingDialog();
        this.state.userList = userNames;
        if (this.config.supportFamilyScenario && connection == ProductType.VIRTUALDEVICE && userNames != null && userNames.size() > 0) {
            if (this.state.userList != null && this.state.userList.size() > 1) {
                Collections.sort(this.state.userList);
            }

            String menuActivation = AppUtils.getTopActivity().getString(R.string.menu_request_activation);
            if (!this.state.userList.get(this.state.userList.size() - 1).equals(menuActivation)) {
                this.state.userList.add(AppUtils.getTopActivity().getString(R.string.menu_request_activation));
            }
        } else if (connection == ProductType.VIRTUALDEVICE && userNames != null && userNames.size() > 0) {
            this.state.userName = userNames.get(0);
            Logger.logWithException(1, "user id = " + this.state.userName, null);
        }

        this.state.hardwareDevice = connection;
        if (connection == ProductType.VIRTUALDEVICE) {
            if (MainActivity.uiActive && !AppUtils.getTopActivity().getClass().getSimpleName().equals("LoginActivity")) {
                if (this.config.useOfflineMode) {
                    if (this.actions.isReachable()) {
                        this.activity.openLogin();
                    } else {
                        this.activity.openOfflineLogin();
                    }
                } else {
                    this.activity.openLogin();
                }
            } else if (AppUtils.findActivityByName("LoginActivity") != null) {
                AppUtils.findActivityByName("LoginActivity").findViewById(R.id.btn_login).setEnabled(true);
            }
        } else {
            this.enabled = false;
            if (this.state.currentStep == FlowStep.SET_PIN_PUK_FINISHED) {
                this.state.currentStep = FlowStep.LOGIN;
                HandlerRegistry.getInstance().getLoginHandler().doLogin(this.pinChars, this.state.userName);
            } else if (MainActivity.uiActive) {
                ProgressDialogs.dismissConnectingDialog();
                this.activity.openHardwareLogin();
            } else if (AppUtils.findActivityByName("HardwareLoginActivity") != null && this.state.loginState == LoginState.LOGGED_IN) {
                AppUtils.findActivityByName("HardwareLoginActivity").findViewById(R.id.btn_login).setEnabled(true);
                AppUtils.findActivityByName("HardwareLoginActivity").findViewById(R.id.btn_hardware_cancel).setEnabled(true);
            }
        }

    }

    @Override
    public final void doLogin(char[] pin, String user) {
        Logger.logWithException(1, "doLogin", null);
        this.pin = user;
        this.pinChars = Arrays.copyOf(pin, pin.length);
        this.loginStartTime = System.currentTimeMillis();
        this.loginManager.doLogin(this.connection, pin, user);
    }

    @Override
    public final void onLoginEnd(ProductType connection, AstStatus result, String otp, String language, final int remainingAttempts, final int delay) {
        Logger.logWithException(1, FieldClearer.createMessage(1, "onLoginEnd called on class LoginHandlerBoth", null).append(result.name()).append(", ").append(connection.name()).toString(), null);
        final long elapsedTime = System.currentTimeMillis() - this.loginStartTime;
        Logger.logWithException(1, "onLoginEnd called on class LoginHandlerBoth login Time: " + elapsedTime + "ms", null);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginHandlerBoth.this.activity.getApplicationContext(), FieldClearer.join("login took ").append(elapsedTime).append("ms").toString(), Toast.LENGTH_LONG).show();
            }
        });
        this.connection = connection;
        if (result == AstStatus.UPDATE_AVAILABLE) {
            MainActivity.uiActive = false;
        }

        if (result == AstStatus.UPDATE_AVAILABLE && connection == ProductType.MIDENTITY) {
            MainActivity.uiActive = true;
        }

        if (!this.config.useWebView) {
            MainActivity.uiActive = true;
        }

        ProgressDialogs.dismissConnectingDialog();
        this.lastResult = result;
        boolean error = result != AstStatus.OK && result != AstStatus.UPDATE_AVAILABLE && result != AstStatus.ACTIVATE_CERTIFICATE;
        String message = "";

        if (!error) {
            if (this.state.loginState == LoginState.LOGGED_OUT) {
                this.state.loginState = LoginState.LOGGED_IN;
            } else {
                this.state.loginState = LoginState.LOGGED_IN_BOTH;
                this.state.alertShown = false;
            }

            NotificationManager nm = (NotificationManager) this.activity.getSystemService("notification");
            nm.cancel(0);
            if (language != null && !language.equals("")) {
                this.state.userName = language;
            }

            boolean deviceNameSet;
            if (connection == ProductType.VIRTUALDEVICE) {
                HandlerRegistry.getInstance().getSimpleHandler().registerOfflineFunctions();
                deviceNameSet = false;
                if (this.config.useDeviceNameSoftware && this.state.softwareName.equals("")) {
                    if (result != AstStatus.UPDATE_AVAILABLE) {
                        HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.VIRTUALDEVICE);
                        deviceNameSet = true;
                    }
                } else if ((!this.config.useDeviceNameSoftware || !this.state.softwareName.equals("")) && this.config.usePushNotification) {
                    AppFlowController.INSTANCE.registerPushNotification();
                }

                language = AppUtils.getDefaultLoginPage();
                Bundle extras = new Bundle();
                if (!this.config.useWebView) {
                    if (!deviceNameSet && result == AstStatus.OK) {
                        if (language.equals(this.activity.getString(R.string.menu_message_sign))) {
                            this.activity.openMessageSign();
                        } else {
                            this.activity.openQrLogin();
                        }
                    }
                } else {
                    extras.putString("LOGIN_OTP", otp);
                    if (result == AstStatus.OK) {
                        if (deviceNameSet || !language.equals(this.activity.getString(R.string.menu_web_view))) {
                            this.state.offlineMode = false;
                            if (deviceNameSet) {
                                extras.putBoolean("DEVICE_NAME", true);
                            } else {
                                extras.putString("DEFAULT_PAGE", language);
                            }
                        }
                    } else if (result == AstStatus.UPDATE_AVAILABLE) {
                        MainActivity.uiActive = false;
                        this.state.offlineMode = false;
                        extras.putBoolean("UPDATE_AVAILABLE", true);
                    }

                    this.activity.openWebView(extras);
                }
            } else if (result == AstStatus.ACTIVATE_CERTIFICATE) {
                this.state.currentStep = FlowStep.ACTIVATING_HARDWARE;
                this.state.activationCode = "";
                MainActivity.uiActive = true;
                ((ActivationHandlerBoth) HandlerRegistry.getInstance().getActivationHandler()).setPassword(this.pinChars);
            } else {
                deviceNameSet = false;
                if (this.config.useDeviceNameHardware && this.state.activationCode.equals("") && result != AstStatus.UPDATE_AVAILABLE) {
                    HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.MIDENTITY);
                    deviceNameSet = true;
                }

                if (result == AstStatus.OK && !deviceNameSet) {
                    deviceNameSet = false;

                    // close activities from the top down to the first login-target activity
                    for (int i = this.state.activityStack.size() - 1; i >= 0; --i) {
                        String activityName = this.state.activityStack.get(i).getClass().getSimpleName();
                        boolean isLoginActivity = activityName.equals("WebViewActivity") || activityName.equals("MessageSignActivity") || activityName.equals("QrLoginActivity");
                        if (isLoginActivity || deviceNameSet) {
                            deviceNameSet = true;
                        } else {
                            this.state.activityStack.get(i).finish();
                        }
                    }
                }
            }
        } else {
            // stays true when the result has no specific message and only its code is shown
            boolean unknownError = true;
            switch (result.ordinal()) {
                case 6:
                case 12:
                    message = FieldClearer.join(AppUtils.getTopActivity().getString(R.string.app_not_logged_in), "\n").append(AppUtils.getTopActivity().getString(R.string.err_wrong_pin)).toString();
                    if (remainingAttempts > 0) {
                        message = FieldClearer.join(message, "\n").append(AppUtils.getTopActivity().getString(R.string.err_retries)).append(" ").append(remainingAttempts).toString();
                    } else {
                        message = FieldClearer.join(message, "\n").append(AppUtils.getTopActivity().getString(R.string.err_max_retries)).toString();
                    }
                    unknownError = false;
                    break;
                case 11:
                    unknownError = false;
                    break;
                case 13:
                    message = AppUtils.getTopActivity().getString(R.string.err_unmapped_certificate);
                    unknownError = false;
                    break;
                case 33:
                    String msg = AppUtils.getTopActivity().getString(R.string.app_not_logged_in);
                    String retriesDelay = AppUtils.getTopActivity().getString(R.string.err_retries_delay);
                    String[] singular = AppUtils.getTopActivity().getResources().getStringArray(R.array.login_retry_delay_singular);
                    String[] plural = AppUtils.getTopActivity().getResources().getStringArray(R.array.login_retry_delay_plural);
                    Logger.logWithException(1, "Delay : " + delay, null);
                    String delayMessage;
                    if (delay > 3600) {
                        int hours = delay / 3600;
                        int setSeconds = delay - hours * 3600;
                        int setMinutes;
                        if (setSeconds >= 60) {
                            setMinutes = setSeconds / 60;
                        } else {
                            setMinutes = 0;
                        }

                        setSeconds = delay - (setMinutes * 60 + hours * 3600);
                        delayMessage = "";
                        if (hours == 1) {
                            delayMessage = FieldClearer.join(delayMessage, "1 ").append(singular[0]).toString();
                        } else {
                            delayMessage = FieldClearer.join(delayMessage, "", hours, " ").append(plural[0]).toString();
                        }

                        if (setMinutes == 1) {
                            delayMessage = FieldClearer.join(delayMessage, " 1 ").append(singular[1]).toString();
                        } else {
                            delayMessage = FieldClearer.join(delayMessage, " ", setMinutes, " ").append(plural[1]).toString();
                        }

                        if (setSeconds == 1) {
                            delayMessage = FieldClearer.join(delayMessage, " 1 ").append(singular[2]).toString();
                        } else {
                            delayMessage = FieldClearer.join(delayMessage, " ", setSeconds, " ").append(plural[2]).toString();
                        }
                    } else if (delay > 60) {
                        int minutes = delay / 60;
                        delayMessage = "";
                        if (minutes == 1) {
                            delayMessage = FieldClearer.join(delayMessage, "1 ").append(singular[1]).toString();
                        } else {
                            delayMessage = FieldClearer.join(delayMessage, "", minutes, " ").append(plural[1]).toString();
                        }

                        int setSeconds = delay - 60 * minutes;
                        if (setSeconds == 1) {
                            delayMessage = FieldClearer.join(delayMessage, " 1 ").append(singular[2]).toString();
                        } else {
                            delayMessage = FieldClearer.join(delayMessage, " ", setSeconds, " ").append(plural[2]).toString();
                        }
                    } else if (delay == 1) {
                        delayMessage = FieldClearer.join("1 ").append(singular[2]).toString();
                    } else {
                        delayMessage = delay + " " + plural[2];
                    }

                    retriesDelay = retriesDelay.replace("%t", delayMessage);
                    message = FieldClearer.join(msg, "\n").append(AppUtils.getTopActivity().getString(R.string.err_retries)).append(" ").append(remainingAttempts).append("\n").append(retriesDelay).toString();
                    unknownError = false;
                    break;
                case 39:
                    if (this.config.useOfflineMode) {
                        this.state.currentStep = FlowStep.LOGGING_OFF;
                        this.actions.restartApp();
                    } else {
                        message = AppUtils.getTopActivity().getString(R.string.err_ssms_server_couldnt_resolve_host);
                    }
                    unknownError = false;
                    break;
                default:
                    message = AppUtils.getTopActivity().getString(R.string.err_internal_error);
            }

            if (result != AstStatus.UPDATE_NECESSARY && !unknownError) {
                if (!this.config.useOfflineMode) {
                    this.showError(result, message);
                } else if (result != AstStatus.NOT_REACHABLE) {
                    this.showError(result, message);
                }
            } else if (unknownError) {
                AlertDialogs.showInternalError(result.getCode(), this);
            }
        }

        Arrays.fill(this.pinChars, '\u0000');
    }

    private void showError(AstStatus result, String message) {
        if (result == AstStatus.UNKNOWN_VERSION) {
            String errorMessage = this.activity.getResources().getString(R.string.err_unknown_version);
            if (errorMessage.contains("TAG_VERSION")) {
                errorMessage = errorMessage.replace("TAG_NAME", "(" + this.activity.getResources().getString(R.string.app_name) + ")").replace("TAG_VERSION", this.state.deviceName);
            }

            AlertDialogs.showAlert(R.string.app_not_logged_in, errorMessage, this, false);
        } else {
            AlertDialogs.showMessage(message, this, false);
        }

    }

    public void setPin(char[] pin) {
        this.pinChars = Arrays.copyOf(pin, pin.length);
    }
}
