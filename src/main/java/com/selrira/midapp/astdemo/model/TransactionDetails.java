/*
 * Carries one transaction as an integer code plus eight strings, among them amount, currency,
 * reference and status. It is filled through the nine-argument constructor or through one setter
 * per field. Amount is kept as a string, so nothing here parses it or checks its range.
 */
package com.selrira.midapp.astdemo.model;

public class TransactionDetails {

    private int code;
    private String name;
    private String type;
    private String note;
    private String amount;
    private String status;
    private String currency;
    private String reference;
    private String description;

    /**
     * Leaves code at 0 and every string null.
     */
    public TransactionDetails() {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getNote() {
        return note;
    }

    /**
     * Parameter order differs from field order: description comes fourth, after type, and note
     * comes last. Eight arguments are strings, so swapping two still compiles; match call sites by
     * name.
     */
    public TransactionDetails(int code, String name, String type, String description,
                              String amount, String currency, String reference, String status,
                              String note) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.description = description;
        this.amount = amount;
        this.currency = currency;
        this.reference = reference;
        this.status = status;
        this.note = note;
    }

    public String getReference() {
        return reference;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
