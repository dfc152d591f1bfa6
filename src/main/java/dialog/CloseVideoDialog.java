/*
 * Full-screen, title-less confirmation dialog that hands the choice to a Callback2. Confirm calls
 * onConfirm and leaves the dialog showing; cancel calls onCancel and then dismisses it. Tapping
 * outside does not close it.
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

public class CloseVideoDialog extends Dialog {

    public Callback2 listener;
    public Button confirmButton;
    public Button cancelButton;
    public Context context;

    public CloseVideoDialog(Context context, Callback2 listener) {
        super(context, StyleIds.ExitDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LayoutIds.close_video_dialog);
        setCanceledOnTouchOutside(false);
        // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them
        // briefly without leaving immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        confirmButton = (Button) findViewById(ViewIds.dialog_confirm);
        cancelButton = (Button) findViewById(ViewIds.dialog_cancel);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public interface Callback2 {
        void onConfirm();

        void onCancel();
    }


    /**
     * Does not dismiss; the listener must close the dialog if confirming should end it.
     */
    public final void onConfirmClicked(View view) {
        listener.onConfirm();
    }

    public final void onCancelClicked(View view) {
        listener.onCancel();
        dismiss();
    }
}
