/*
 * Handles the exit confirmation dialog: confirming finishes the current activity and ends the
 * process with System.exit(0), while cancelling does nothing.
 */
package app.game;

import dialog.ExitDialog;

public class ExitDialogListener implements ExitDialog.Callback2 {
    private final ExitTask task;

    public ExitDialogListener(ExitTask task) {
        this.task = task;
    }

    @Override
    public void onConfirm() {
        SdkBridge.currentActivity.finish();
        System.exit(0);
    }

    @Override
    public void onCancel() {

    }
}
