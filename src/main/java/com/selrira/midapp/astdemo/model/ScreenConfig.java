package com.selrira.midapp.astdemo.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the texts for one screen. The labels are created in the constructor, so they are not null
 * unless someone reassigns the public field.
 */
public class ScreenConfig {

    /**
     * An inner class, not a static one. Each ButtonLabels needs an enclosing ScreenConfig, so it
     * cannot be created on its own.
     */
    public class ButtonLabels {

        /**
         * All text fields start as empty strings, never null, so callers can use them without a
         * null check. The two button labels are the exception.
         */
        private String title = "";
        private String subtitle = "";
        private String hint = "";
        private String footer = "";
        private String cancelText = "";
        private String confirmText = "";
        private String helpText = "";
        private String iconName = "";
        private String imageUrl = "";
        private String description = "";
        private String detail = "";
        private String heading = "";
        private String warning = "";
        /**
         * The button labels start with placeholder text instead of an empty string. A screen that
         * never sets them shows that placeholder.
         */
        private String button1Label = "Label Button1";
        private String prompt = "";
        private String extra = "";
        private String button2Label = "Label Button2";
        private Map<String, String> extras = new HashMap<>();

        public String getHeading() {
            return heading;
        }

        public String getPrompt() {
            return prompt;
        }

        public String getHelpText() {
            return helpText;
        }

        public String getDescription() {
            return description;
        }

        public String getIconName() {
            return iconName;
        }

        public String getWarning() {
            return warning;
        }

        public String getExtra() {
            return extra;
        }

        public String getDetail() {
            return detail;
        }

        public String getImageUrl() {

            return imageUrl;
        }

        public String getButton1Label() {
            return button1Label;
        }

        public String getButton2Label() {

            return button2Label;
        }

        public String getTitle() {

            return title;
        }

        public String getHint() {

            return hint;
        }

        public String getCancelText() {
            return cancelText;
        }

        public String getConfirmText() {
            return confirmText;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getFooter() {
            return footer;
        }

        /**
         * Returns the live map, not a copy. There is no setter, so extras are added by changing
         * the returned map.
         */
        public Map<String, String> getExtras() {

            return extras;
        }

        public void setHeading(String heading) {
            this.heading = heading;
        }

        public void setPrompt(String prompt) {
            this.prompt = prompt;
        }

        public void setHelpText(String helpText) {
            this.helpText = helpText;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setIconName(String iconName) {
            this.iconName = iconName;
        }

        public void setWarning(String warning) {
            this.warning = warning;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setButton1Label(String button1Label) {
            this.button1Label = button1Label;
        }

        public void setButton2Label(String button2Label) {
            this.button2Label = button2Label;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public void setCancelText(String cancelText) {
            this.cancelText = cancelText;
        }

        public void setConfirmText(String confirmText) {
            this.confirmText = confirmText;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }
    }

    public ButtonLabels labels;

    public ScreenConfig() {

        labels = new ButtonLabels();
    }
}
