/*
 * Shows a modal loading indicator in one of two modes chosen at construction: a plain message
 * layout when no drawable is given, or a frame animation that can be centered over an anchor view
 * and stays up for a minimum time. In animated mode, showAtView records the anchor and the show
 * time, onWindowFocusChanged positions the window and starts the animation, and dismiss defers the
 * real dismissal until the minimum time has passed. A main-looper handler holds that deferred
 * dismissal, and the next show clears it.
 */
package edu.evbetra.library.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.R;

/**
 * 指定了特殊的加载动画的加载Dialog,重写了show()方法
 */
public class LoadingDialog extends Dialog {
    /**
     * loading的最小显示时间
     */
    private long minShowTime;
    /**
     * 记录锚点view，使动画位于view中心点，即可指定打开view的位置，如为null则位置在屏幕中央
     */
    private View anchorView;
    private AnimationDrawable animation;
    private Context context;
    /**
     * dialog show的时间戳记录
     */
    private long shownAt;
    /**
     * 是否简单显示形式，无动画loading，默认为false
     */
    private boolean simpleMode;
    TextView messageView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A src of 0 selects simple mode. Any other id must resolve to an AnimationDrawable, since the
     * background is cast to one, and only in that branch are context and minShowTime set.
     */
    public LoadingDialog(Context context, int themeResId, @DrawableRes int src) {
        super(context, themeResId);
        if (src == 0) {
            simpleMode = true;
            View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.loading_dialog_old, null);
            setContentView(view);
            messageView = view.findViewById(R.id.tv_loading);
        } else {
            this.context = context;
            View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.loading_dialog, null);
            setContentView(view);
            ImageView ivLoading = view.findViewById(R.id.iv_loading);
            ivLoading.setBackgroundResource(src);
            animation = (AnimationDrawable) ivLoading.getBackground();
            // Read as milliseconds, since dismiss compares it with System.currentTimeMillis.
            minShowTime = context.getResources().getInteger(R.integer.default_dialog_live_time_span);
        }
    }


    /**
     * Does nothing in simple mode, where animation is null. A null anchor skips the repositioning
     * in onWindowFocusChanged.
     */
    public void showAtView(View anchorView) {
        if (animation != null) {
            // A delayed dismiss still pending from an earlier show must not close this one.
            handler.removeCallbacksAndMessages(null);
            this.anchorView = anchorView;
            this.shownAt = System.currentTimeMillis();
            super.show();
        }
    }

    /**
     * Dismissing a dialog that is not showing is ignored; one shown but not yet attached to its
     * window is dismissed too.
     */
    @Override
    public void dismiss() {
        if (isShowing()) {
            if (simpleMode) {
                super.dismiss();
            } else {
                // Time still owed before the minimum is reached. For example, minShowTime 800,
                // shown at 1000 and dismissed at 1300 gives 500, so the real dismiss runs 500 ms
                // later; zero or less dismisses at once.
                long gapTime = minShowTime + shownAt - System.currentTimeMillis();
                if (gapTime > 0) {
                    // A show() before it fires cancels the delayed dismiss.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.super.dismiss();
                        }
                    }, gapTime);
                } else {
                    super.dismiss();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs on both gaining and losing focus, repositioning the window and starting the
        // animation each time.
        if (!simpleMode) {
            if (anchorView != null && animation != null) {
                int[] anchorViewLocation = new int[2];//anchorView纵横坐标数组
                anchorView.getLocationInWindow(anchorViewLocation);//定位anchorView位置
                Window window = getWindow();
                window.setGravity(Gravity.LEFT | Gravity.TOP);//Dialog位置以左上角为准
                View decorView = window.getDecorView();//dialog的最外层view
                Rect outRect = new Rect();
                decorView.getWindowVisibleDisplayFrame(outRect);
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Centers the dialog on the anchor. An anchor at x 100 that is 200 wide, with a
                // dialog 120 wide, gives 100 + 100 - 60 = 140.
                attributes.x = anchorViewLocation[0] + anchorView.getWidth() / 2 - decorView.getWidth() / 2;
                attributes.y = anchorViewLocation[1] + anchorView.getHeight() / 2 - decorView.getHeight() / 2 - outRect.top;//系统状态栏的高度需要减去
                window.setAttributes(attributes);
            }

            if (animation != null) {
                animation.start();
            }
        }

    }

    @Override
    public void show() {
        if (simpleMode) {
            super.show();
        } else {
            showAtView(null);
        }
    }
}
