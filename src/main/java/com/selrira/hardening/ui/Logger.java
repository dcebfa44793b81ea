/*
 * Four-level logging contract; each entry takes an id, errors also a throwable.
 */
package com.selrira.hardening.ui;

public interface Logger {

    void debug(String id, String message);

    void info(String id, String message);

    void warn(String id, String message);

    void error(String id, String message, Throwable t);
}
