/*
 * Shows the update-available message dialog with an icon that animates on Lollipop and later. show
 * first puts a static download icon into the iv_ic image view, then on API 21 and up swaps in the
 * animated vector drawable and starts it. dismiss stops that animation before closing. The static
 * create method sets the title, message and update-now and next-time buttons through the nested
 * builder, whose createDialog returns this class.
 */
package edu.evbetra.library.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.ImageView;

import edu.evbetra.library.R;

public class OptionalUpdateDialog extends MessageDialog {


    public OptionalUpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private AnimatedVectorDrawable animatedIcon;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startIconAnimation() {
        Log.i("====_UpdateDialog", "startAnim: ");
        // Context.getDrawable(int) needs API 21, hence the RequiresApi annotation and the SDK
        // checks in show and dismiss.
        animatedIcon = (AnimatedVectorDrawable) getContext().getDrawable(R.drawable.update);
        if (animatedIcon != null) {
            ImageView view = findViewById(R.id.iv_ic);
            view.setImageDrawable(animatedIcon);
            animatedIcon.start();
        }
    }

    @Override
    public void dismiss() {
        // animatedIcon is set only after show has run on API 21 or later, so before that there is
        // nothing to stop.
        if (animatedIcon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animatedIcon.stop();
        }
        super.dismiss();
    }

    @Override
    public void show() {
        // The static icon goes in first so lower API levels still show an image; on 21 and later
        // it is replaced right away.
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_file_download);
        ImageView view = findViewById(R.id.iv_ic);
        view.setImageDrawable(drawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            startIconAnimation();

        }
        super.show();
    }

    /**
     * Builds the dialog through UpdateDialogBuilder, so the result is an OptionalUpdateDialog and its
     * show and dismiss overrides apply.
     */
    public static Dialog create(Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener notNowlistener, String description) {
        return new UpdateDialogBuilder(context)
                .setLayoutId(R.layout.dialog_update)
                .setPositiveButton(R.string.update_now, okListener)
                .setNegativeButton(R.string.next_time, notNowlistener)
                .setMessage(description)
                .setTitle(R.string.update_version)
                .create();
    }

    static class UpdateDialogBuilder extends MessageDialog.Builder {

        public UpdateDialogBuilder(Context context) {
            super(context);
        }

        @NonNull
        @Override
        protected MessageDialog createDialog(Context context) {
            // Every dialog this builder makes uses the dialog_style theme.
            return new OptionalUpdateDialog(context, R.style.dialog_style);
        }
    }
}
