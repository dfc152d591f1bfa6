/*
 * Each setter records its arguments as text under its own method name and configures nothing else;
 * calling a setter again replaces its entry, and create hands the builder's own map to the config
 * rather than a copy.
 */
package com.mobile.auth.gatewayauth;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone-number sign-in SDK (not available here): the look of its sign-in page. The stand-in page
 * shows none of it; the builder keeps each setting by name.
 */
public class AuthUIConfig {
    public final Map<String, String> settings;

    AuthUIConfig(Map<String, String> settings) {
        this.settings = settings;
    }

    public static class Builder {
        public final Map<String, String> settings = new LinkedHashMap<>();

        Builder put(String name, Object... values) {
            // A String[] argument becomes the varargs array itself, so setPrivacyConectTexts(new
            // String[]{"a", "b"}) stores "[a, b]", while setAppPrivacyColor(1, 2) stores "[1, 2]".
            settings.put(name, Arrays.deepToString(values));
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return put("setAppPrivacyOne", name, url);
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            return put("setAppPrivacyTwo", name, url);
        }

        public Builder setAppPrivacyThree(String name, String url) {
            return put("setAppPrivacyThree", name, url);
        }

        public Builder setAppPrivacyColor(int base, int color) {
            return put("setAppPrivacyColor", base, color);
        }

        public Builder setPrivacyConectTexts(String[] texts) {
            return put("setPrivacyConectTexts", texts);
        }

        public Builder setPrivacyOperatorIndex(int index) {
            return put("setPrivacyOperatorIndex", index);
        }

        public Builder setPrivacyState(boolean checked) {
            return put("setPrivacyState", checked);
        }

        public Builder setNavHidden(boolean hidden) {
            return put("setNavHidden", hidden);
        }

        public Builder setNavReturnHidden(boolean hidden) {
            return put("setNavReturnHidden", hidden);
        }

        public Builder setDialogBottom(boolean bottom) {
            return put("setDialogBottom", bottom);
        }

        public Builder setProtocolAction(String action) {
            return put("setProtocolAction", action);
        }

        public Builder setPackageName(String packageName) {
            return put("setPackageName", packageName);
        }

        public Builder setNavColor(int color) {
            return put("setNavColor", color);
        }

        public Builder setWebNavColor(int color) {
            return put("setWebNavColor", color);
        }

        public Builder setSwitchOffsetY_B(int offset) {
            return put("setSwitchOffsetY_B", offset);
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            return put("setSwitchAccHidden", hidden);
        }

        public Builder setSwitchAccText(String text) {
            return put("setSwitchAccText", text);
        }

        public Builder setSwitchAccTextSizeDp(int size) {
            return put("setSwitchAccTextSizeDp", size);
        }

        public Builder setSwitchAccTextColor(int color) {
            return put("setSwitchAccTextColor", color);
        }

        public Builder setLogoHidden(boolean hidden) {
            return put("setLogoHidden", hidden);
        }

        public Builder setLogoOffsetY(int offset) {
            return put("setLogoOffsetY", offset);
        }

        public Builder setLogoImgPath(String path) {
            return put("setLogoImgPath", path);
        }

        public Builder setLogoWidth(int width) {
            return put("setLogoWidth", width);
        }

        public Builder setLogoHeight(int height) {
            return put("setLogoHeight", height);
        }

        public Builder setLogoScaleType(android.widget.ImageView.ScaleType type) {
            return put("setLogoScaleType", type);
        }

        public Builder setNumFieldOffsetY(int offset) {
            return put("setNumFieldOffsetY", offset);
        }

        public Builder setNumberSizeDp(int size) {
            return put("setNumberSizeDp", size);
        }

        public Builder setLogBtnWidth(int width) {
            return put("setLogBtnWidth", width);
        }

        public Builder setLogBtnMarginLeftAndRight(int margin) {
            return put("setLogBtnMarginLeftAndRight", margin);
        }

        public Builder setLogBtnHeight(int height) {
            return put("setLogBtnHeight", height);
        }

        public Builder setLogBtnTextSizeDp(int size) {
            return put("setLogBtnTextSizeDp", size);
        }

        public Builder setLogBtnBackgroundPath(String path) {
            return put("setLogBtnBackgroundPath", path);
        }

        public Builder setLogBtnOffsetY(int offset) {
            return put("setLogBtnOffsetY", offset);
        }

        public Builder setSloganText(String text) {
            return put("setSloganText", text);
        }

        public Builder setSloganOffsetY(int offset) {
            return put("setSloganOffsetY", offset);
        }

        public Builder setSloganTextSizeDp(int size) {
            return put("setSloganTextSizeDp", size);
        }

        public Builder setPageBackgroundPath(String path) {
            return put("setPageBackgroundPath", path);
        }

        public Builder setAuthPageActIn(String in, String out) {
            return put("setAuthPageActIn", in, out);
        }

        public Builder setAuthPageActOut(String in, String out) {
            return put("setAuthPageActOut", in, out);
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            return put("setVendorPrivacyPrefix", prefix);
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            return put("setVendorPrivacySuffix", suffix);
        }

        public Builder setDialogWidth(int width) {
            return put("setDialogWidth", width);
        }

        public Builder setDialogHeight(int height) {
            return put("setDialogHeight", height);
        }

        public Builder setScreenOrientation(int orientation) {
            return put("setScreenOrientation", orientation);
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(settings);
        }
    }
}
