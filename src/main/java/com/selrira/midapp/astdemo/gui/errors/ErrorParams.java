package com.selrira.midapp.astdemo.gui.errors;

/**
 * Values are fixed at construction since there are no setters. With the two-argument constructor
 * the message stays null, so getMessage() returns null.
 */
public class ErrorParams {
    private int code;
    private int subCode;
    private String message;

    /**
     * Holds the parameters of an error.
     *
     * @param errorCode error code
     * @param subCode error sub code.
     */
    public ErrorParams(int errorCode, int subCode) {
        this.code = errorCode;
        this.subCode = subCode;
    }

    /**
     * Holds the parameters of an error with a custom message.
     *
     * @param errorCode error code
     * @param subCode error sub code.
     * @param message custom error message.
     */
    public ErrorParams(int errorCode, int subCode, String message) {
        this.code = errorCode;
        this.subCode = subCode;
        this.message = message;
    }

    /**
     * Get custom message.
     *
     * @return custom message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get error sub code.
     *
     * @return sub code.
     */
    public int getSubCode() {
        return subCode;
    }

    /**
     * Get error code.
     *
     * @return error code
     */
    public int getCode() {
        return code;
    }
}
