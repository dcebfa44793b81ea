/*
 * Holds the values of the Ast Demo App configuration as a plain mutable object. ConfigKey names
 * the properties of the configuration file, and each private field keeps one value. The final
 * getters and setters read and write those fields directly, with no validation or conversion. Next
 * to the values, an error list collects messages about configuration problems, which callers can
 * add, remove and read back. Until a setter runs, numeric fields read 0, flags read false, and
 * String, array and enum fields read null.
 */
package com.selrira.midapp.astdemo.config;

import java.util.ArrayList;

/**
 * The App class holds property values read from the Ast Demo App configuration file
 *
 */

public class App {

    // Enum identifies the properties within the config file:

    public enum ConfigKey {

        /**
         * Enum.valueOf matches these constant names case-sensitively, so a lookup must use the
         * spelling exactly as written here, for example the capitalised PinRegexp, PukRegexp and
         * ActivationCodeRegexp rather than pinRegexp.
         */
        useWebView,
        useMessageSign,
        useAutoLogin,
        supportFamilyScenario,
        useQRCode,
        usePushNotification,
        useDeviceNameSoftware,
        useDeviceNameHardware,
        webPortalUrl,
        connectionRetryCounter,
        connectionRetryInterval,
        /**
         * Several constants have no field or setter of the same name in this class, for example
         * allowedHostDevicesAndroid, forgotActivationCodeUrl, showUnblockPinDialog and
         * maintenanceURL (the field is maintenanceUrl), so a key cannot be matched to its field by
         * name alone.
         */
        allowedHostDevicesAndroid,
        appInactivityTimeout,
        serverBusyTimeout,
        whitelist,
        certificatePolicy,
        forgotPinUrl,
        forgotPinUrlHardware,
        forgotActivationCodeUrl,
        requestActivationCodeUrl,
        trustMessageSignUrl,
        PinRegexp,
        PukRegexp,
        ActivationCodeRegexp,
        idleView,
        showUnblockPinDialog,
        showLogoutButton,
        showDeleteAllUsers,
        showReActivate,
        supportedLanguages,
        defaultLanguage,
        maintenanceURL,
        openOnLogoutUrl,
        useInbox,
        homeButtonUrl,
        externalWhitelist,
        bluetoothTimeout,
        useResumeAfterBackground,
        localPinVerification,
        useOTP,
        useOfflineMode

    }

    private String webPortalUrl;

    /**
     * Both values are stored exactly as passed to their setters; no range check is applied, so
     * zero or negative numbers are kept as they are.
     */
    private int connectionRetryCounter;
    private int connectionRetryInterval;

    private int serverBusyTimeout;

    /**
     * setWhitelist stores the caller's array itself, so later changes to that array's elements
     * show up here; externalWhitelist, by contrast, is copied when set.
     */
    private String[] whitelist;

    /**
     * Holds one of software, hardware or both, or null until setCertificatePolicy is called.
     */
    private CertificatePolicy certificatePolicy;

    private String forgotPinUrl;
    private String forgotPinUrlHardware;

    private String forgotActivationNumberUrl;
    private String requestActivationNumberUrl;

    private String trustMessageSignUrl;

    /**
     * The three regular expressions are kept only as text; nothing in this class compiles or
     * checks them, so an invalid pattern is stored without error.
     */
    private String activationRegexp;

    private String pinRegexp;

    private String pukRegexp;

    private String idleView;

    private int appInactivityTimeout;

    private boolean showDeleteAllUsers;
    private boolean showLogoutButton;

    /**
     * Kept as a single String and not split into separate languages here.
     */
    private String supportedLanguages;
    private String defaultLanguage;

    private String maintenanceUrl;

    private String openOnLogoutUrl;

    /**
     * Held as the raw String rather than as a boolean like the other use flags, so getUseInbox
     * returns exactly the text that was set, or null.
     */
    private String useInbox;

    private String homeButtonUrl;

    /**
     * Owns its own array, filled by setExternalWhitelist from a copy of the argument.
     */
    private String[] externalWhitelist;

    private int bluetoothTimeout;

    private boolean useOTP;

    private boolean useOfflineMode;

    private boolean usePushNotification;
    private boolean useQRCode;

    private boolean useWebView;
    private boolean useMessageSign;
    private boolean useAutoLogin;
    private boolean supportFamilyScenario;

    private boolean useDeviceNameSoftware;
    private boolean useDeviceNameHardware;

    private boolean localPinVerification;

    private boolean showPinUnblockDialog;
    private boolean showReActivate;

    private boolean useResumeAfterBackground;

    private String allowedDevices;

    /**
     * Starts as an empty list that keeps insertion order and accepts duplicate and null entries.
     */
    private ArrayList<String> appConfigErrors = new ArrayList<>();


    /**
     * Every accessor is final, so a subclass cannot change how a value is read or written; each
     * one only returns or assigns its field.
     */
    public final boolean isLocalPinVerification() {
        return localPinVerification;
    }

