/*
 * Describes a failed operation as a ResultStatus plus a numeric code and subcode. The message
 * comes from the status, and the constructor also builds a "(code-subcode)" suffix. All three
 * factories go through the constructor, and ofStatus fills the code from
 * ComponentId.ANONYMOUS_ACTIVATION and the subcode from the status.
 */
package app.activation;

import app.bridge.error.ErrorInfo;
import app.bridge.macro.data.ResultStatus;

/**
 * Information about a failed operation.
 * 
 */
public class OperationError implements ErrorInfo {
    private ResultStatus status;
    private String message;
    private int code;
    private int subcode;

    private String displaySuffix;

    OperationError(ResultStatus status, int code, int subcode) {
        this.status = status;
        // With code 3 and subcode 42, the suffix is "(3-42)".
        this.displaySuffix = "(" + Integer.toString(code) + "-" + Integer.toString(subcode) +  ")";
        this.code = code;
        this.subcode = subcode;
        this.message = status.getMessage();
    }

    public static OperationError internalError(int internalErrorCode, int errorNumber) {
        return new OperationError(ResultStatus.INTERNAL_ERROR, internalErrorCode, errorNumber);
    }

    public static OperationError ofStatus(ResultStatus status) {
        return new OperationError(status,
            ComponentId.ANONYMOUS_ACTIVATION.getCode(),
            status.getCode());
    }

    public static OperationError create(ResultStatus status, int code, int subcode) {
        return new OperationError(status, code, subcode);
    }

    ResultStatus getStatus() {
        return status;
    }

	/**
	 * An OK status shows only the message. Any other status appends the suffix, for example
	 * "message (3-42)".
	 */
	public String getDisplayMessage() {
        if (status == ResultStatus.OK) {
            return message;
        } else {
            return message + " " + displaySuffix;
        }
	}

	/**
	 * With code 3 and subcode 42, the result is 3 * 1000000 + 42 = 3000042.
	 */
	@Override
	public int getNumericCode() {
        // combines code and subcode into one number
        return code * 1000000 + subcode;
	}

	/**
	 * All five fields must match, including status identity and both strings.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof OperationError)) {
			return false;
		}

		OperationError error = (OperationError) object;
		return  (error.subcode == subcode) &&
                (error.code == code) &&
                (message.equals(error.message)) &&
                (displaySuffix.equals(error.displaySuffix)) &&
                (error.status == status);
	}

	@Override
	public String toString() {
        return message + "(" + status.toString() + ") " + displaySuffix;
	}
}
