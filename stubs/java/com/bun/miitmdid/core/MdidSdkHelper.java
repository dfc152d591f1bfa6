package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

/**
 * Stand-in for the MSA device-id SDK, which reads the phone's anonymous device id (OAID) from the system. This JVM
 * has no such system service; the stand-in device has one OAID, made when it is first asked for, and answers on a
 * thread of its own as the SDK does.
 */
public abstract class MdidSdkHelper {
    public static String deviceOaid;

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        synchronized (MdidSdkHelper.class) {
            if (deviceOaid == null) deviceOaid = UUID.randomUUID().toString();
        }
        String oaid = deviceOaid;
        new Thread(() -> listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                // Always true here, whereas the SDK reports false on phones that offer no OAID.
                return true;
            }

            @Override
            public String getOAID() {
                return oaid;
            }
        })).start();
        return 0;
    }
}
