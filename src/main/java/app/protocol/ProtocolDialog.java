/*
 * Shows a consent dialog for the user agreement and privacy pages and keeps the user's acceptance
 * in shared preferences. show() is the entry point: unless read-only, a stored acceptance makes it
 * call the listener's onAccept at once; otherwise it builds the dialog and calls setupViews. The
 * constructor picks page URLs for the app variant and writes them into the static fields, so later
 * calls to show read the last selection. Accepting stores the flag and notifies the listener.
 * Declining shows a toast and ends the app three seconds later.
 */
package app.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenravio.protocol.Snake_Year_ProtocolActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.StyleIds;
import resources.ViewIds;

public class ProtocolDialog extends Dialog {
    /**
     * Defaults that show reads before any dialog exists; the constructor overwrites all three for
     * a known variant.
     */
    public static String agreementUrl = "http://www.studio-a.example/privacy/2.html";
    public static String privacyUrl = "http://www.studio-a.example/privacy/index.html";
    public static String childrenPrivacyUrl = "http://www.studio-a.example/privacy/3.html";

    public Activity activity;
    public AlertDialog alertDialog;
    public ProtocolListener listener;
    /**
     * When true, the dialog only displays the links and a close button, and show ignores any
     * stored acceptance.
     */
    public boolean readOnly = false;

    /**
     * Per-instance copies that the link handlers pass to the page activity.
     */
    public String userAgreementUrl;
    public String privacyPolicyUrl;
    public String childrenPolicyUrl;
    public String thirdPartyListUrl;

    public ProtocolDialog(Activity activity, String agreementUrl, String privacyUrl, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        // Select the policy URLs for the app variant named by the package_app resource.
        String pkg = activity.getString(StringIds.package_app);
        // A package_app value matching no case leaves the static URLs as they were, including any
        // set by an earlier dialog; "sankuo2" differs from "sankuo" only in using https for the
        // privacy page.
        switch (pkg) {
            case "chenyuan":
                ProtocolDialog.agreementUrl = "http://www.studio-a.example/privacy/2.html";
                ProtocolDialog.privacyUrl = "http://www.studio-a.example/privacy/index.html";
                ProtocolDialog.childrenPrivacyUrl = "http://www.studio-a.example/privacy/3.html";
                break;
            case "s80":
                ProtocolDialog.agreementUrl = "http://www.studio-b.example/privacy/2.html";
                ProtocolDialog.privacyUrl = "http://www.studio-b.example/privacy/index.html";
                ProtocolDialog.childrenPrivacyUrl = "http://www.studio-b.example/privacy/3.html";
                break;
            case "sankuo":
                ProtocolDialog.agreementUrl = "http://www.studio-c.example/support/2.html";
                ProtocolDialog.privacyUrl = "http://www.studio-c.example/support/1.html";
                ProtocolDialog.childrenPrivacyUrl = "http://www.studio-c.example/support/3.html";
                break;
            case "sankuo2":
                ProtocolDialog.agreementUrl = "http://www.studio-c.example/support/2.html";
                ProtocolDialog.privacyUrl = "https://www.studio-c.example/support/1.html";
                ProtocolDialog.childrenPrivacyUrl = "http://www.studio-c.example/support/3.html";
                break;
        }

        // Copied after the switch, so they reflect the variant just selected.
        this.userAgreementUrl = ProtocolDialog.agreementUrl;
        this.privacyPolicyUrl = ProtocolDialog.privacyUrl;
        this.childrenPolicyUrl = ProtocolDialog.childrenPrivacyUrl;
        // No variant has a page of its own for the third-party sharing list; it is part of the privacy policy.
        this.thirdPartyListUrl = ProtocolDialog.privacyUrl;
        // The visible UI is this separate AlertDialog, not the Dialog superclass; without cancel
        // or outside-touch dismissal the user must press a button.
        this.alertDialog = new AlertDialog.Builder(activity).create();
        this.alertDialog.setCancelable(false);
        this.alertDialog.setCanceledOnTouchOutside(false);
        this.alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    public static Activity getActivity(ProtocolDialog instance) {
        return instance.activity;
    }

    public static ProtocolListener getListener(ProtocolDialog instance) {
        return instance.listener;
    }

    /**
     * Exit goes through scheduleExit, so it happens after a delay rather than at once.
     */
    public static void exitApp(ProtocolDialog instance) {
        instance.scheduleExit();
    }

    /**
     * Mode 0 is MODE_PRIVATE; a missing key reads as not accepted. The file and key match
     * saveAcceptance.
     */
    public static boolean isProtocolAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("npcprotocol", 0);
        return prefs.getBoolean("npcprotocolstate", false);
    }

