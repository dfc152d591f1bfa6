/*
 * Shows an ExitDialog over SdkBridge.currentActivity when the adapter calls onExit, and
 * ExitDialogListener decides whether the process ends.
 */
package app.game;

import app.sdk.ExitCallback;

import dialog.ExitDialog;

public class ExitTask extends ExitCallback {
    private final SdkBridge bridge;

    public ExitTask(SdkBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onExit() {
        ExitDialog dialog = new ExitDialog(SdkBridge.currentActivity, new ExitDialogListener(this));
        dialog.show();
    }
}