    public final boolean isShowDeleteAllUsers() {
        return showDeleteAllUsers;
    }

    public final boolean isShowLogoutButton() {
        return showLogoutButton;
    }

    public final boolean isShowPinUnblockDialog() {
        return showPinUnblockDialog;
    }

    public final boolean isShowReActivate() {
        return showReActivate;
    }

    public final boolean isSupportFamilyScenario() {
        return supportFamilyScenario;
    }

    public final boolean isUseAutoLogin() {
        return useAutoLogin;
    }

    public final boolean isUseDeviceNameHardware() {
        return useDeviceNameHardware;
    }

    public final boolean isUseDeviceNameSoftware() {
        return useDeviceNameSoftware;
    }

    public final boolean isUseMessageSign() {
        return useMessageSign;
    }

    public final boolean isUseOTP() {
        return useOTP;
    }


    public final boolean isUseOfflineMode() {
        return useOfflineMode;
    }

    public final boolean isUsePushNotification() {
        return usePushNotification;
    }

    public final boolean isUseQRCode() {
        return useQRCode;
    }

    public final boolean isUseResumeAfterBackground() {
        return useResumeAfterBackground;
    }

    public final boolean isUseWebView() {
        return useWebView;
    }

    /**
     * Appends the message even if an equal one is already present, so the same error can appear
     * more than once.
     */
    public final void addConfigError(final String error) {
        appConfigErrors.add(error);
    }

    /**
     * ArrayList.remove(Object) deletes only the first entry equal to the argument and does nothing
     * if there is none; for example, [a, b, a] with "a" removed becomes [b, a].
     */
    public final void removeConfigError(final String error) {
        appConfigErrors.remove(error);
    }

    public final int getAppInactivityTimeout() {
        return appInactivityTimeout;
    }

    public final void setConnectionRetryInterval(final int connectionRetryInterval) {
        this.connectionRetryInterval = connectionRetryInterval;
    }

    public final CertificatePolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    public final int getConnectionRetryCounter() {
        return connectionRetryCounter;
    }

    public final int getConnectionRetryInterval() {
        return connectionRetryInterval;
    }

