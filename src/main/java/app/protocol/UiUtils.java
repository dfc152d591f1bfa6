/*
 * Static helpers the protocol dialog uses to show short toasts and to look up views inside a
 * dialog window.
 */
package app.protocol;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public abstract class UiUtils {
    public static void showToast(final Context context, final String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static View findView(Window window, int viewId) {
        return window.findViewById(viewId);
    }
}
