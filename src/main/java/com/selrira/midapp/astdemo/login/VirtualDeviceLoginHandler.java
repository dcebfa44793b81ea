/*
 * Runs the login flow for the virtual-device product: onLoginBegin stores the user list and opens
 * a login screen, doLogin starts the timer and passes the inherited connection to loginApi, and
 * onLoginEnd routes the result. On success, onLoginEnd opens the web view or a native screen. On
 * failure, it shows a dialog whose button comes back to onClick through the stored loginResult.
 * State is shared through the AppState and ConfigHolder singletons and the static
 * MainActivity.uiActive flag. onLoginBegin must run before doLogin so that connection is set, and
 * onLoginEnd must run before onClick so that loginResult is set.
 */
package com.selrira.midapp.astdemo.login;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Collections;
import java.util.List;

public class VirtualDeviceLoginHandler extends LoginHandlerBase implements DialogInterface.OnClickListener{
	/**
	 * Holds the pinPrompt passed to doLogin, not the PIN itself; in the family scenario onClick
	 * hands it to logoutWithMessage.
	 */
	private String pendingPin;
	private MainActivity activity;
	private BrowserHost loginApi;
	private AstStatus loginResult;
	private AppState appState = AppState.INSTANCE;
	private ConfigHolder config = ConfigHolder.INSTANCE;
	private AppFlowController utilController = AppFlowController.INSTANCE;
	/**
	 * Set in doLogin and subtracted in onLoginEnd; if onLoginEnd arrives without a prior doLogin,
	 * the field is still 0 and the logged time equals the current epoch milliseconds.
	 */
	private long loginStartTime;//measure the login execution time
	
	private VirtualDeviceLoginHandler(MainActivity activity, BrowserHost loginApi){
		this.loginApi = loginApi;
		this.activity = activity;
	}
	
	private static VirtualDeviceLoginHandler instance;
	/**
	 * Only the first call creates the handler. loginApi from later calls is ignored; their activity
	 * replaces the stored one.
	 */
	public static VirtualDeviceLoginHandler getInstance(MainActivity activity, BrowserHost loginApi){
		if(instance == null)
			instance = new VirtualDeviceLoginHandler(activity, loginApi);
		else
			instance.activity = activity;
		return instance;
	}


