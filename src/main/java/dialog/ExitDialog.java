/*
 * Full-screen exit confirmation dialog that works like CloseVideoDialog but has its own layout and
 * anonymous click listeners. Confirm calls only the listener's onConfirm; cancel calls onCancel
 * and dismisses. getListener exposes the callback of a given dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import resources.LayoutIds;
import resources.StyleIds;
import resources.ViewIds;

public class ExitDialog extends Dialog {

    public Callback2 listener;

    public ExitDialog(Context context, Callback2 listener) {
        super(context, StyleIds.ExitDialog);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns whatever listener was passed to the constructor, null included.
     */
    public static Callback2 getListener(ExitDialog dialog) {
        return dialog.listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which is why it comes right after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LayoutIds.exit_dialog);
        // Only outside taps are blocked; the back key can still cancel the dialog, and that path
        // calls neither listener method.
        setCanceledOnTouchOutside(false);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        confirmButton = (Button) findViewById(ViewIds.dialog_confirm);
        cancelButton = (Button) findViewById(ViewIds.dialog_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after confirm; closing it is up to the listener.
                listener.onConfirm();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                ExitDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public interface Callback2 {
        void onConfirm();

        void onCancel();
    }

    public Button confirmButton;
    public Button cancelButton;
    public Context context;

}
