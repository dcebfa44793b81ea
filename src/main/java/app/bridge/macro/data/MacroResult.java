/*
 * Read-only pair of a ResultStatus and the ErrorInfo behind it.
 */
package app.bridge.macro.data;

import app.bridge.error.ErrorInfo;

/**
 * The outcome of a macro operation: its status and the error details behind it.
 */
public interface MacroResult {

    ResultStatus getState();

    ErrorInfo getResult();
}
