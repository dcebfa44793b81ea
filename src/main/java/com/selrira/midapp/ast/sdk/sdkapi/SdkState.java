/*
 * A two-value flag whose is method compares by identity, which is enough because enum constants
 * are singletons.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

/**
 * Whether init has succeeded: commands need INITIALIZED.
 */
public enum SdkState {
    UNINITIALIZED,
    INITIALIZED;

    public boolean is(SdkState other) {
        return this == other;
    }
}
