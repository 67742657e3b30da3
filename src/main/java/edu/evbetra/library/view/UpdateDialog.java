/*
 * Shows a forced-update prompt as a MessageDialog whose instance is this subclass, built through
 * UpdateBuilder so the inherited create() wiring applies. createUpdateDialog fixes the layout,
 * button labels and title, and takes the message and both listeners. On show, it paints the title
 * and confirm button red and sets a static error icon, which is replaced by an animated vector
 * icon on Lollipop and later. dismiss stops that animation.
 */
package edu.evbetra.library.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.R;

/**
 * 强制更新的提示框
 */
public class UpdateDialog extends MessageDialog {
    private AnimatedVectorDrawable iconAnimation;


    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The returned dialog is always an UpdateDialog, since UpdateBuilder overrides createDialog.
     */
    public static Dialog createUpdateDialog(Context context, DialogInterface.OnClickListener updateListener, DialogInterface.OnClickListener quitListener, String message) {

        MessageDialog.Builder updateBuilder = new UpdateBuilder(context)
                .setLayoutId(R.layout.dialog_update)
                .setPositiveButton(R.string.update_now, updateListener)
                .setNegativeButton(R.string.quit, quitListener)
                .setMessage(message)
                .setTitle(R.string.update_version_force);

        return updateBuilder.create();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startIconAnimation() {

        // Context.getDrawable exists from API 21, matching the annotation. The cast requires the
        // resource to be an animated vector.
        iconAnimation = (AnimatedVectorDrawable) getContext().getDrawable(R.drawable.force_update);
        if (iconAnimation != null) {

            ImageView ivIc = findViewById(R.id.iv_ic);
            ivIc.setImageDrawable(iconAnimation);

            iconAnimation.start();

        }

    }

    @Override
    public void dismiss() {
        // 停止图标动画
        if (iconAnimation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconAnimation.stop();
        }
        super.dismiss();
    }

    @Override
    public void show() {
        //重设置所有颜色为红色
        Drawable update_warn = getContext().getResources().getDrawable(R.drawable.ic_error);
        // The dialog_update layout must contain iv_ic, title and confirm_btn, because these
        // lookups are used without null checks.
        ImageView ivIc = findViewById(R.id.iv_ic);
        ivIc.setImageDrawable(update_warn);

        ((TextView) findViewById(R.id.title)).setTextColor(Color.RED);
        ((Button) findViewById(R.id.confirm_btn)).setTextColor(Color.RED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startIconAnimation();
        }
        super.show();
    }

    static class UpdateBuilder extends MessageDialog.Builder {

        public UpdateBuilder(Context context) {
            super(context);
        }

        @NonNull
        @Override
        protected MessageDialog createDialog(Context context) {
            return new UpdateDialog(context, R.style.dialog_style);
        }
    }
}
