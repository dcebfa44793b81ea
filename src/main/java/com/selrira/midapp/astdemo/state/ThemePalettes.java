/*
 * Holds shared constants: four 16-entry int tables for font sizes, spacing and two colour
 * palettes, plus enums naming login states, UI events, flow steps and resume events. The class
 * keeps no state of its own; AppState holds the current values, starting at FlowStep.START and
 * LoginState.LOGGED_OUT. The tables are public static final, so the array references are fixed but
 * any caller can still overwrite their elements.
 */
package com.selrira.midapp.astdemo.state;

/**
 * <h2>State of Flow and Events</h2>
 */

public final class ThemePalettes {
    /**
     * Index 1 gives 10 and index 2 gives 8; every other index from 0 to 15 gives 12.
     */
    public final static int[] fontSizes = {12, 10, 8, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    /**
     * Index 0 holds 1. From index 1 on, each value is twice its index: index 5 gives 10 and index
     * 15 gives 30.
     */
    public final static int[] spacingDp = {1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30};
    /**
     * Its first entry equals the last entry of lightPalette and its last entry equals
     * lightPalette's first, so the two tables swap their end values.
     */
    public final static int[] darkPalette = {-16777216, -12451840, -10485760, -8847360, -7667712, -14200164, -13087616, -14273705,
            -15519950, -13409927, -12165003, -14932416, -7894129, -9867403, -12894398, -1};
    public final static int[] lightPalette = {-1, -8149799, -8929831, -16465985, -3216142, -1052689, -2171170, -3355444, -4338484,
            -5648556, -6960534, -724924, -534681, -1655475, -1466541, -16777216};


    /**
     * LOGGED_OUT is the value AppState.loginState starts with.
     */
    public enum LoginState {
        LOGGED_OUT, LOGGED_IN, LOGGED_IN_BOTH
    }


    /**
     * The constants carry no data. Since ordinal() follows declaration order, inserting a constant
     * shifts the ordinals of all later ones.
     */
    public enum UiEvent {
        SOFTWARE_ACTIVATION_ACTIVITY_ON_KEY_DOWN,
        MESSAGE_DIALOG_SHOW_RETRY_ERROR,
        MESSAGE_DIALOG_SHOW_CONNECTION_NOT_REACHABLE,
        MESSAGE_DIALOG_SHOW_ERROR,
        LOGIN_ACTIVITY_ON_KEY_DOWN,
        HARDWARE_UPDATE_ACTIVITY_BTN_UPDATE_LISTENER,
        UPDATE_ACTIVITY_BTN_UPDATE_LISTENER,
        ACTIVITY_ON_STOP,
        ACTIVITY_ON_RESUME,
        BLOCKED_DEVICE_ACTIVITY_ON_RESUME,
        BLOCKED_DEVICE_ACTIVITY_ON_KEY_DOWN,
        CONFIG_ACTIVITY_ON_RESUME,
        CONFIG_ACTIVITY_ON_STOP,
        HARDWARE_CONNECT_ACTIVITY_ON_KEY_DOWN,
        MAIN_ACTIVITY_ON_CREATE,
        MAIN_ACTIVITY_OPEN_LOGIN_ACTIVITY,
        MAIN_ACTIVITY_OPEN_WEBVIEW_ACTIVITY,
        MAINTENANCE_ACTIVITY_ON_KEY_DOWN,
        PIN_BLOCKED_ACTIVITY_ON_RESUME,
        PIN_BLOCKED_ACTIVITY_ON_KEY_DOWN,
        INITIALIZATION_HANDLER_INIT_APP_CONFIG_MISSING_PARAMETER,
        INITIALIZATION_HANDLER_INIT_NOT_OK,
        INITIALIZATION_HANDLER_INIT_APP_CONFIG_MISSING,
        INITIALIZATION_HANDLER_READ_APP_CONFIG,
        OFFLINE_LOGIN_ACTIVITY_ON_KEY_DOWN,
        OTP_ACTIVITY_ON_KEY_DOWN,
        OFFLINE_SCAN_ACTIVITY_ON_KEY_DOWN,
        UPDATE_HANDLER_ON_UPDATE_BEGIN,
        UPDATE_HANDLER_ON_OPEN_INFO_URL_END
    }


    /**
     * AppState.currentStep starts at START, not at the first constant, OK.
     */
    public enum FlowStep {
        OK,
        START,
        HARDWARE_DISPLAY_MESSAGE,
        ACTIVATING_HARDWARE,
        ACTIVATE,
        CREATE_NEW_USER,
        ACTIVATE_HARDWARE,
        ACTIVATE_HARDWARE_FINISHED,
        SET_PIN_PUK,
        SET_PIN_PUK_FINISHED,

        DEVICE_NAME_FAILED,
        SOFTWARE_DEVICE_NAME_FAILED,
        HARDWARE_DEVICE_NAME_FAILED,
        LOGGING_OFF,
        LOGGED_IN,
        LOGIN,
        CHANGING_PIN,

        SOFTWARE_PIN_CHANGED,
        SOFTWARE_PIN_CHANGE_FAILED,
        HARDWARE_PIN_CHANGED,
        HARDWARE_PIN_CHANGE_FAILED,

        UNBLOCK_PIN,

        UPDATE_RIGHT_BUTTON_CLICKED,
        UPDATE_LEFT_BUTTON_CLICKED,

        ALERT,
        APP_CONFIG_FAILED,

        SOFTWARE_DEVICE_NAME_CANCELLED,
        HARDWARE_DEVICE_NAME_CANCELLED,

        OFFLINE,

        WAIT_FOR_HARDWARE_LOGIN
    }


    /**
     * MAIN_ACTIVITY_ON_CREATE here is a different constant from the same-named one in UiEvent, and
     * the two never compare equal.
     */
    public enum ResumeEvent {
        SOFTWARE_ACTIVATION_ACTIVITY_ON_RESUME,
        LOGIN_ACTIVITY_ON_RESUME,
        HARDWARE_CONNECT_ACTIVITY_ON_RESUME,
        MAIN_ACTIVITY_ON_CREATE,
        APP_FUNCTIONS_RESTART_SDK

    }
}
