/*
 * Turns an XML stream into an App in one pass over the root's child elements. Each element is
 * matched to an App.ConfigKey by exact tag name, its trimmed text is converted by set, and the key
 * is removed from a set of keys not yet seen. Parse failures and conversion failures are recorded
 * on the App as error strings instead of being thrown, so parse always returns an App, even a
 * partly filled one. After the pass, every key never seen adds a "missing" error. The helpers
 * bool, key and list are the converters that set relies on.
 */
package com.selrira.midapp.astdemo.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads app_config.xml into an App. Each parameter is an element named after its App.ConfigKey,
 * holding the value as text; the two whitelists hold one child element per URL pattern:
 * <pre>
 * &lt;app&gt;
 *     &lt;useWebView&gt;true&lt;/useWebView&gt;
 *     &lt;whitelist&gt;&lt;url&gt;http://127\.0\.0\.1:8765/.*&lt;/url&gt;&lt;/whitelist&gt;
 *     ...
 * &lt;/app&gt;
 * </pre>
 * Every key must be present. A missing key, a value of the wrong type or a file that is not XML
 * is reported through App.addConfigError rather than thrown.
 */
public class ConfigParser {

    /**
     * Every call returns a new App. Whether its values can be used is known only from the errors
     * recorded through addConfigError.
     */
    public App parse(InputStream in) {
        App app = new App();
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so
            // malformed XML ends up in the catch below.
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(in).getDocumentElement();
        } catch (Exception e) {
            // Any failure in creating the parser, reading the stream or parsing it stops here with
            // one error and an App that holds only its initial values; the missing-key check is
            // not run. An exception without a message shows as "app_config.xml: null".
            app.addConfigError("app_config.xml: " + e.getMessage());
            return app;
        }

