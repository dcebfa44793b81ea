/*
 * Drives a one-off activation and login with credentials read from its config, taking over SDK
 * callbacks while it runs and recording the outcome in a ProcessState. run() builds the
 * credentials, registers this object as delegate of the LoggingDelegate and as target of the
 * CallbackForwarder, and starts doActivation; onLoginBegin then starts doLogin with the same
 * credentials. Each final callback clears the delegate and, depending on status, the forwarder
 * target, then sets a status on the handler. Purely informational callbacks are logged and
 * dropped, and onUpdateInformationAvailable releases a target left set after UPDATE_AVAILABLE or
 * UPDATE_NECESSARY.
 */
package app.activation;

import app.bridge.BrowserHost;
import app.bridge.macro.AstMacroSdk;
import app.bridge.macro.data.AnonymousActivationConfig;
import app.bridge.macro.data.MacroResult;
import app.bridge.macro.data.ResultStatus;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.ProductType;
import app.bridge.model.UpdaterType;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingDelegate;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.util.List;

public class AnonymousActivation extends DelegatingHandler implements Runnable {
	
	private static final String USER_ID_KEY = "userId";
	private static final String ACTIVATION_CODE_KEY = "activationCode";
	
	private static final String TAG = AppLog.tagOf(AnonymousActivation.class);
    
	/**
	 * config and parallelStep must be non-null, otherwise an IllegalArgumentException is thrown.
	 */
	public AnonymousActivation(final AstMacroSdk.OnResultListener<MacroResult> parallelStep, final AnonymousActivationConfig config, final app.bridge.BrowserHost sdk, final LoggingDelegate sdkInterface, final CallbackForwarder listener) {  
		// The delegating base is built on the interface that sdkInterface wraps, and the null
		// checks below run only after this call and the field assignments.
		super(sdkInterface.getOriginal(), listener);
		this.mSdk = sdk;
		this.mConfig = config;
		this.mSdkInterface = sdkInterface;
		this.mListener = listener;		
		if (mConfig == null) {
			throw new IllegalArgumentException("AnonymousActivationConfig may not be null.");
		}
		if (parallelStep == null) {
			throw new IllegalArgumentException("AstMacroSdk.OnResultListener may not be null.");
		}
		// Every outcome of this activation, success or failure, is reported through this handler,
		// which shares the step listener, config, host and interface given here.
		this.mStatusHandler = new ProcessState(parallelStep, config, sdk, sdkInterface);
	}

	@Override
	public void onInformationAvailable(ClientType control, DeviceProperty item, Object value) {
		// Device information is logged only; nothing is forwarded.
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation suppressed onInformationAvailable callback:").appendRaw(item.toString()).newline();
	}

	@Override
	public void onActivationBegin(ProductType productType) 
	{		
		// Both links are cut before the begin event is passed on, so later callbacks no longer
		// reach this object through the delegate or the forwarder.
		this.mSdkInterface.setDelegate(null);
		if (this.mListener != null) {
			this.mListener.setTarget(null);
		}		
		
		mSdkInterface.onActivationBegin(productType);
	}
	
	@Override
	public void onAlert(ProductType product, int major, int minor)
	{		
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation suppressed onAlert callback: ").appendEnum(product).appendString(", ").appendInt(major).appendString(", ").appendInt(minor).newline();
		this.mSdkInterface.setDelegate(null);
		if (this.mListener != null) {
			this.mListener.setTarget(null);
		}
		
		// Only the exact pair is handled here: major 500 with minor 25 triggers re-registration,
		// while 500 with minor 24 goes to the wrapped interface below.
		final boolean hasErrorCodes = (major == 500 && minor == 25);
		if (hasErrorCodes) 
		{
			// The alias, data and name are read before exit(0) and handed unchanged to init.
			final String userId = mSdk.getInformation().getSettings().getAlias();
			final byte[] certificate = mSdk.getInformation().getSettings().getData();
			final String activationCode = mSdk.getInformation().getSettings().getName();
			
			// log out, store the registration data again and ask for a new registration
			mSdk.exit(0);
			mSdk.init(userId, certificate, activationCode);			
			
			// REGISTER_APP is reported without deferral, unlike a successful login.
			this.mStatusHandler.setDeferred(false);
			this.mStatusHandler.setState(ResultStatus.REGISTER_APP);
		}
		else
		{
			mSdkInterface.onAlert(product, major, minor);
		}
	}

