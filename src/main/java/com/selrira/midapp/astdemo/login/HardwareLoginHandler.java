package com.selrira.midapp.astdemo.login;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.activation.ActivationHandlerHW;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.login.HardwareLoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Arrays;
import java.util.List;

public class HardwareLoginHandler extends LoginHandlerBase implements DialogInterface.OnClickListener{
	private char[] pin; 
	private AstStatus loginResult;
	private BrowserHost loginApi;
	private MainActivity activity;
	private boolean idle = true;
	private AppState appState = AppState.INSTANCE;
	private ConfigHolder config = ConfigHolder.INSTANCE;
	private AppFlowController utilController = AppFlowController.INSTANCE;

	private HardwareLoginHandler(MainActivity activity, BrowserHost loginApi){
		this.loginApi = loginApi;
		this.activity = activity;
	}
	
	private static HardwareLoginHandler instance;
	public static HardwareLoginHandler getInstance(MainActivity activity, BrowserHost loginApi){
		if(instance == null)
			instance = new HardwareLoginHandler(activity, loginApi);
		else
			instance.activity = activity;
		return instance;
	}
	
	public boolean isIdle(){
		return idle;
	}

	/**
	 * Handles the button of the dialog shown for the login result.
	 * The login status is matched by its ordinal.
	 */
	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		appState.busy = false;
		switch(this.loginResult.ordinal()){
		//on login failed, the hardware login form is resumed with enabled buttons
		case 6:
		case 9:
		case 33:
		case 12:
			Activity hwLoginAct = (HardwareLoginActivity) AppUtils.findActivityByName("HardwareLoginActivity");
			View v = hwLoginAct.findViewById(R.id.btn_login);
			v.setEnabled(true);
			v =  hwLoginAct.findViewById(R.id.btn_hardware_cancel);
			v.setEnabled(true);
			break;
		case 13:
			if(buttonId == DialogInterface.BUTTON_POSITIVE){
				if(AppUtils.getTopActivity().getClass().getSimpleName().equals("HardwareReactivateActivity"))
					utilController.logout();
				else{
					appState.userName = AppUtils.getTopActivity().getString(R.string.dlg_about_not_logged_in);
					utilController.restartApp();
				}

			}
			break;
		case 39:
			utilController.restartApp();
			break;
		default:
			utilController.restartApp();
			break;
		}
	}

	@Override
	public final void onLoginBegin(ProductType hw, List<String> userList) {
		idle = false;
		connection = hw;
		Logger.logWithException(1, "onLoginBegin called on class LoginHandlerHW", null);
		ProgressDialogs.dismissWaitingDialog();

		
		appState.userList  = userList;
		appState.hardwareDevice = ProductType.MIDENTITY;
		if(userList != null && userList.size()>0){
			appState.userName=userList.get(0);
			Logger.logWithException(1, "user id = " + appState.userName, null);
		}
		
		if(appState.currentStep == FlowStep.SET_PIN_PUK_FINISHED){
			appState.currentStep = FlowStep.LOGIN;
			HandlerRegistry.getInstance().getLoginHandler().doLogin(pin, null);
		}
		else{
		  	if(MainActivity.uiActive){
                if(config.useOfflineMode){
                	if(utilController.isReachable()){
                		ProgressDialogs.dismissConnectingDialog();
                		activity.openHardwareLogin();
                	}
                	else
                		appState.currentStep = FlowStep.WAIT_FOR_HARDWARE_LOGIN;
                }
                else
                	activity.openHardwareLogin();
	  		}
	  		else{
	  			if(AppUtils.findActivityByName("HardwareLoginActivity") != null) {
	  				View loginButton = AppUtils.findActivityByName("HardwareLoginActivity").findViewById(R.id.btn_login);
	  				loginButton.setEnabled(true);
	  			}
	  		}
		}
	}

	@Override
	public final void doLogin(char[] pin, String pinPrompt) {
		Logger.logWithException(1, "doLogin", null);
		this.pin = Arrays.copyOf(pin, pin.length);	
		loginApi.doLogin(connection, pin, pinPrompt);
	}

	@Override
	public final void onLoginEnd(ProductType connType, AstStatus result,
			String loginOTP, String userId, int retries, int delay) {
		boolean internalError = true;
		connection = connType;
		Logger.logWithException(1, "onLoginEnd called on class LoginHandlerHW", null);
		Logger.logWithException(1, result.name(), null);
		if(result == AstStatus.UPDATE_AVAILABLE)
			MainActivity.uiActive = false;
		if(!config.useWebView)
			MainActivity.uiActive = true;
		String errorMessage = "";
		ProgressDialogs.dismissConnectingDialog();
		loginResult = result;

		boolean loginOK = switch (result.name()) {
			case "OK", "ACTIVATE_CERTIFICATE", "REGISTER_APP", "UPDATE_AVAILABLE" -> true;
			default -> false;
		};

		if(loginOK){

			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(0);

			appState.loginState = LoginState.LOGGED_IN;
			appState.alertShown = false;
			boolean updateKey = false;
			if(userId != null && userId.length() > 0)//get back the userId
				appState.userName=userId;
			if(result == AstStatus.ACTIVATE_CERTIFICATE || result == AstStatus.REGISTER_APP) {
				appState.currentStep = FlowStep.ACTIVATING_HARDWARE;
				appState.hardwareDeviceName = "";
				MainActivity.uiActive = true;
				// give ast the password
				((ActivationHandlerHW) HandlerRegistry.getInstance().getActivationHandler()).setPassword(pin);
			}else{
				if(config.useDeviceNameHardware && appState.hardwareDeviceName.equals("")){
					if(result != AstStatus.UPDATE_AVAILABLE){
						HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.MIDENTITY);
						updateKey = true;
					}
				}else if( (!config.useDeviceNameHardware || !appState.hardwareDeviceName.equals("")) && config.usePushNotification )
						AppFlowController.INSTANCE.registerPushNotification();

				String defaultScreen = AppUtils.getDefaultLoginPage();
				Bundle arg = new Bundle();

				if(config.useWebView) {
					arg.putString("LOGIN_OTP", loginOTP);
					if(result == AstStatus.OK) {
						if(updateKey || !defaultScreen.equals(activity.getString(R.string.menu_web_view))) {
							appState.offlineMode = false;
							if(updateKey){
								arg.putBoolean("DEVICE_NAME", true);
							} else {
								arg.putString("DEFAULT_PAGE", defaultScreen);
							}
						}
					}else if(result == AstStatus.UPDATE_AVAILABLE) {
						appState.offlineMode = false;
						MainActivity.uiActive = false;
						arg.putBoolean("UPDATE_AVAILABLE", true);
					}
					
					activity.openWebView(arg);
				}else if(!updateKey && result == AstStatus.OK) {
					if (defaultScreen.equals(activity.getString(R.string.menu_message_sign)))
						activity.openMessageSign();
					else
						activity.openQrLogin();
				}
					
			}
		} else {
			//Translating the AstStatus result (matched by its ordinal) to human readable message string
			switch (result.ordinal()) {
				case 6:
				case 12:
					errorMessage = AppUtils.getTopActivity().getString(R.string.app_not_logged_in);
					errorMessage += "\n" + AppUtils.getTopActivity().getString(R.string.err_wrong_pin);
					internalError = false;
					if (retries > 0) {
						errorMessage += "\n" + AppUtils.getTopActivity().getString(R.string.err_retries) + " " + retries;
					} else {
						errorMessage += "\n" + AppUtils.getTopActivity().getString(R.string.err_max_retries);
					}
					break;
				case 11:
					internalError = false;
					break;
				case 13:
					errorMessage = AppUtils.getTopActivity().getString(R.string.err_unmapped_certificate);
					internalError = false;
					break;
				case 39:
					errorMessage = AppUtils.getTopActivity().getString(R.string.err_ssms_server_not_established);
					internalError = false;
					break;
				default:
					errorMessage = AppUtils.getTopActivity().getString(R.string.err_internal_error);
					break;
			}
			if (result != AstStatus.UPDATE_NECESSARY && !internalError) {
				if (result == AstStatus.UNKNOWN_VERSION) {
					String msg = activity.getResources().getString(R.string.err_unknown_version);
					if (msg.contains("TAG_VERSION"))
						msg = msg.replace("TAG_NAME", "(" + activity.getResources().getString(R.string.app_name) + ")");
					msg = msg.replace("TAG_VERSION", appState.deviceName);
					AlertDialogs.showAlert(R.string.app_not_logged_in, msg, this, false);
				} else {
					AlertDialogs.showMessage(errorMessage, this, false);
				}
			} else if (internalError)
				AlertDialogs.showInternalError(result.getCode(), this);
		}
		Arrays.fill(pin, '\u0000');
	}

	public void storePin(char[] pin){
		this.pin = Arrays.copyOf(pin, pin.length);
	}

}
