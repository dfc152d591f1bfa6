/*
 * Sets up the phone-number authentication helper when the application process starts: after the
 * base class initialises, it gets the helper with a listener whose token callbacks do nothing,
 * turns on its reporter logging and gives it authSdkInfo.
 */
package com.sdk;

import com.belvivo.kibistore.KibiApplication;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import java.util.Objects;

public class SdkApplication extends KibiApplication {
    public static String authSdkInfo = "YOUR_AUTH_SDK_INFO";

    @Override
    public void onCreate() {
        super.onCreate();
        Objects.requireNonNull(getPackageName());
        PhoneNumberAuthHelper phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(this, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
            }

            @Override
            public void onTokenFailed(String result) {
            }
        });
        phoneNumberAuthHelper.getReporter().setLoggerEnable(true);
        phoneNumberAuthHelper.setAuthSDKInfo(authSdkInfo);
    }
}