	@Override
	public void onServerConnection(ProductType productType, ConnectionState status) {
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation suppressed onServerConnection callback:").appendRaw(status.toString()).newline();
	}

	@Override
	public void onLoginEnd(ProductType product, AstStatus status, String sessionExpiryDate, 
		String userId, int sessionExpireMinutes, int numberOfRetries)
	{
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation finished login with ").appendEnum(status).newline();

        mSdkInterface.setDelegate(null);

		// Only OK and UPDATE_AVAILABLE count as success. For UPDATE_NECESSARY the listener keeps
		// this object as target, so onUpdateInformationAvailable can detach it and pass the update details
		// on.
		if (status != AstStatus.OK && status != AstStatus.UPDATE_AVAILABLE) {
			if (status != AstStatus.UPDATE_NECESSARY) {
				if (this.mListener != null) {
					this.mListener.setTarget(null);
				}
			}
			
			this.mStatusHandler.setDeferred(false);
			// For example NOT_REACHABLE becomes SSMS_NOT_REACHABLE and UNKNOWN_VERSION becomes
			// REGISTER_APP, each with the login-failed error code.
			this.mStatusHandler.setStateWithCode(mapStatus(status), ComponentId.ANONYMOUS_ACTIVATION.getCode(), ErrorCode2.ANONYMOUS_ACTIVATION_LOGIN_FAILED.getCode());
			return;
		}
		// Success is reported deferred. For UPDATE_AVAILABLE the target stays set until
		// onUpdateInformationAvailable clears it.
		this.mStatusHandler.setDeferred(true);
		// Only OK clears the target here; for UPDATE_AVAILABLE the forwarder keeps pointing at
		// this object.
		if (status == AstStatus.OK) {
			if (this.mListener != null) {
				this.mListener.setTarget(null);
			}
		}
		this.mStatusHandler.setState(ResultStatus.OK);
	}
	

	@Override
	public void onUpdateInformationAvailable(ProductType productType, AstStatus status,	String productDescription,  String expireDate, UpdaterType updaterType, int descriptionEntryId)
	{
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation suppressed onUpdateInformationAvailable callback:").appendRaw(status.toString()).newline();

        if (this.mListener != null) {
			// UPDATE_AVAILABLE is only released, while UPDATE_NECESSARY is released and its
			// details are then passed straight to the forwarder; any other status leaves the
			// target as it is.
			if (status == AstStatus.UPDATE_AVAILABLE) {
				this.mListener.setTarget(null);
			}
			else if (status == AstStatus.UPDATE_NECESSARY) {
				this.mListener.setTarget(null);
				this.mListener.onUpdateInformationAvailable(productType, status, productDescription, expireDate, updaterType, descriptionEntryId);
			}
        }
	}

	@Override
	public void onLoginBegin(ProductType productType, List<String> authInfos)
	{
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation starts login ").newline();
		// mCredentials is set only by run(); a login that begins before run() has built
		// credentials, or after it failed to, ends as INTERNAL_ERROR.
		if (this.mCredentials != null) 
		{		
			if (this.mListener != null) {
				// This object becomes the forwarder's target again before the login starts.
				this.mListener.setTarget(this);
			}
			this.mSdk.doLogin(productType, this.mCredentials.derivePinFromSource(), this.mCredentials.getSource());
		}
		else 
		{
			AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation failed because mUserId is null").newline();        
            mSdkInterface.setDelegate(null);
            if (this.mListener != null) {
				this.mListener.setTarget(null);
			}

			this.mStatusHandler.setStateWithCode(ResultStatus.INTERNAL_ERROR, ComponentId.ANONYMOUS_ACTIVATION.getCode(), ErrorCode2.ANONYMOUS_ACTIVATION_ON_LOGIN_BEGIN_INVALID_PARAMETER.getCode());
		}
	}

	@Override
	public void onCertificateDataAvailable(ProductType productType, byte[] certificate)
	{
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation suppressed onCertificateDataAvailable callback").newline();
	}

	@Override
	public void onActivationEnd(ProductType productType, AstStatus status) 
	{		
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation finished activation with ").appendEnum(status).newline();
		// OK and UPDATE_AVAILABLE leave delegate and target as they are; the outcome is then set
		// in onLoginEnd.
		if (status != AstStatus.OK && status != AstStatus.UPDATE_AVAILABLE) 
		{
			AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation failed in onActivationEnd() with ").appendEnum(status).newline();        

            mSdkInterface.setDelegate(null);
			if (status != AstStatus.UPDATE_NECESSARY) {
				if (this.mListener != null) {
					this.mListener.setTarget(null);
				}
			}

			this.mStatusHandler.setStateWithCode(mapStatus(status), ComponentId.ANONYMOUS_ACTIVATION.getCode(), ErrorCode2.ANONYMOUS_ACTIVATION_FAILED.getCode());
        }
	}
	
