/*
 * Replaces Kotlin's JDK7 platform implementation so that the default Random depends on the Android
 * SDK level. SdkVersion reads Build.VERSION.SDK_INT by reflection when its class is initialized.
 * It keeps null when the class or field is missing, the value is not an Integer, or it is not
 * positive. defaultPlatformRandom asks supportsApiLevel(34) and returns PlatformThreadLocalRandom
 * on success, otherwise the superclass choice.
 */
package app.compat;

import java.lang.reflect.Field;

import kotlin.internal.jdk7.JDK7PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

/**
 * 兼容提供者，根据系统 SDK 版本选择实现
 */
public class CompatProvider extends JDK7PlatformImplementations {

    public static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        /**
         * Computed once, during class initialization; every later supportsApiLevel call reuses
         * this cached value.
         */
        public static final Integer sdkInt = getSdkInt();

        private static Integer getSdkInt() {
            Integer sdkInt = null;
            try {
                // 通过反射读取 Build.VERSION.SDK_INT
                Class<?> VERSION = Class.forName("android.os.Build$VERSION");
                Field SDK_INT = VERSION.getField("SDK_INT");
                Object ret = SDK_INT.get(null);
                if (ret instanceof Integer) {
                    sdkInt = (Integer) ret;
                }
            } catch (Throwable ignore) {}

            // A zero or negative reading is treated like no reading, so 0 becomes null.
            return sdkInt != null && sdkInt > 0 ? sdkInt : null;
        }
    }

    public final boolean supportsApiLevel(int apiLevel) {
        // An unknown level counts as supporting every API level, so defaultPlatformRandom then picks
        // PlatformThreadLocalRandom.
        return SdkVersion.sdkInt == null || SdkVersion.sdkInt >= apiLevel;
    }

    /**
     * API 34 及以上（或版本未知）时使用新实现
     */
    @Override
    public Random defaultPlatformRandom() {
        if (supportsApiLevel(34)) {
            return new PlatformThreadLocalRandom();
        } else {
            return super.defaultPlatformRandom();
        }
    }
}
