package com.selrira.midapp.astdemo.config;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * The ConfigHolder stores the configuration values. It implements the singleton pattern.
 */

public enum ConfigHolder {

    /**
     * The single constant gives one shared instance. Its fields are public and mutable with no
     * locking, so reads and writes from different threads are not coordinated.
     */
    INSTANCE;

    public String webPortalUrl;

    public int connectionRetryCounter;

    public int connectionRetryInterval;

    public int serverBusyTimeout;

    public String allowedDevices;

    public String activationRegexp;

    public ArrayList<String> configErrors;

    public String pinRegexp;


    public boolean showReActivate;

    /**
     * This starts as an empty string, unlike the other string fields, which start null.
     */
    public String defaultLanguage = "";

    /**
     * Both lists stay null until assigned. They are Lists here but String arrays in App.
     */
    public List<String> whitelist = null;

    public int bluetoothTimeout;

    public boolean useOTP;

    public boolean useOfflineMode;

    public boolean usePushNotification;
    public boolean useQRCode;
    public boolean useWebView;

    public boolean useMessageSign;

    public boolean useAutoLogin;

    public boolean localPinVerification;

    public boolean supportFamilyScenario;

    public String forgotPinUrl;

    public List<String> externalWhitelist = null;

    public String forgotPinUrlHardware;

    public String forgotActivationNumberUrl;

    public String requestActivationNumberUrl;

    public String trustMessageSignUrl;

    public String pukRegexp;

    public CertificatePolicy certificatePolicy;

    public int appInactivityTimeout;

    public String maintenanceUrl;

    public String openOnLogoutUrl;

    public String homeButtonUrl;

    public boolean showDeleteAllUsers;

    public boolean showLogoutButton;

    public boolean showPinUnblockDialog;

    public boolean useDeviceNameSoftware;

    public boolean useResumeAfterBackground;

    public boolean useRemoteLogout;

    public boolean useLocalLogin;

    public String supportedLanguages;
}
