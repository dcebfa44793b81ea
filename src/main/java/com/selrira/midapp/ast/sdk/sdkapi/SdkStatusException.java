package com.selrira.midapp.ast.sdk.sdkapi;

import app.activation.ComponentId;

/**
 * Exception describing errors raised by the SDK. <br/>
 * To evaluate the root cause of the error, rely on the {@link #statusCode} and {@link #subCode} values.
 *
 */
@SuppressWarnings("serial")
public class SdkStatusException extends Exception {
    private static final long serialVersionUID = -5570548479777188081L;

    /**
     * Source component of the exception.
     * <br/>
     * Types: {@link ComponentId}
     *
     * @category Error
     */
    public int statusCode = 0;

    /**
     * Sub-code of the exception reason.
     *
     * @category Error
     */
    public int subCode = 0;

    public SdkStatusException(int statusCode, int subCode) {
        this.statusCode = statusCode;
        this.subCode = subCode;
    }

    public SdkStatusException(Throwable tw, ComponentId componentId, int subCode) {
        super(tw);
        this.statusCode = componentId.getCode();
        this.subCode = subCode;
    }

    public SdkStatusException(ComponentId componentId, int subCode) {
        this.statusCode = componentId.getCode();
        this.subCode = subCode;
    }

    /**
     * Equality looks only at the two codes and ignores message and cause, so exceptions with equal
     * codes from different throw sites compare equal.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof SdkStatusException)) {
            return false;
        }
        SdkStatusException otherException = (SdkStatusException) o;
        return subCode == otherException.subCode && statusCode == otherException.statusCode;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal exceptions always get equal hashes.
        int result = 17;
        result = 31 * result + subCode;
        result = 31 * result + statusCode;
        return result;
    }

    @Override
    public String toString() {
        // Prints the codes only: statusCode 3 and subCode 12 print as "3,12".
        return statusCode + "," + subCode;
    }


}
