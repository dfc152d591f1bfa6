/*
 * Shows a focusable PopupWindow at the bottom of the activity. It holds a multi-line EditText and
 * confirm and cancel buttons, and reports the trimmed text or a cancellation through Callback. The
 * constructor builds the views and adds a global layout listener on the content view that detects
 * the soft keyboard from the visible frame. It also registers for configuration changes, so the
 * popup is rebuilt with its hint, limit, text and visibility carried over. show3 starts the
 * content faded and lowered, then focuses the field and asks for the keyboard. dismiss2 hides the
 * keyboard and animates out before dismissing. keyboardShown is shared by the layout listener, the
 * show and dismiss paths and onPopupDismiss.
 */
package app.ui.keyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import resources.LayoutIds;
import resources.StyleIds;
import resources.ViewIds;

/**
 * 自定义文本输入弹出窗口
 */
public class CustomInputPopup {

    // 上下文对象
    public Activity activity;

    /**
     * 弹出窗口对象
     */
    public PopupWindow popupWindow;

    /**
     * initViews replaces these on every call, so a reference taken earlier still points at the
     * previous popup's views.
     */
    public EditText editText;
    public ScrollView scrollView;
    /**
     * Main-looper handler used for the delayed keyboard retry and the delayed keyboard-shown step;
     * clearing it removes both kinds of pending task.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public Callback callback;
    public DismissListener dismissListener;

    public String hint;
    /**
     * Any value of zero or below means no limit, because every check tests maxLength > 0.
     */
    public int maxLength = -1;
    /**
     * Reset to false by show3, dismissal and keyboard hiding; set to true only once
     * onKeyboardShown has run.
     */
    public boolean keyboardShown = false;

    /**
     * initViews must come before the layout listener, because a layout pass that detects the
     * keyboard reaches popupWindow through adjustForKeyboard.
     */
    public CustomInputPopup(Activity activity) {
        this.activity = activity;

        // 初始化
        initViews();

        // 设置全局布局变化监听
        addLayoutListener();

        // 确保布局配置改变时能够重新生成新的弹出窗口（如横竖屏切换）
        registerConfigListener();
    }

    /**
     * 监听配置变化时重建弹出窗口
     */
    public final void registerConfigListener() {
        // The callback stays registered with the activity; it removes itself only on the first
        // configuration change after the activity is destroyed.
        activity.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // The popup of a finished activity lets it go instead of rebuilding for it.
                if (activity.isDestroyed()) {
                    activity.unregisterComponentCallbacks(this);
                    return;
                }
                // Visibility and text are read before the rebuild, because the freshly inflated
                // EditText starts empty.
                boolean wasShowing = isShowing2();
                String text = editText != null ? editText.getText().toString() : null;
                // This dismissal also runs onPopupDismiss, so the DismissListener fires during a
                // rebuild even when the popup is shown again.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

                // 重新生成新的实例
                initViews();
                // hint and maxLength live in fields that initViews leaves alone, so they are
                // reapplied to the new EditText here.
                if (hint != null) setHint(hint);
                if (maxLength > 0) setMaxLength(maxLength);
                if (text != null) setText(text);

                // 如果已经显示
                if (wasShowing) show3();
            }

