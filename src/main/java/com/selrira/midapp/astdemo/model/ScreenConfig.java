/*
 * Groups the text and style strings for one screen in an inner ButtonLabels object, which the
 * outer constructor creates, so a new config starts with a non-null labels field. Callers read and
 * write each string through the inner getters and setters. Extra name-value pairs go into the free
 * variable map by changing the map itself.
 */
package com.selrira.midapp.astdemo.model;

import java.util.HashMap;
import java.util.Map;

public class ScreenConfig {

    /**
     * Inner and not static, so an instance needs an enclosing ScreenConfig, as in config.new
     * ButtonLabels(). The outer constructor makes one this way.
     */
    public class ButtonLabels {

        /**
         * Most strings start empty rather than null, so their getters return an empty string until
         * a setter runs. The two button label fields are the only ones with visible default text.
         */
        private String title = "";
        private String currencyTemplate = "";
        private String bgTitle = "";
        private String bgMain = "";
        private String frmTitle = "";
        private String bgMsg = "";
        private String frmMsg = "";
        private String text = "";
        private String bgButton1 = "";
        private String amountTemplate = "";
        private String accountTemplate = "";
        private String frmButton1 = "";
        private String messageClass = "";
        /**
         * Placeholder text returned until setLbButton1 is called. lbButton2 below has a matching
         * default.
         */
        private String lbButton1 = "Label Button1";
        private String bgButton2 = "";
        private String frmButton2 = "";
        private String lbButton2 = "Label Button2";
        /**
         * Private, assigned only here and never replaced, so getFreeVariables does not return
         * null. It is a HashMap, so putting an existing key replaces its value and iteration order
         * is not fixed.
         */
        private Map<String, String> freeVariables = new HashMap<>();

        public String getFrmButton1() {
            return frmButton1;
        }

        public String getBgButton2() {
            return bgButton2;
        }

        public String getFrmMsg() {
            return frmMsg;
        }

        public String getAmountTemplate() {
            return amountTemplate;
        }

        public String getText() {
            return text;
        }

        public String getMessageClass() {
            return messageClass;
        }

        public String getFrmButton2() {
            return frmButton2;
        }

        public String getAccountTemplate() {
            return accountTemplate;
        }

        public String getBgButton1() {

            return bgButton1;
        }

        public String getLbButton1() {
            return lbButton1;
        }

        public String getLbButton2() {

            return lbButton2;
        }

        public String getTitle() {

            return title;
        }

        public String getBgTitle() {

            return bgTitle;
        }

        public String getFrmTitle() {
            return frmTitle;
        }

        public String getBgMsg() {
            return bgMsg;
        }

        public String getCurrencyTemplate() {
            return currencyTemplate;
        }

        public String getBgMain() {
            return bgMain;
        }

        /**
         * Returns the live map, not a copy. There is no setter, so free variables are added by
         * changing the returned map.
         */
        public Map<String, String> getFreeVariables() {

            return freeVariables;
        }

        /**
         * Setters store the argument without a check, so passing null replaces the empty default
         * and the getter then returns null.
         */
        public void setFrmButton1(String frmButton1) {
            this.frmButton1 = frmButton1;
        }

        public void setBgButton2(String bgButton2) {
            this.bgButton2 = bgButton2;
        }

        public void setFrmMsg(String frmMsg) {
            this.frmMsg = frmMsg;
        }

        public void setAmountTemplate(String amountTemplate) {
            this.amountTemplate = amountTemplate;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setMessageClass(String messageClass) {
            this.messageClass = messageClass;
        }

        public void setFrmButton2(String frmButton2) {
            this.frmButton2 = frmButton2;
        }

        public void setAccountTemplate(String accountTemplate) {
            this.accountTemplate = accountTemplate;
        }

        public void setBgButton1(String bgButton1) {
            this.bgButton1 = bgButton1;
        }

        public void setLbButton1(String lbButton1) {
            this.lbButton1 = lbButton1;
        }

        public void setLbButton2(String lbButton2) {
            this.lbButton2 = lbButton2;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setBgTitle(String bgTitle) {
            this.bgTitle = bgTitle;
        }

        public void setFrmTitle(String frmTitle) {
            this.frmTitle = frmTitle;
        }

        public void setBgMsg(String bgMsg) {
            this.bgMsg = bgMsg;
        }

        public void setCurrencyTemplate(String currencyTemplate) {
            this.currencyTemplate = currencyTemplate;
        }

        public void setBgMain(String bgMain) {
            this.bgMain = bgMain;
        }
    }

    /**
     * Public and not final, so callers reach the labels directly as config.labels and can also
     * swap in another ButtonLabels.
     */
    public ButtonLabels labels;

    /**
     * Builds the single ButtonLabels owned by this config. It must run before any access through
     * labels.
     */
    public ScreenConfig() {

        labels = new ButtonLabels();
    }
}
