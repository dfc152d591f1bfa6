package com.mobile.auth.gatewayauth;

import android.content.Context;

/**
 * Stand-in for the phone-number sign-in SDK (not available here): taps on its sign-in page.
 */
public interface AuthUIControlClickListener {
    void onClick(String type, Context context, String params);
}
