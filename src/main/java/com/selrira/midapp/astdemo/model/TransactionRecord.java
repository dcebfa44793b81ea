/*
 * Holds one transaction entry as an integer id and eleven strings, including date, amount,
 * currency, account, merchant and message. It is set either through the twelve-argument
 * constructor or through per-field setters. Date and amount are plain strings, so no format is
 * checked when they are stored. Nothing here ties a record to TransactionDetails; the two share
 * some field names but are separate types.
 */
package com.selrira.midapp.astdemo.model;

public class TransactionRecord {

    private int id;
    private String title;
    private String kind;
    private String note;
    private String date;
    private String status;
    private String amount;
    private String currency;
    private String account;
    private String message;
    private String reference;
    private String merchant;


    /**
     * Leaves id at 0 and every string null.
     */
    public TransactionRecord() {
    }

    public String getReference() {
        return reference;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getKind() {
        return kind;
    }

    public String getAmount() {
        return amount;
    }

    public String getTitle() {

        return title;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAccount() {
        return account;
    }

    public String getDate() {
        return date;
    }

    public String getNote() {
        return note;
    }

    /**
     * Argument order is not field order: note comes before amount, and the last four are date,
     * merchant, message and account. Since eleven arguments are strings, a swapped pair still
     * compiles, so check each call by parameter name.
     */
    public TransactionRecord(int id, String title, String kind, String note, String amount, String currency, String reference, String status, String date, String merchant, String message, String account) {
        this.id = id;
        this.title = title;
        this.kind = kind;
        this.note = note;
        this.amount = amount;
        this.currency = currency;
        this.reference = reference;
        this.status = status;
        this.date = date;
        this.merchant = merchant;
        this.message = message;
        this.account = account;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setAmount(String amount) {

        this.amount = amount;
    }

    public void setTitle(String title) {

        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCurrency(String currency) {

        this.currency = currency;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * No uniqueness or range check is made on the id, so zero or negative values and repeats are
     * all stored.
     */
    public void setId(int id) {

        this.id = id;
    }
}
