/*
 * Holds a result as an integer code with a message and a detail string, filled in either through
 * the three-argument constructor or through the setters.
 */
package com.selrira.midapp.astdemo.model;

public class ResultInfo {

    private int code;
    private String message;
    private String detail;

    /**
     * Leaves code at 0 and both strings null until the setters run.
     */
    public ResultInfo() {
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResultInfo(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
