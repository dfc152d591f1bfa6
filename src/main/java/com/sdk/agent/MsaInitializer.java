/*
 * Wraps the MSA SDK's init so that the callback fires only for a non-null supplier that reports
 * support; otherwise no callback comes at all.
 */
package com.sdk.agent;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Asks the MSA device-id SDK for the device's ids; the callback gets them when the device supports them.
 */
public abstract class MsaInitializer {

    public interface Callback {
        void onIds(IdSupplier supplier);
    }

    /**
     * logEnabled goes to the SDK; the other two options of the SDK's init are not used by this app.
     */
    public static void init(Context context, boolean logEnabled, boolean certEnabled, boolean asyncEnabled, Callback callback) {
        // Only logEnabled is forwarded; certEnabled and asyncEnabled are ignored.
        MdidSdkHelper.InitSdk(context, logEnabled, supplier -> {
            if (supplier != null && supplier.isSupported()) callback.onIds(supplier);
        });
    }
}
