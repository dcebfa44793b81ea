/*
 * Enumerates alert sub-codes, each with a fixed int that getCode returns; the only constant maps
 * to 1.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

/**
 * Alert sub-codes of the Java wrapper callbacks (SharedCookieManager).
 */
public enum ErrorCode {
    UNCHECKED_EXCEPTION_ON_CLEAR_SHARED_COOKIES(1);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