	/**
	 * Handles the button of the dialog shown for the login result.
	 * The login status is matched by its ordinal.
	 */
	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		appState.busy = false;
		// Relies on onLoginEnd having stored loginResult before the dialog button is pressed.
		switch(this.loginResult.ordinal()){
		// For these ordinals the user stays on the login form, so its buttons are re-enabled for
		// another attempt.
		case 6:
		case 9:
		case 33:
		case 39:
		case 12:
			LoginActivity login = (LoginActivity)AppUtils.findActivityByName("LoginActivity");
			login.enableLoginButtons();
			break;
		case 13:
			if(buttonId == DialogInterface.BUTTON_POSITIVE){
				// In the family scenario the stored prompt is cleared after logout so a later
				// dialog cannot reuse it.
				if(config.supportFamilyScenario) {
					utilController.logoutWithMessage(pendingPin);
					pendingPin = "";
				}else if(AppUtils.getTopActivity().getClass().getSimpleName().equals("ReactivateActivity"))
					utilController.logout();
				else{
					// The user name is replaced by the not-logged-in text before the restart so
					// the restarted app shows no user.
					appState.userName = AppUtils.getTopActivity().getString(R.string.dlg_about_not_logged_in);
					utilController.restartApp();
				}
			}
			break;
		// Any ordinal not listed above restarts the app, whichever button was pressed.
		default:
			utilController.restartApp();
			break;
		}
	}

	/**
	 * If uiActive is true, the login activity is opened so that the user can enter the PIN.
	 * userList can contain the users of the virtual device.
	 * @see com.selrira.midapp.astdemo.gui.login.LoginActivity
	 */
	@Override
	public final void onLoginBegin(ProductType vd, List<String> userList) {
		connection = vd;
		Logger.logWithException(1, "onLoginBegin called on class LoginHandlerVD", null);
		
		ProgressDialogs.dismissWaitingDialog();
		appState.userList  = userList;
		
		//ordering the user's list if it is necessary and adding the request reactivation option
		if(config.supportFamilyScenario && userList != null && userList.size() > 0){
			if(appState.userList.size() > 1)
				Collections.sort(appState.userList);
			String request_activation = AppUtils.getTopActivity().getString(R.string.menu_request_activation);
			if(!appState.userList.get(appState.userList.size() -1).equals(request_activation))
				appState.userList.add(AppUtils.getTopActivity().getString(R.string.menu_request_activation));
		}
		else if(userList != null && userList.size() > 0){
			// Without the family scenario the first listed user becomes the current user; an empty
			// or null list leaves userName unchanged.
			appState.userName=userList.get(0);
			Logger.logWithException(1, "user id = " + appState.userName, null);
		}
		
		appState.hardwareDevice = ProductType.VIRTUALDEVICE;
		// The login screen is opened only when the UI is active and LoginActivity is not already
		// on top; otherwise an existing LoginActivity just gets its login button re-enabled. In
		// offline mode, reachability chooses between the online and offline login screens.
		if(MainActivity.uiActive && !AppUtils.getTopActivity().getClass().getSimpleName().equals("LoginActivity")){
            if(config.useOfflineMode) {
                if(utilController.isReachable()){
                    this.activity.openLogin();
                }
                else{
                    this.activity.openOfflineLogin();
                }
            }
            else
            	this.activity.openLogin();

		}
		else{
			if(AppUtils.findActivityByName("LoginActivity") != null){
				View loginButton = AppUtils.findActivityByName("LoginActivity").findViewById(R.id.btn_login);
				loginButton.setEnabled(true);
			}
		}
	}

	//call the login api
	@Override
	public final void doLogin(char[] pin, String pinPrompt) {
		Logger.logWithException(1, "doLogin", null);
		// Only the prompt is kept; the PIN array is forwarded to loginApi and not stored here.
		this.pendingPin = pinPrompt;
		loginStartTime = System.currentTimeMillis();
		loginApi.doLogin(connection, pin, pinPrompt);
	}

	@Override
	public final void onLoginEnd(ProductType connType, final AstStatus result,
			String loginOTP, final String userId, int retries, int delay) {
		boolean internalError = true;
		connection = connType;
		// Elapsed time in milliseconds; for example, a start at 1000 and an end at 3500 give 2500,
		// which is logged and shown in a toast.
		long loginTime = System.currentTimeMillis() - this.loginStartTime;
		Logger.logWithException(1, "onLoginEnd called on class LoginHandlerVD", null);
		Logger.logWithException(1, result.name(), null);
		Logger.logWithException(1, "onLoginEnd called on class LoginHandlerVD login time: " + loginTime + "ms" , null);
		// The toast is posted through runOnUiThread, so this callback does not itself have to run
		// on the UI thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run(){
				Toast.makeText(activity.getApplicationContext(), "login took " + loginTime + "ms",
						Toast.LENGTH_LONG).show();
			}
		});

		// The second check wins: without the web view, uiActive ends up true even for
		// UPDATE_AVAILABLE.
		if(result == AstStatus.UPDATE_AVAILABLE)
			MainActivity.uiActive = false;
		if(!config.useWebView)
			MainActivity.uiActive = true;
		
		String errorMessage = "";
		
		ProgressDialogs.dismissConnectingDialog();
		loginResult = result;

		// Only OK and UPDATE_AVAILABLE count as success; every other status goes to the error
		// branch.
		boolean loginOK = switch (result.name()) {
			case "OK", "UPDATE_AVAILABLE" -> true;
			default -> false;
		};

		if(loginOK){
			HandlerRegistry.getInstance().getSimpleHandler().registerOfflineFunctions();
			
			appState.loginState = LoginState.LOGGED_IN;
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			 notificationManager.cancel(0);
			boolean updateKey = false;
			// Overwritten with userId even when userId is null or empty.
			appState.userName=userId;//set the userName that is the same as the user that just logged in the virtual device
			// When a device name is required and none is stored, the property is requested (except
			// on UPDATE_AVAILABLE) and updateKey marks that the name screen must follow. Reaching
			// the else branch already means the first condition failed, so only
			// usePushNotification decides the registration.
			if(config.useDeviceNameSoftware && appState.softwareName.equals("")){
				if(result != AstStatus.UPDATE_AVAILABLE){
					HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.VIRTUALDEVICE);
					updateKey = true;
				}
			}else if( (!config.useDeviceNameSoftware || !appState.softwareName.equals("")) && config.usePushNotification)
				AppFlowController.INSTANCE.registerPushNotification();

			String defaultScreen = AppUtils.getDefaultLoginPage();
			Bundle arg = new Bundle();
			// The web view always gets LOGIN_OTP. On OK it also gets DEVICE_NAME when a name was
			// requested, or DEFAULT_PAGE when the default screen is not the web view.
			// UPDATE_AVAILABLE adds its own flag.
			if(config.useWebView){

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
			
		} else {
			//the login status is matched by its ordinal
			switch (result.ordinal()) {
			case 6:
			case 12:
				errorMessage = AppUtils.getTopActivity().getString(R.string.app_not_logged_in);
				errorMessage += "\n" +AppUtils.getTopActivity().getString(R.string.err_wrong_pin);
				internalError = false;
				// A retries value of zero or less shows the max-retries text instead of a count.
				if(retries > 0)
					errorMessage += "\n" + AppUtils.getTopActivity().getString(R.string.err_retries) + " " + retries;
				else
					errorMessage += "\n" + AppUtils.getTopActivity().getString(R.string.err_max_retries);
				break;
			// Leaves errorMessage empty but clears internalError, so the regular message dialog is
			// used rather than the internal-error one.
			case 11:
				internalError = false;
				break;
			case 13:
				errorMessage = AppUtils.getTopActivity().getString(R.string.err_unmapped_certificate);
				internalError = false;
				break;
			case 39:
				internalError = false;
				// In offline mode this status restarts the app in the LOGGING_OFF step instead of
				// composing a message.
				if(config.useOfflineMode){
					appState.currentStep = FlowStep.LOGGING_OFF;
					utilController.restartApp();
				}
				else
					errorMessage = AppUtils.getTopActivity().getString(R.string.err_ssms_server_couldnt_resolve_host);
				break;
			case 33:
				internalError = false;
				String appNotLoggedIn = AppUtils.getTopActivity().getString(R.string.app_not_logged_in);
				String retriesDelay = AppUtils.getTopActivity().getString(R.string.err_retries_delay);
				
				// The arrays are indexed 0 for hours, 1 for minutes and 2 for seconds, with
				// singular forms in arr and plural forms in arrs.
				String[] arr = AppUtils.getTopActivity().getResources().getStringArray(R.array.login_retry_delay_singular);
				String[] arrs = AppUtils.getTopActivity().getResources().getStringArray(R.array.login_retry_delay_plural);
				String delayString = "";

				Logger.logWithException(1, "Delay : " + delay, null);
				
				// delay is given in seconds
				if(delay > 3600){
					int hours = delay / 3600;
					// The minutes are computed only when the remainder after whole hours reaches
					// 60; otherwise they are 0.
					int minutes = delay%3600 >= 60 ? ((delay - (hours*3600))/60) : 0;
					int seconds = delay - ((hours*3600) + (minutes*60));
					
					if(hours == 1){
						delayString += "1 " + arr[0];
						if(minutes == 1){
							delayString += " 1 " + arr[1];
						}else{
							delayString += " " + minutes + " " + arrs[1];
						}
						if(seconds == 1){
							delayString += " 1 " + arr[2];
						}else{
							delayString += " " + seconds + " " + arrs[2];
						}
					}else{
						delayString += hours + " " + arrs[0];
						if(minutes == 1){
							delayString += " 1 " + arr[1];
						}else{
							delayString += " " + minutes + " " + arrs[1];
						}
						if(seconds == 1){
							delayString += " 1 " + arr[2];
						}else{
							delayString += " " + seconds + " " + arrs[2];
						}
					}
				}else if(delay > 60){
					int minutes = delay / 60;
					if(minutes == 1){
						delayString += "1 " + arr[1];
						int seconds = delay - (minutes*60);
						if(seconds == 1){
							delayString += " 1 " + arr[2];
						}else{
							delayString += " " + seconds + " " + arrs[2];
						}
					}else{
						delayString += minutes + " " + arrs[1];
						int seconds = delay - (minutes*60);
						if(seconds == 1){
							delayString += " 1 " + arr[2];
						}else{
							delayString += " " + seconds + " " + arrs[2];
						}
					}
				}else{ 
					if(delay == 1)
						delayString = "1 " + arr[2];
					else
						delayString = delay + " " + arrs[2];
				}
				
				// The formatted delay replaces the %t placeholder in the retries-delay text.
				retriesDelay = retriesDelay.replace("%t", delayString);
				
				errorMessage = appNotLoggedIn + "\n";
				errorMessage += AppUtils.getTopActivity().getString(R.string.err_retries) + " " + retries + "\n";
				errorMessage += retriesDelay;
				break;
			default:
				errorMessage = AppUtils.getTopActivity().getString(R.string.err_internal_error);
				break;
			}
			// A dialog appears for non-internal statuses other than UPDATE_NECESSARY, except
			// NOT_REACHABLE in offline mode, which stays silent. Internal errors show the status
			// code instead.
			if(result != AstStatus.UPDATE_NECESSARY && !internalError){
				if(!config.useOfflineMode){
					showLoginError(result, errorMessage);
				}
				else{
					if(result != AstStatus.NOT_REACHABLE){
						showLoginError(result, errorMessage);
					}
				}
			}
			else if(internalError)
				AlertDialogs.showInternalError(result.getCode(), this);
		}
	}

	/**
	 * Every dialog here uses this handler as its listener, so the button press ends in onClick.
	 * For UNKNOWN_VERSION, TAG_NAME is replaced by the app name in parentheses only when the text
	 * contains TAG_VERSION, and TAG_VERSION is replaced by appState.deviceName.
	 */
	private void showLoginError(AstStatus result, String errorMessage){
		if(result == AstStatus.UNKNOWN_VERSION){
			String msg = activity.getResources().getString(R.string.err_unknown_version);
			if(msg.contains("TAG_VERSION"))
				msg = msg.replace("TAG_NAME", "(" + activity.getResources().getString(R.string.app_name) + ")");
			msg = msg.replace("TAG_VERSION", appState.deviceName);
			AlertDialogs.showAlert(R.string.app_not_logged_in, msg, this, false);

		}else{
			AlertDialogs.showMessage(errorMessage, this, false);
		}
	}
}
