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

/**
 * Helper class for VD (credentials) activation of a product.
 */
public class ActivationHandler2 extends ActivationHandler
        implements DialogInterface.OnClickListener {

    /**
     * Instance of the performed activator.
     */
    private BrowserHost activator;

    /**
     * Configuration parameters
     */
    private ConfigHolder settings = ConfigHolder.INSTANCE;

    /**
     * Shared app state. onClick clears its busy flag, and onActivationEnd and onActivationBegin
     * read and write fields on it.
     */
    private AppState state = AppState.INSTANCE;

    /**
     * The result of the activation process. Is set in callback
     * {@link #onActivationEnd(ProductType, AstStatus)}
     */
    private AstStatus activationResult;

    /**
     * The entered password.
     */
    private char[] password;

    /**
     * The entered user name
     */
    private String userName;

    /**
     * The main activity.
     */
    private MainActivity mainActivity;

    /**
     * Private constructor.
     *
     * @param mainActivity the main activity
     * @param activator the activator
     */
    private ActivationHandler2(MainActivity mainActivity,
            BrowserHost activator) {
        super();
        this.activator = activator;
        this.mainActivity = mainActivity;
    }


    /**
     * Singleton instance.
     */
    private static ActivationHandler2 instance;

    /**
     * Returns the singleton instance. It is lazy initialized.
     *
     * @param mainActivity the main activity
     * @param activator the activator
     * @return the singleton instance.
     */
    public static ActivationHandler2 getInstance(MainActivity mainActivity,
            BrowserHost activator) {
        // The activator is used only on the first call. Later calls return the existing instance
        // with the activity passed in.
        if (instance == null) {
            instance = new ActivationHandler2(mainActivity, activator);
        } else {
            instance.mainActivity = mainActivity;
        }
        return instance;
    }

    @Override
    public final void onActivationEnd(ProductType connectionName, AstStatus status) {
        // The result is kept in activationResult because onClick, which this class registers as
        // the dialog listener, branches on it later.
        this.connection = connectionName;
        Logger.logWithException(1, "onActivationEnd called on class ActivationHandlerVD", null);
        Logger.logWithException(1, status.name(), null);

        ProgressDialogs.dismissConnectingDialog();
        activationResult = status;
        int msg = 0;
        boolean success = false;

        // Only OK, APP_REGISTERED and UPDATE_AVAILABLE count as success. Every other status takes
        // the failure branch below.
        switch (activationResult) {
            case OK:
            case APP_REGISTERED:
            case UPDATE_AVAILABLE:
                success = true;
                break;
            default:
                success = false;
                break;
        }

        if (success) {
            state.softwareName = "";
            switch (status) {
                case OK:
                case UPDATE_AVAILABLE:
                    msg = R.string.app_activated;
                    break;

                case APP_REGISTERED:
                    msg = R.string.app_registered;
                    break;

                // This is never reached, because only the three success statuses get here.
                default:
                    break;
            }
            AlertDialogs.showMessageResource(msg, this, false);
        } else {
            // true when no specific message exists and the internal error dialog is shown
            boolean error = false;
            switch (status) {
                // Setting uiActive makes the next onActivationBegin open the software activation
                // screen rather than clear its inputs.
                case UPDATE_NECESSARY:
                    MainActivity.uiActive = true;
                    msg = 0;
                    break;

                case INVALID_ACTIVATION_CODE:
                case WRONG_CREDENTIALS:
                case INVALID_USER_ID:
                    msg = R.string.err_wrong_credentials;
                    break;

                case UNKNOWN_CERTIFICATE:
                    msg = R.string.err_unmapped_certificate;
                    break;
                case TENANT_ID_ALREADY_SET:
                	msg = R.string.err_activation_failed_tenant_id_already_set;
                	break;
                case NOT_REACHABLE:
                	msg = R.string.err_ssms_server_not_established;
                	break;
                case USER_ID_ALREADY_EXISTS:
                	msg = R.string.err_user_id_alreadyexists;
                	break;
                case ACTIVATION_CODE_EXPIRED:
                    msg = R.string.err_activation_number_expired;
                    break;
                case UNKNOWN_VERSION:
                    msg = R.string.err_unknown_version;
                    break;
                // Any unlisted status sets error, so the check below shows the
                // internal error dialog with the status code instead of a text alert.
                default:
                    msg = R.string.err_internal_error;
                    error = true;
                    break;
            }

            if (status != AstStatus.UPDATE_NECESSARY && error == false) {
                String message = mainActivity.getResources().getString(msg);
                // Placeholders are replaced only when the text contains TAG_VERSION, and then
                // TAG_NAME is replaced too. For example, with app name "Demo" and device name
                // "Pixel", "Run TAG_NAME on TAG_VERSION" becomes "Run (Demo) on Pixel".
                if (message.contains("TAG_VERSION")) {
                    String NAME = mainActivity.getResources().getString(R.string.app_name);
                    message = message.replace("TAG_NAME", "(" + NAME + ")").replace("TAG_VERSION", state.deviceName);
                }
                AlertDialogs.showAlert(R.string.app_not_activated, message,
                        this, false);

            } else if (error) {
                AlertDialogs.showInternalError(status.getCode(), this);
            }
        }
    }



    /**
     * The listener and handler for "OK" or "CLOSE" button being pressed.
     *
     * @param dialog
     *            dialog that was to be clicked
     * @param which
     *            which button was clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The busy flag is cleared on every button press, whatever the result was.
        state.busy = false;

        // onActivationEnd must have run first. A switch on a null activationResult throws
        // NullPointerException.
        switch (activationResult) {
            case OK:
            case UPDATE_AVAILABLE:
                if (activationResult == AstStatus.UPDATE_AVAILABLE) {
                    // Only UPDATE_AVAILABLE drops the first saved state. OK leaves savedStates
                    // untouched.
                    state.savedStates.remove(0);
                }
                if (settings.useAutoLogin) {
                    // Cancelling this progress dialog restarts the app. login is called before the
                    // password array is zeroed at the end of this method.
                    ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, cancelListener, true, 0);
                    HandlerRegistry.getInstance().getLoginHandler().doLogin(password, userName);
                } else {
                    // The login screen is opened only if it is not already on the stack. The top
                    // activity is finished in both cases.
                    if (AppUtils.findActivityByName("LoginActivity") == null) {
                        mainActivity.openLogin();
                    }
                    AppUtils.getTopActivity().finish();
                }
                break;

            case APP_REGISTERED:
                if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                    ((SoftwareActivationActivity)AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(1);
                }
                break;

            case WRONG_CREDENTIALS:
            case UNKNOWN_VERSION:
            case ACTIVATION_CODE_EXPIRED:
                // The activation inputs are cleared only while the activation screen exists.
                if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                    ((SoftwareActivationActivity)AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(2);
                }
                break;

            case UNKNOWN_CERTIFICATE:
                AppFlowController.INSTANCE.restartApp();
                break;

           	case TENANT_ID_ALREADY_SET:
        		if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
        			((SoftwareActivationActivity)AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(2);
        		}
        		break;

            case NOT_REACHABLE:
            	if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
            		((SoftwareActivationActivity)AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(1);
            	}
            	break;

            case USER_ID_ALREADY_EXISTS:
            	AppUtils.getTopActivity().finish();
            	break;

            case UPDATE_NECESSARY:
            default:
                AppFlowController.INSTANCE.restartApp();
                break;
        }

        // This wipes the password copy made in beginActivation after any button press. If
        // beginActivation never ran, password is null and Arrays.fill throws.
        Arrays.fill(password, '\0');
        userName = "";
    }


    /**
     * Called when the activation starts. Opens the software activation or
     * clears its inputs.
     *
     * @param connectionName the activation method
     */
    @Override
    public final void onActivationBegin(ProductType connectionName) {
        this.connection = connectionName;
        Logger.logWithException(1, "onActivationBegin called on class ActivationHandlerVD", null);
        state.currentStep = ThemePalettes.FlowStep.ACTIVATE;
        // uiActive decides between opening the activation screen under the shared lock and
        // resetting an already open one. It is set by SERVER_REGISTERED and cleared by
        // AlertHandler.
        if (MainActivity.uiActive) {
            synchronized (ActivationHandlerBoth.lock) {
                mainActivity.openSoftwareActivation();
            }
        } else {
            if (AppUtils.findActivityByName("SoftwareActivationActivity") != null) {
                ((SoftwareActivationActivity)AppUtils.findActivityByName("SoftwareActivationActivity")).clearInputs(2);
            }
        }

    }

    /**
     * The callback method is the integration point to the SDK.
     *
     * @param password the password to be used in the call
     */
    @Override
    public final void activate(String password, String activationCode, String userId) {
        // The credentials are stored before the SDK call, so onClick has them when the result
        // dialog is confirmed.
        beginActivation(password, activationCode);
        activator.doActivation(
                this.connection,
                password.toCharArray(),
                activationCode,
                userId.toCharArray());
    }

    /**
     * The callback method is the integration point to the SDK.
     *
     * @param password the password to be used in the call
     */
    @Override
    public final void activateWithCode(String password, String activationCode, String userId,
            String extraParameter) {
        // Same order as in activate. The extra parameter is passed through as a char array and is
        // not stored.
        beginActivation(password, activationCode);
        activator.doActivation(this.connection,
                password.toCharArray(),
                activationCode,
                userId.toCharArray(),
                extraParameter.toCharArray());
    }


    /**
     * The cancel listener running the restart of the application. It is called when the progress
     * connecting dialog is cancelled.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any cancel of the connecting dialog abandons the auto-login and restarts the app.
            AppFlowController.INSTANCE.restartApp();
        }
    };

    /**
     * The logic used by both activation methods.
     *
     * @param password the entered password
     * @param activationCode the value stored as user name
     */
    private void beginActivation(String password, String activationCode) {
        Logger.logWithException(1, "doActivation", null);
        // The connection is forced to VIRTUALDEVICE here, overriding whatever an earlier callback
        // set. The activate calls that follow use this value.
        connection = ProductType.VIRTUALDEVICE;
        // A separate char array lets onClick zero it without touching the caller's String, which
        // as a Java String cannot be wiped.
        this.password = Arrays.copyOf(password.toCharArray(), password.toCharArray().length);
        this.userName = activationCode;
    }
}