        // The set starts with every key and loses each key it meets, so after the loop it holds
        // exactly the absent keys. A duplicate element is applied again in document order.
        EnumSet<App.ConfigKey> missing = EnumSet.allOf(App.ConfigKey.class);
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, comment and whitespace nodes between the elements are skipped.
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) nodes.item(i);
            App.ConfigKey key = key(element.getTagName());
            // Unknown tags raise no error, so a misspelt key shows up only as that key being
            // missing. For example, <useWebview> leads to "useWebView: missing".
            if (key == null) {
                continue;
            }
            // The key counts as present even when its value then fails, so a bad value produces an
            // "invalid value" error but never also a "missing" error.
            missing.remove(key);
            // NumberFormatException, the exception bool throws and the exception
            // CertificatePolicy.valueOf throws for an unknown name are all
            // IllegalArgumentExceptions, so every bad value lands in this catch.
            try {
                set(app, key, element);
            } catch (IllegalArgumentException e) {
                // For example, <connectionRetryCounter>three</connectionRetryCounter> records
                // "connectionRetryCounter: invalid value 'three'".
                app.addConfigError(key.name() + ": invalid value '" + element.getTextContent().trim() + "'");
            }
        }
        for (App.ConfigKey key : missing) {
            app.addConfigError(key.name() + ": missing");
        }
        return app;
    }

    /**
     * Converts the text according to the key's type: bool for flags, Integer.parseInt for numbers,
     * CertificatePolicy.valueOf for the policy, list for the two whitelists and the plain string
     * for everything else.
     */
    private void set(App app, App.ConfigKey key, Element element) {
        // Trimming lets indented values such as a newline, spaces, true, newline still parse. The
        // list keys ignore this text and read their child elements instead.
        String value = element.getTextContent().trim();
        switch (key) {
            case useWebView: app.setUseWebView(bool(value)); break;
            case useMessageSign: app.setUseMessageSign(bool(value)); break;
            case useAutoLogin: app.setUseAutoLogin(bool(value)); break;
            case supportFamilyScenario: app.setSupportFamilyScenario(bool(value)); break;
            case useQRCode: app.setUseQRCode(bool(value)); break;
            case usePushNotification: app.setUsePushNotification(bool(value)); break;
            case useDeviceNameSoftware: app.setUseDeviceNameSoftware(bool(value)); break;
            case useDeviceNameHardware: app.setUseDeviceNameHardware(bool(value)); break;
            case webPortalUrl: app.setWebPortalUrl(value); break;
            // parseInt accepts a leading sign, so "-1" passes, and no range is checked here.
            // Surrounding text such as "5s" fails and is reported as an invalid value.
            case connectionRetryCounter: app.setConnectionRetryCounter(Integer.parseInt(value)); break;
            case connectionRetryInterval: app.setConnectionRetryInterval(Integer.parseInt(value)); break;
            // The device list is stored as one raw string, without being split.
            case allowedHostDevicesAndroid: app.setAllowedDevices(value); break;
            case appInactivityTimeout: app.setAppInactivityTimeout(Integer.parseInt(value)); break;
            case serverBusyTimeout: app.setServerBusyTimeout(Integer.parseInt(value)); break;
            case whitelist: app.setWhitelist(list(element)); break;
            // The value must match a constant name exactly, including its case.
            case certificatePolicy: app.setCertificatePolicy(CertificatePolicy.valueOf(value)); break;
            case forgotPinUrl: app.setForgotPinUrl(value); break;
            case forgotPinUrlHardware: app.setForgotPinUrlHardware(value); break;
            case forgotActivationCodeUrl: app.setForgotActivationNumberUrl(value); break;
            case requestActivationCodeUrl: app.setRequestActivationNumberUrl(value); break;
            case trustMessageSignUrl: app.setTrustMessageSignUrl(value); break;
            case PinRegexp: app.setPinRegexp(value); break;
            case PukRegexp: app.setPukRegexp(value); break;
            case ActivationCodeRegexp: app.setActivationRegexp(value); break;
            case idleView: app.setIdleView(value); break;
            case showUnblockPinDialog: app.setShowPinUnblockDialog(bool(value)); break;
            case showLogoutButton: app.setShowLogoutButton(bool(value)); break;
            case showDeleteAllUsers: app.setShowDeleteAllUsers(bool(value)); break;
            case showReActivate: app.setShowReActivate(bool(value)); break;
            case supportedLanguages: app.setSupportedLanguages(value); break;
            case defaultLanguage: app.setDefaultLanguage(value); break;
            case maintenanceURL: app.setMaintenanceUrl(value); break;
            case openOnLogoutUrl: app.setOpenOnLogoutUrl(value); break;
            // useInbox is checked like any other flag but is handed on as the string "true" or
            // "false".
            case useInbox: app.setUseInbox(Boolean.toString(bool(value))); break;
            case homeButtonUrl: app.setHomeButtonUrl(value); break;
            case externalWhitelist: app.setExternalWhitelist(list(element)); break;
            case bluetoothTimeout: app.setBluetoothTimeout(Integer.parseInt(value)); break;
            case useResumeAfterBackground: app.setUseResumeAfterBackground(bool(value)); break;
            case localPinVerification: app.setLocalPinVerification(bool(value)); break;
            case useOTP: app.setUseOTP(bool(value)); break;
            case useOfflineMode: app.setUseOfflineMode(bool(value)); break;
        }
    }

    /**
     * Elements that name no ConfigKey are skipped.
     */
    private App.ConfigKey key(String name) {
        // A linear, case-sensitive search by enum name that returns null where ConfigKey.valueOf
        // would throw.
        for (App.ConfigKey key : App.ConfigKey.values()) {
            if (key.name().equals(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Only "true" and "false" are accepted; Boolean.parseBoolean would read any typo as false.
     */
    private boolean bool(String value) {
        // Matching is exact and case-sensitive, so "True", "yes" or "1" are rejected.
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(value);
        }
        throw new IllegalArgumentException(value);
    }

    /**
     * Collects the trimmed text of each child element in document order, whatever the child's tag
     * is. A whitelist with no child elements gives an empty array, and so does text placed
     * directly inside it.
     */
    private String[] list(Element element) {
        List<String> items = new ArrayList<>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                // getTextContent includes all nested text, so a child that contains markup still
                // yields its whole text.
                items.add(children.item(i).getTextContent().trim());
            }
        }
        return items.toArray(new String[items.size()]);
    }
}
