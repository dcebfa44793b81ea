/*
 * Holds the state of one session: activity kind, request status, name, token, label, caption, URL,
 * session id and an integer code. It implements Serializable so it can go through standard Java
 * serialization. Three nested enums supply fixed values: RequestStatus carries an int code, while
 * ActivityKind and Severity each carry a display string, all returned by getValue. Two accessor
 * pairs are named after something other than the field they touch, so trace writes by field.
 */
package com.selrira.midapp.astdemo.model;

import java.io.Serializable;

public class SessionData implements Serializable {

    /**
     * Each status has a fixed code spaced by ten, separate from its ordinal. DENIED has ordinal 2
     * but code 20, so store or compare getValue, not ordinal.
     */
    public enum RequestStatus {

        NEW(0),
        TIMEOUT(10),
        DENIED(20),
        ACCEPTED(30);

        private final int code;

        RequestStatus(int code) {
            this.code = code;
        }

        public int getValue() {
            return this.code;
        }
    }

    /**
     * getValue returns the fixed label. For example, DISPLAY_MESSAGE gives "DisplayMessage", while
     * name() would give "DISPLAY_MESSAGE".
     */
    public enum ActivityKind {

        TRANSACTION("Transaction"),
        DISPLAY_MESSAGE("DisplayMessage");

        private final String label;

        ActivityKind(String label) {
            this.label = label;
        }

        public String getValue() {
            return this.label;
        }
    }

    /**
     * As with ActivityKind, the label differs from the constant name only in case; WARNING maps to
     * "Warning".
     */
    public enum Severity {

        INFORMATION("Information"),
        WARNING("Warning"),
        ERROR("Error");

        private final String label;

        Severity(String label) {
            this.label = label;
        }

        public String getValue() {
            return this.label;
        }
    }

    /**
     * The full constructor does not set this, so it stays 0 unless setCode is called.
     */
    private int code;

    private ActivityKind activityKind;


    private String name;
    private String token;
    private String label;
    private String caption;
    private RequestStatus requestStatus;
    private String url;

    public SessionData() {
    }

    /**
     * Returns activityKind, and setResult writes the same field.
     */
    public ActivityKind getResult() {
        return activityKind;
    }

    public String getCaption() {
        return caption;
    }

    public int getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the request status. setScreen writes the same field.
     */
    public RequestStatus getScreen() {
        return requestStatus;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    /**
     * Sets every field except code, which keeps its default of 0.
     */
    public SessionData(ActivityKind activityKind, String name, String token, String label, String caption, RequestStatus requestStatus, String url, String sessionId) {
        this.activityKind = activityKind;
        this.name = name;
        this.token = token;
        this.label = label;
        this.caption = caption;
        this.requestStatus = requestStatus;
        this.url = url;
        this.sessionId = sessionId;
    }

    public void setResult(ActivityKind activityKind) {
        this.activityKind = activityKind;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setScreen(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }
}