    public final void setUseDeviceNameHardware(final boolean useDeviceNameHardware) {
        this.useDeviceNameHardware = useDeviceNameHardware;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds, removes or clears entries
     * changes the errors held here.
     */
    public final ArrayList<String> getAppConfigErrors() {
        return appConfigErrors;
    }

    public final void setIdleView(final String idleView) {
        this.idleView = idleView;
    }

    public final String getForgotActivationNumberUrl() {
        return forgotActivationNumberUrl;
    }

    public final String getForgotPinUrl() {
        return forgotPinUrl;
    }

    public final String getForgotPinUrlHardware() {
        return forgotPinUrlHardware;
    }

    public final void setPukRegexp(final String pukRegexp) {
        this.pukRegexp = pukRegexp;
    }

    public final String getIdleView() {
        return idleView;
    }

    public final void setUseWebView(final boolean useWebView) {
        this.useWebView = useWebView;
    }

    public final void setTrustMessageSignUrl(final String trustMessageSignUrl) {
        this.trustMessageSignUrl = trustMessageSignUrl;
    }

    public final void setUseInbox(final String useInbox) {
        this.useInbox = useInbox;
    }

    public final String getPukRegexp() {
        return pukRegexp;
    }

    public final String getRequestActivationNumberUrl() {
        return requestActivationNumberUrl;
    }

    public final int getServerBusyTimeout() {
        return serverBusyTimeout;
    }

    public final String getSupportedLanguages() {
        return supportedLanguages;
    }

    public final String getTrustMessageSignUrl() {
        return trustMessageSignUrl;
    }

    public final String getUseInbox() {
        return useInbox;
    }

    public final String getWebPortalUrl() {
        return webPortalUrl;
    }

    /**
     * Returns the stored array directly, so changing its elements changes the configured
     * whitelist.
     */
    public final String[] getWhitelist() {
        return whitelist;
    }

    public final void setAppInactivityTimeout(final int appInactivityTimeout) {
        this.appInactivityTimeout = appInactivityTimeout;
    }

    public final void setWhitelist(final String[] whitelist) {
        this.whitelist = whitelist;
    }

    public final void setConnectionRetryCounter(final int connectionRetryCounter) {
        this.connectionRetryCounter = connectionRetryCounter;
    }

    public final void setShowPinUnblockDialog(final boolean showPinUnblockDialog) {
        this.showPinUnblockDialog = showPinUnblockDialog;
    }

    public final void setServerBusyTimeout(final int serverBusyTimeout) {
        this.serverBusyTimeout = serverBusyTimeout;
    }

    public final void setSupportFamilyScenario(final boolean supportFamilyScenario) {
        this.supportFamilyScenario = supportFamilyScenario;
    }

    public final void setUseAutoLogin(final boolean useAutoLogin) {
        this.useAutoLogin = useAutoLogin;
    }

    /**
     * Whatever the parameter is called, this assigns forgotPinUrlHardware.
     */
    public final void setForgotPinUrlHardware(final String forgotActivationNumberUrlHardware) {
        forgotPinUrlHardware = forgotActivationNumberUrlHardware;
    }

    public final void setUseDeviceNameSoftware(final boolean useDeviceNameSoftware) {
        this.useDeviceNameSoftware = useDeviceNameSoftware;
    }

    public final void setUseMessageSign(final boolean useMessageSign) {
        this.useMessageSign = useMessageSign;
    }

    public final void setMaintenanceUrl(final String maintenanceURL) {
        maintenanceUrl = maintenanceURL;
    }

    public final void setOpenOnLogoutUrl(final String openOnLogoutUrl) {
        this.openOnLogoutUrl = openOnLogoutUrl;
    }

    public final void setPinRegexp(final String pinRegexp) {
        this.pinRegexp = pinRegexp;
    }

    public final void setUseQRCode(final boolean useQRCode) {
        this.useQRCode = useQRCode;
    }

    public final void setRequestActivationNumberUrl(final String requestActivationNumberUrl) {
        this.requestActivationNumberUrl = requestActivationNumberUrl;
    }

    public final void setSupportedLanguages(final String supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }

    public final String getOpenOnLogoutUrl() {
        return openOnLogoutUrl;
    }

    public final String getPinRegexp() {
        return pinRegexp;
    }

    public final void setWebPortalUrl(final String webPortalUrl) {
        this.webPortalUrl = webPortalUrl;
    }

    public final void setCertificatePolicy(final CertificatePolicy certificatePolicy) {
        this.certificatePolicy = certificatePolicy;
    }

    public final String getAllowedDevices() {
        return allowedDevices;
    }

    public final void setShowLogoutButton(final boolean showLogoutButton) {
        this.showLogoutButton = showLogoutButton;
    }

    public final void setAllowedDevices(final String allowedDevices) {
        this.allowedDevices = allowedDevices;
    }

    public final void setShowReActivate(final boolean showReActivate) {
        this.showReActivate = showReActivate;
    }

    public final void setForgotActivationNumberUrl(final String forgotActivationNumberUrl) {
        this.forgotActivationNumberUrl = forgotActivationNumberUrl;
    }

    public final void setForgotPinUrl(final String forgotPinUrl) {
        this.forgotPinUrl = forgotPinUrl;
    }

    public final String getDefaultLanguage() {
        return defaultLanguage;
    }

    public final void setHomeButtonUrl(final String homeButtonUrl) {
        this.homeButtonUrl = homeButtonUrl;
    }

    /**
     * Returns the internal copy made by the setter, so writing to its elements alters the stored
     * list.
     */
    public final String[] getExternalWhitelist() {
        return externalWhitelist;
    }

    public final void setUseOTP(final boolean useOTP) {
        this.useOTP = useOTP;
    }


    public final void setUseOfflineMode(final boolean useOfflineMode) {
        this.useOfflineMode = useOfflineMode;
    }

    public final void setUsePushNotification(final boolean usePushNotification) {
        this.usePushNotification = usePushNotification;
    }

    public final String getHomeButtonUrl() {
        return homeButtonUrl;
    }

    public final void setUseResumeAfterBackground(final boolean useResumeAfterBackground) {
        this.useResumeAfterBackground = useResumeAfterBackground;
    }

    public final String getMaintenanceUrl() {
        return maintenanceUrl;
    }

    public final String getActivationRegexp() {
        return activationRegexp;
    }

    public final void setShowDeleteAllUsers(final boolean showDeleteAllUsers) {
        this.showDeleteAllUsers = showDeleteAllUsers;
    }

    public final void setActivationRegexp(final String activationRegexp) {
        this.activationRegexp = activationRegexp;
    }

    public final int getBluetoothTimeout() {
        return bluetoothTimeout;
    }

    public final void setDefaultLanguage(final String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public final void setExternalWhitelist(final String[] externalWhitelist) {
        // A new array of the same length is allocated before copying; a null argument throws
        // NullPointerException here before the field changes, and an empty array yields an empty
        // copy.
        this.externalWhitelist = new String[externalWhitelist.length];
        // Copies every element, so later changes to the caller's array do not affect the stored
        // whitelist; the String elements are immutable, so copying the references is enough.
        System.arraycopy(externalWhitelist, 0, this.externalWhitelist, 0, externalWhitelist.length);
    }

    public final void setBluetoothTimeout(final int bluetoothTimeout) {
        this.bluetoothTimeout = bluetoothTimeout;
    }

    public final void setLocalPinVerification(final boolean localPinVerification) {
        this.localPinVerification = localPinVerification;
    }
}
