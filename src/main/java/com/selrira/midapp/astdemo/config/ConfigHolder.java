/*
 * Keeps one shared set of configuration values for the whole process as the single constant
 * INSTANCE of an enum, which the JVM creates once on first use. Callers read and assign its public
 * fields directly, with no accessors or checks. Several fields have a different type than in App:
 * useInbox is a boolean rather than a String, supportedLanguages is a list rather than one String,
 * and both whitelists are lists rather than arrays.
 */
package com.selrira.midapp.astdemo.config;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * The ConfigHolder stores the configuration values. It implements the singleton pattern.
 */

public enum ConfigHolder {

    INSTANCE;

    public String openOnLogoutUrl;

    public int connectionRetryCounter;

    public int connectionRetryInterval;

    public int serverBusyTimeout;

    public String allowedDevices;

    public String idleView;

    public ArrayList<String> supportedLanguages;

    public String defaultLanguage;


    public boolean useInbox;

    public String homeButtonUrl = "";

    /**
     * Null until something assigns it, so a reader has to test for null before iterating.
     */
    public List<String> whitelist = null;

    public int bluetoothTimeout;

    public boolean useResumeAfterBackground;

    public boolean localPinVerification;

    public boolean useOTP;
    public boolean useOfflineMode;
    public boolean useWebView;

    public boolean useMessageSign;

    public boolean useAutoLogin;

    public boolean useDeviceNameHardware;

    public boolean supportFamilyScenario;

    public String webPortalUrl;

    public List<String> externalWhitelist = null;

    public String forgotPinUrl;

    public String forgotPinUrlHardware;

    public String forgotActivationNumberUrl;

    public String requestActivationNumberUrl;

    public String trustMessageSignUrl;

    public CertificatePolicy certificatePolicy;

    public int appInactivityTimeout;

    public String pinRegexp;

    public String pukRegexp;

    public String activationRegexp;

    public boolean showPinUnblockDialog;

    public boolean showReActivate;

    public boolean showLogoutButton;

    public boolean showDeleteAllUsers;

    public boolean useDeviceNameSoftware;

    public boolean useQRCode;

    public boolean usePushNotification;

    public String maintenanceUrl;
}