            @Override
            public void onLowMemory() {
                // ignore
            }
        });
    }

    /**
     * 初始化视图
     */
    public final void initViews() {

        // With no parent, the layout's root must itself be the ScrollView, or the cast below
        // fails.
        View root = LayoutInflater.from(activity).inflate(LayoutIds.kb_layout_custom_input, null);

        scrollView = (ScrollView) root;
        editText = root.findViewById(ViewIds.et_input);
        Button btnConfirm = root.findViewById(ViewIds.btn_confirm);
        Button btnCancel = root.findViewById(ViewIds.btn_cancel);

        // 禁止编辑框自动添加全屏输入
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The multi-line flag lets the field hold line breaks instead of treating Enter as a
        // single-line action.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setAlpha(0.7f);
        // Fades the field from 0.7 to full opacity over 300 ms on every rebuild.
        editText.animate().alpha(1.0f).setDuration(300).start();

        editText.setOnLongClickListener(this::onEditLongClick);

        // 根据输入长度更新提示颜色
        editText.addTextChangedListener(new TextWatcher() {
            // Each initViews creates a new watcher, so the throttle starts fresh after a rebuild.
            public long lastChangeTime = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes within 100 ms of the last handled one are skipped. With edits at 1000,
                // 1050 and 1120 ms, the one at 1050 leaves the hint color unchanged.
                long now = System.currentTimeMillis();
                // 限制处理频率
                if (now - lastChangeTime > 100) {

                    // With a limit of 10, a length of 10 turns the hint red, while a length of 9
                    // or no limit sets it gray.
                    if (maxLength > 0 && s.length() >= maxLength) {
                        editText.setHintTextColor(activity.getResources()
                                .getColor(android.R.color.holo_red_light));
                    } else if (maxLength > 0 && s.length() >= maxLength) {
                        Toast.makeText(activity, "已达到输入上限（" + maxLength + "字）",
                                Toast.LENGTH_SHORT).show();
                    } else editText.setHintTextColor(activity.getResources()
                            .getColor(android.R.color.darker_gray));

                    lastChangeTime = now;
                }
            }
        });

        int orientation = activity.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // 动态决定宽度
        int width;
        if (isLandscape) {
            // 横屏时设置为屏幕宽度的85%
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // For example, a 2400-pixel-wide screen gives a popup 2040 pixels wide.
            width = (int) (metrics.widthPixels * 0.85f); // 85%屏幕宽度
        } else {
            // 竖屏时使用全屏宽度
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // 创建 PopupWindow
        popupWindow = new PopupWindow(
                root,
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // 设置 PopupWindow 动画
        popupWindow.setAnimationStyle(StyleIds.CustomInputAnimation);

        // 设置 touch 监听器
        popupWindow.setTouchInterceptor(this::onPopupTouch);

        // Runs on every dismissal path: confirm, cancel, outside touch, and a configuration
        // rebuild.
        popupWindow.setOnDismissListener(this::onPopupDismiss);

        // 设置透明背景
        popupWindow.setBackgroundDrawable(activity.getDrawable(android.R.color.transparent));
        // The resize mode and INPUT_METHOD_NEEDED let the keyboard open while the popup has focus.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // 设置按钮点击事件
        btnConfirm.setOnClickListener(this::onConfirmClick);
        btnCancel.setOnClickListener(this::onCancelClick);
    }

    /**
     * 监听 PopupWindow 触摸事件，不拦截
     */
    public final boolean onPopupTouch(View v, MotionEvent event) {
        // Returning false lets every touch continue to the popup's normal handling.
        event.getAction();
        return false;
    }

    /**
     * 监听弹出窗口关闭事件
     */
    public final void onPopupDismiss() {
        // 更新键盘显示状态
        keyboardShown = false;

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * EditText长按监听（长按弹出复制粘贴菜单）
     */
    public final boolean onEditLongClick(View v) {

        // 全选
        editText.selectAll();

        // 显示自定义菜单
        showActionMenu();
        return true;
    }

    /**
     * 绑定确认按钮的点击事件
     */
    public final void onConfirmClick(View v) {
        // The callback is called before the exit animation; without a callback, the popup still
        // closes.
        String input = editText.getText().toString().trim();
        if (callback != null) {
            callback.onConfirm(input);
        }
        dismiss2();
    }

    /**
     * 绑定取消按钮的点击事件
     */
    public final void onCancelClick(View v) {
        if (callback != null) {
            callback.onCancel();
        }
        dismiss2();
    }

    /**
     * Reached through editText.post from show3, so the field is attached before focus and the
     * keyboard request.
     */
    public final void focusAndShowKeyboard() {
        // 确保获取焦点
        if (!editText.isFocused()) {
            editText.requestFocus();
        }

        // 设置光标位置到文本末尾（如果已有内容）
        String currentText = editText.getText().toString();
        if (!currentText.isEmpty()) {
            // 光标移动到末尾
            editText.setSelection(currentText.length());
        }

        // 显示键盘
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the implicit request is refused, any pending handler tasks are dropped and a forced
        // toggle is tried 100 ms later.
        boolean result = imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        if (!result) {
            // 如果显示失败，尝试延迟重试
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> toggleKeyboard(imm), 100);
        }

        // 确保弹窗完全可见
        if (popupWindow.getContentView().getAlpha() < 1.0f) {
            popupWindow.getContentView().animate().alpha(1.0f).translationY(0).setDuration(150).start();
        }
    }

    // 强制切换软键盘显示
    public static void toggleKeyboard(InputMethodManager imm) {
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 复制菜单监听
     */
    public final void onCopyClick(PopupWindow popupWindow, View v) {
        // Text is copied only when a range is selected; the menu closes whether or not anything
        // was copied.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start != end) {
            String selected = editText.getText().toString().substring(start, end);
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("text", selected));
            Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "请先选择文本", Toast.LENGTH_SHORT).show();
        }
        popupWindow.dismiss();
    }

    /**
     * 粘贴菜单监听
     */
    public final void onPasteClick(PopupWindow popupWindow, View v) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the text of the clip's first item is used; when start equals end, it is inserted at
        // the cursor rather than replacing a range.
        if (cm.hasPrimaryClip()) {
            CharSequence clip = cm.getPrimaryClip().getItemAt(0).getText();
            if (clip != null) {
                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();
                editText.getText().replace(start, end, clip.toString());
            }
        } else {
            Toast.makeText(activity, "剪贴板为空", Toast.LENGTH_SHORT).show();
        }
        popupWindow.dismiss();
    }

    /**
     * 设置回调接口
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 设置默认显示文本
     */
    public void setText(String text) {
        // The cursor is put after the last character so typing continues the given text.
        editText.setText(text);
        CharSequence sequence = editText.getText();
        if (sequence != null && sequence.length() > 0) {
            editText.setSelection(sequence.length());
        }
    }

    /**
     * 显示弹出窗口
     */
    public void show3() {

        // 未显示时在底部显示
        if (!popupWindow.isShowing()) {
            // In landscape the popup is 85% wide, so it is centered; in portrait it fills the
            // width.
            int gravity = isLandscape() ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM;

            // The start state is set only when the window newly opens; an already showing popup
            // just gets refocused.
            popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content), gravity, 0, 0);

            // 设置动画的初始状态
            popupWindow.getContentView().setAlpha(0);
            popupWindow.getContentView().setTranslationY(50);
        }

        // 键盘还没弹出
        keyboardShown = false;

        // 聚焦并弹出键盘
        editText.post(this::focusAndShowKeyboard);
    }

    /**
     * 隐藏弹出窗口
     */
    public void dismiss2() {
        // Does nothing when the popup is hidden; the keyboard and focus go first, then a 100 ms
        // fade and slide run before the real dismissal.
        if (popupWindow.isShowing()) {
            // 隐藏键盘
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            // 立即清除 EditText 的焦点
            editText.clearFocus();

            // 隐藏弹出窗口
            popupWindow.getContentView().animate()
                    .alpha(0)
                    .translationY(50)
                    .setDuration(100)
                    .withEndAction(this::dismissWindow)
                    .start();
        }
    }

    /**
     * 弹出窗口是否正在显示
     */
    public boolean isShowing2() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public final void dismissWindow() {
        popupWindow.dismiss();
        keyboardShown = false;
    }

    /**
     * 全局布局变化时检测键盘显示状态
     */
    public final void onLayoutChanged(View root) {
        // 检测键盘显示/隐藏
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int screenHeight = root.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;

        // 键盘显示状态判断
        if (keypadHeight > screenHeight / 5) {

            // 键盘已显示
            if (!keyboardShown) {
                // keyboardShown turns true only when this delayed task runs, so layout passes
                // within those 50 ms can each post another one.
                handler.postDelayed(() -> onKeyboardShown(keypadHeight, screenHeight), 50);
            }
        } else {
            // The popup is only moved back when the keyboard had been registered as shown, so
            // repeated layout passes do not restart the animation.
            if (keyboardShown) {
                // 键盘已隐藏，恢复窗口位置至底部
                popupWindow.getContentView().animate()
                        .translationY(0)
                        .setDuration(150)
                        .start();
                keyboardShown = false;
            }
        }
    }

    /**
     * Adjusts the position before the flag is set, so a hiding pass that comes later resets the
     * translation.
     */
    public final void onKeyboardShown(int keypadHeight, int screenHeight) {
        adjustForKeyboard(keypadHeight, screenHeight);
        keyboardShown = true;
    }

    /**
     * 添加布局变化监听
     */
    public final void addLayoutListener() {
        View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> this.onLayoutChanged(root));
    }

    /**
     * 键盘弹出时调整弹窗位置
     */
    public final void adjustForKeyboard(int keyboardHeight, int screenHeight) {
        // Both orientations reset the vertical offset over 150 ms; landscape also scrolls so the
        // bottom of the field is in view.
        if (isLandscape()) {
            // 横屏模式 - 使用平滑动画调整
            int[] location = new int[2];
            editText.getLocationOnScreen(location);
            editText.getHeight();

            popupWindow.getContentView().animate()
                    .translationY(0)
                    .setDuration(150)
                    .start();

            // 额外确保滚动到正确位置
            scrollView.post(this::scrollToBottom);
        } else {
            // 竖屏模式 - 传统处理
            popupWindow.getContentView().animate()
                    .translationY(0)
                    .setDuration(150)
                    .start();
        }
    }

    public final void scrollToBottom() {
        // Scrolls to the EditText's bottom edge in ScrollView coordinates, which brings its last
        // line into view.
        scrollView.scrollTo(0, editText.getBottom());
    }

    /**
     * 更新提示文本状态
     */
    public final void updateHint(int currentLength, int maxLength) {
        // Shows the stored hint, or a default prompt when none was set.
        if (hint != null) {
            editText.setHint(hint);
        } else {
            editText.setHint("请输入内容");
        }
    }

    /**
     * 当前是否为横屏
     */
    public final boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 显示操作菜单（复制、粘贴）
     */
    public final void showActionMenu() {
        // 填充自定义菜单视图
        View menuView = LayoutInflater.from(activity).inflate(LayoutIds.kb_layout_text_action_menu, null);

        // 宽高根据菜单内容自适应
        PopupWindow actionMenu = new PopupWindow(menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false); // 不可获取焦点，这个时候要通过EditText拿到焦点来打开键盘
        // The menu is not focusable, so the EditText keeps focus and the keyboard can stay open;
        // an outside touch closes it.
        actionMenu.setAnimationStyle(StyleIds.CustomInputAnimation);
        actionMenu.setTouchable(true);
        actionMenu.setOutsideTouchable(true);
        actionMenu.setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));

        // 获取菜单项并设置点击事件
        View copyBtn = menuView.findViewById(ViewIds.menu_copy);
        View pasteBtn = menuView.findViewById(ViewIds.menu_paste);

        copyBtn.setOnClickListener(v -> onCopyClick(actionMenu, v));
        pasteBtn.setOnClickListener(v -> onPasteClick(actionMenu, v));

        // 以EditText为锚点，显示菜单（在输入框上方）
        actionMenu.showAsDropDown(editText, 0, -editText.getHeight());
        editText.requestFocus();

        // 显示键盘
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 设置输入提示
     */
    public void setHint(String hint) {
        // Stored so that a configuration rebuild can apply it to the new EditText.
        this.hint = hint;
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    /**
     * 设置最大输入上限，或者取消输入上限
     */
    public void setMaxLength(int maxLength) {
        // A positive limit replaces every input filter with a single LengthFilter. Zero or below
        // clears all filters and restores the stored hint, which may be null.
        this.maxLength = maxLength;
        if (editText != null) {
            if (maxLength > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                // 初始状态设置
                updateHint(editText.getText().length(), maxLength);
            } else {
                editText.setFilters(new InputFilter[]{});
                editText.setHint(hint);
            }
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void onExtraHook() {
    }

    /**
     * 确认/取消按钮回调接口
     */
    public interface Callback {

        /**
         * 当点击确认按钮时调用
         */
        void onConfirm(String content);

        /**
         * 当点击取消按钮时调用
         */
        void onCancel();
    }

    /**
     * Called from onPopupDismiss on every dismissal, including the one during a configuration
     * rebuild.
     */
    public interface DismissListener {

        /**
         * 当弹出窗口关闭时调用
         */
        void onDismiss();
    }
}