	/**
	 * Any status not listed, including OK, becomes INTERNAL_ERROR, so callers pass only failure
	 * statuses.
	 */
	protected ResultStatus mapStatus(final AstStatus status)
	{
		ResultStatus returnValue;
		switch (status) {
		case UPDATE_NECESSARY:
			returnValue = ResultStatus.UPDATE_NECESSARY;
			break;		
		case NOT_REACHABLE:
			returnValue = ResultStatus.SSMS_NOT_REACHABLE;
			break;
		case REGISTER_APP:
		case UNKNOWN_VERSION:
			returnValue = ResultStatus.REGISTER_APP;
			break;			
		default:
			returnValue = ResultStatus.INTERNAL_ERROR;
		}
		return returnValue;
	}
  
	
	/**
	 * The PIN is derived from the user id, which is also the activation's user name; the
	 * activation code is the activation PIN. Without both, CONFIG_NULL is recorded as the failure
	 * and null returned; run() then stops without recording a second failure.
	 */
	PinDerivation getActivationCredentials() {
		// Both values must be present; a config lacking either key fails the same way as one
		// lacking both.
		final String userId = mConfig.get(USER_ID_KEY);
		final String activationCode = mConfig.get(ACTIVATION_CODE_KEY);
		if (userId != null && activationCode != null) {
			return new PinDerivation(activationCode.toCharArray(), userId);
		}
		AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("getActivationCredentials failed, config is null").newline();
		this.mStatusHandler.setFailure(ComponentId.ANONYMOUS_ACTIVATION.getCode(), ErrorCode2.ANONYMOUS_ACTIVATION_CONFIG_NULL.getCode());
		return null;
	}
	
	protected int getServerBusyTimeout() throws SdkStatusException {
		// The busy timeout comes from the SDK configuration read through the delegating base, not
		// from the activation config; an SdkStatusException from the reader goes to the caller.
		final ConfigReader reader = new ConfigReader(this.delegate);
		return reader.getConfig(Integer.class, ConfigKey.SERVER_BUSY_TIMEOUT).intValue();
	}    
	
	@Override
    public void run() 
	{
    	AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation starts").newline();

        try 
        {
        	 this.mCredentials = this.getActivationCredentials();
	         if (this.mCredentials == null) {
	        	 return;
	         }
	         
	         // The session is named after the user id.
	         this.mStatusHandler.setSessionName(this.mCredentials.getSource());
	
	         // Both links are set before doActivation, so callbacks raised during activation reach
	         // this object.
	         this.mSdkInterface.setDelegate(this);
	         if (this.mListener != null) {
				this.mListener.setTarget(this);
			}
	         // Activation takes the PIN derived from the user id, the user id itself and the
	         // activation code as characters.
	         this.mSdk.doActivation(ProductType.VIRTUALDEVICE, this.mCredentials.derivePinFromSource(), this.mCredentials.getSource(), this.mCredentials.getPinChars());
        }
        catch (Throwable cause) 
        {
        	// Any Throwable from the steps above, including one from doActivation, detaches this
        	// object and records RUN_FAILED.
        	AppLog.LOG.beginEntry(AnonymousActivation.TAG).appendString("AnonymousActivation failed in run() with exception ").appendThrowable(cause).newline();
			
            this.mSdkInterface.setDelegate(null);
			if (this.mListener != null) {
				this.mListener.setTarget(null);
			}

			this.mStatusHandler.setFailure(ComponentId.ANONYMOUS_ACTIVATION.getCode(), ErrorCode2.ANONYMOUS_ACTIVATION_RUN_FAILED.getCode());
        }
    }
   
    // Members
    
    private PinDerivation mCredentials;
    /**
     * Setting its delegate to this object routes its callbacks here; null detaches it.
     */
    private final LoggingDelegate mSdkInterface;
    private final BrowserHost mSdk;
    private final AnonymousActivationConfig mConfig;
    /**
     * May be null; every use in this class is guarded.
     */
    private final CallbackForwarder mListener;
    private ProcessState mStatusHandler;
}
