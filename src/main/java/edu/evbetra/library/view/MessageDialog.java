/*
 * Builds a themed message dialog from a layout with an optional title, a message and two buttons.
 * Builder setters only store text, listeners and the layout id, and return the builder for
 * chaining. create() inflates the layout and asks createDialog for the instance, so subclasses can
 * supply their own dialog type; it then fills or hides the text views and wires both buttons.
 * Every view lookup is null-checked, so a layout given through setLayoutId may leave out any of
 * the four ids.
 */
package edu.evbetra.library.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import edu.evbetra.library.R;

public class MessageDialog extends Dialog {
    public MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 对应yjyx_dialog.xml的构建类
     */
    public static class Builder {
        private Context context;
        private String message,title;
        private String positiveText,negativeText;
        private OnClickListener positiveListener,negativeListener;
        private int layoutId;

        public Builder(Context context) {
            this.context = context;
            this.layoutId = R.layout.yjyx_dialog;
        }

        /**
         * 设置提示信息-文字resourceId
         */
        public Builder setMessage(int resId) {
            // The String cast expects a plain string resource, because getText returns styled text
            // as a CharSequence that is not a String.
            this.message = (String) context.getText(resId);
            return this;
        }

        /**
         * 设置positive button
         */
        public Builder setPositiveButton(int resId, OnClickListener listener) {
            this.positiveText = (String) context.getText(resId);
            this.positiveListener = listener;
            return this;
        }

        /**
         * 设置提示信息
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public MessageDialog create() {
            int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
            // instantiate the dialog with the custom Theme
            final LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(layoutId, null);
            final MessageDialog dialog = createDialog(context);
            // The content width is the screen width minus 200 pixels, for example 880 on a
            // 1080-pixel screen, and its height follows the content.
            dialog.setContentView(view, new ViewGroup.LayoutParams(widthPixels-200, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView text = view.findViewById(R.id.title);
            // A null or empty title hides the title view instead of leaving a blank line.
            if (!TextUtils.isEmpty(title) && text != null) {
                text.setText(title);
            }else if (text != null) {
                text.setVisibility(View.GONE);
            }
            text = view.findViewById(R.id.message);
            if (!TextUtils.isEmpty(message) && text != null) {
                text.setText(message);
            }else if (text != null) {
                text.setVisibility(View.GONE);
            }
            Button confirmButton = view.findViewById(R.id.confirm_btn);
            if (confirmButton != null) {
                if (!TextUtils.isEmpty(positiveText)) {
                    // Without positive text, the button keeps the label from the layout.
                    confirmButton.setText(positiveText);
                }
                // The listener is read from the builder at click time, so later setter calls on
                // the same builder change dialogs it already created.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A supplied listener replaces the default dismissal, so it must dismiss
                        // the dialog itself if the dialog should close.
                        if(positiveListener!=null){
                            positiveListener.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
                        }else{
                            dialog.dismiss();
                        }
                    }
                });
            }

            Button cancelButton = view.findViewById(R.id.cancel_btn);
            if (cancelButton != null) {
                if (!TextUtils.isEmpty(negativeText)) {
                    cancelButton.setText(negativeText);
                }
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(negativeListener!=null){
                            negativeListener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
                        }else{
                            dialog.dismiss();
                        }
                    }
                });
            }

            return dialog;
        }

        /**
         * Factory hook called by create(); subclasses override it to return their own
         * MessageDialog type with the same wiring.
         */
        @NonNull
        protected MessageDialog createDialog(Context context) {
            return new MessageDialog(context, R.style.dialog_style);
        }

        public Builder setTitle(int resId) {
            this.title = (String) context.getText(resId);
            return this;
        }

        public Builder setNegativeButton(int resId, OnClickListener listener) {
            this.negativeText = (String) context.getText(resId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLayoutId(int resId) {
            this.layoutId = resId;
            return this;
        }
    }

}
