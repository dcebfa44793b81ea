/*
 * Result object handed to an AstMacroSdk listener. setFailure, setState and setStateWithCode each
 * store a ResultStatus and an ErrorInfo built by OperationError, then invoke the listener with
 * this instance at once, so the listener can fire once per setter call. getResultCode starts a
 * RevertExecutor only when deferred is set, and that executor exists only after setSessionName.
 */
package app.activation;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.error.ErrorInfo;
import app.bridge.macro.AstMacroSdk;
import app.bridge.macro.data.AnonymousActivationConfig;
import app.bridge.macro.data.MacroResult;
import app.bridge.macro.data.ResultStatus;
import com.selrira.midapp.ast.sdk.sdkapi.LoggingDelegate;

public class ProcessState implements MacroResult {

	private boolean deferred = false;
	private final AstMacroSdk.OnResultListener<MacroResult> listener;
	private final AnonymousActivationConfig stateFactory;
	private RevertExecutor sessionHandle;
	private final BrowserHost sessionFactory;
	private final LoggingDelegate resultHandler;

	private ResultStatus state;
	private ErrorInfo result;
	private String sessionName;

	public ProcessState(AstMacroSdk.OnResultListener<MacroResult> listener, AnonymousActivationConfig stateFactory, BrowserHost externalSessionFactory, LoggingDelegate mgr) {
		this.listener = listener;
		this.stateFactory = stateFactory;
		this.sessionFactory = externalSessionFactory;
        this.resultHandler = mgr;
	}

	public ErrorInfo getResult() {
		return result;
	}

	/**
	 * Always records INTERNAL_ERROR, whatever the two codes are.
	 */
	public void setFailure(int downloadXmlFail, int customErrorCode) {
		this.state = ResultStatus.INTERNAL_ERROR;
		this.result = OperationError.internalError(downloadXmlFail, customErrorCode);
		listener.onResult(this);
	}

	public void setState(ResultStatus state) {
		this.state = state;
		this.result = OperationError.ofStatus(state);
		listener.onResult(this);
	}
	
    public void setStateWithCode(ResultStatus state, int downloadXmlFail, int customErrorCode) {
		this.state = state;
		this.result = OperationError.create(state, downloadXmlFail, customErrorCode);
		listener.onResult(this);
	}  

	/**
	 * Builds a new RevertExecutor on each call, replacing any earlier one. The name is passed as
	 * its second argument and also stored as sessionName.
	 */
	public void setSessionName(String name) {
		this.sessionHandle = new RevertExecutor(null, name, sessionFactory, resultHandler);
		this.sessionName = name;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	public ResultStatus getState() {
		return state;
	}

	public String getSessionName() {
		return sessionName;
	}
	
	public boolean isOk() {
		return state == ResultStatus.OK;
	}

	/**
	 * Precondition: with deferred true, setSessionName must have run first, or sessionHandle is
	 * null and this throws NullPointerException. When deferred is false it returns OK without
	 * touching any session.
	 */
	public AstStatus getResultCode() {
		if (deferred) {
			return sessionHandle.start();
		}
		return AstStatus.OK;
	}

	@Override
	public boolean equals(Object obj) {

		if(!(obj instanceof ProcessState)){
			return false;
		}

        // super is Object, so this branch is taken only for the same instance. Two distinct
        // instances with the same non-null name compare unequal, while any two with null names
        // compare equal.
        if (super.equals(obj) && (obj instanceof ProcessState)) {
			if (sessionName != null) 
				return sessionName.equals(((ProcessState)obj).sessionName);
			
		}

        if (sessionName == null && ((ProcessState)obj).sessionName == null)
			return true;

        return false;
	}
	
	@Override
	public int hashCode() {
		// A null name hashes to 0, consistent with all null-name instances being equal; other
		// instances use the identity hash.
		return sessionName == null ? 0 : super.hashCode();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
