package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the phone-number sign-in SDK (not available here): the listener of its answers, JSON texts.
 */
public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