    public static void show(Activity activity, boolean readOnly, ProtocolListener listener) {
        // A read-only request always shows the dialog, even after acceptance, since its purpose is
        // to let the user view the pages again.
        if (!readOnly && isProtocolAccepted(activity) && listener != null) {
            listener.onAccept();
            return;
        }

        String agreementUrl = ProtocolDialog.agreementUrl;
        String privacyUrl = ProtocolDialog.privacyUrl;
        // The dialog appears only when both URLs are non-empty; with the initial defaults both
        // are, so this path runs.
        if (agreementUrl != null && agreementUrl.length() != 0) {
            if (privacyUrl != null && privacyUrl.length() != 0) {
                ProtocolDialog dialog = new ProtocolDialog(activity, agreementUrl, privacyUrl, StyleIds.permission_dialog);
                // setupViews must come after these assignments: it reads readOnly for button
                // visibility, and the OK handler reads listener.
                dialog.activity = activity;
                dialog.readOnly = readOnly;
                dialog.listener = listener;
                dialog.setupViews();
                return;
            }
            // A non-null but empty privacy URL skips the dialog and counts as accepted.
            if (privacyUrl != null) {
                listener.onAccept();
            }
            return;
        }
        // An empty or null agreement URL skips the dialog entirely and treats the user as having
        // accepted.
        if (listener != null) {
            listener.onAccept();
        }
    }

    @Override
    public void dismiss() {
        // Only the inner AlertDialog is closed; exceptions from closing it are printed rather than
        // thrown to the click handler.
        Dialog dialog = this.alertDialog;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void setupViews() {
        // The window's content is replaced only after show(), so the custom layout stands in for
        // the default AlertDialog content; the transparent ColorDrawable lets the layout's own
        // background show.
        this.alertDialog.show();
        Window window = this.alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setContentView(LayoutIds.protocol_confirm_layout);

        Button cancelButton = (Button) UiUtils.findView(window, ViewIds.ly_protocol_cancel);
        Button okButton = (Button) UiUtils.findView(window, ViewIds.ly_protocol_ok);
        Button closeButton = (Button) UiUtils.findView(window, ViewIds.ly_close);
        TextView tipText = (TextView) UiUtils.findView(window, ViewIds.ly_tip);
        TextView regText = (TextView) UiUtils.findView(window, ViewIds.ly_reg_txt);
        TextView privateText = (TextView) UiUtils.findView(window, ViewIds.ly_private_agreement_protocal);
        TextView childrenText = (TextView) UiUtils.findView(window, ViewIds.ly_children_agreement_protocal);
        TextView thirdText = (TextView) UiUtils.findView(window, ViewIds.ly_third_url);

        // Read-only mode leaves just the close button, so no choice is recorded.
        if (readOnly) {
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
        }

        // Decline closes the dialog, shows the toast and schedules the exit; nothing is written to
        // preferences.
        cancelButton.setOnClickListener(v -> {
            dismiss();
            UiUtils.showToast(ProtocolDialog.getActivity(ProtocolDialog.this), "亲爱的玩家，感谢您的下载和体验，游戏即将退出。");
            ProtocolDialog.exitApp(ProtocolDialog.this);
        });

        closeButton.setOnClickListener(v -> dismiss());

        // Acceptance is saved before the listener runs, so a later non-read-only show takes the
        // early return in show.
        okButton.setOnClickListener(v -> {
            dismiss();
            saveAcceptance(true);
            if (ProtocolDialog.getListener(ProtocolDialog.this) != null) {
                ProtocolDialog.getListener(ProtocolDialog.this).onAccept();
            }
        });

        regText.setOnClickListener(this::openUserAgreement);
        privateText.setOnClickListener(this::openPrivacyPolicy);
        childrenText.setOnClickListener(this::openChildrenPolicy);
        thirdText.setOnClickListener(this::openThirdPartyList);
    }

    /**
     * Posts to the main looper with a 3000 ms delay, leaving the toast visible; finish() closes
     * the activity and System.exit(0) then ends the process.
     */
    public final void scheduleExit() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ProtocolDialog.getActivity(ProtocolDialog.this).finish();
                    System.exit(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 3000L);
    }

    /**
     * The four link handlers differ only in which URL field and fixed page title they pass to the
     * page activity.
     */
    public final void openUserAgreement(View view) {
        Snake_Year_ProtocolActivity.launch(activity, userAgreementUrl, "用户协议");
    }

    public final void openPrivacyPolicy(View view) {
        Snake_Year_ProtocolActivity.launch(activity, privacyPolicyUrl, "隐私政策");
    }

    public final void openChildrenPolicy(View view) {
        Snake_Year_ProtocolActivity.launch(activity, childrenPolicyUrl, "儿童隐私保护规则");
    }

    public final void openThirdPartyList(View view) {
        Snake_Year_ProtocolActivity.launch(activity, thirdPartyListUrl, "第三方信息共享清单");
    }

    /**
     * commit() writes synchronously, so the flag is stored by the time the listener is notified;
     * passing false would clear an earlier acceptance.
     */
    public void saveAcceptance(boolean accepted) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("npcprotocol", 0).edit();
        editor.putBoolean("npcprotocolstate", accepted);
        editor.commit();
    }
}
