/*
 * Converts dp to whole device pixels, using the raw dp value when display metrics cannot be read.
 */
package app.sytarex;

import android.content.Context;

public abstract class DpUtil {
    public DpUtil() {
    }

    public static int dpToPx(Context ctx, float dp) {
        float scale;
        try {
            scale = ctx.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dp;
        }

        // Adding 0.5 before truncation rounds to nearest: 23 dp at density 2.75 gives 63.25 + 0.5
        // = 63.75, which becomes 63.
        return (int) (dp * scale + 0.5F);
    }
}
