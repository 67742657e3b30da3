/*
 * Base activity that owns one lazily created loading dialog and wires shared toolbar behaviour.
 * Subclasses call showLoading or showDefaultLoading before work and dismissLoading after, and the
 * same dialog instance is reused across calls. On every onResume it reapplies the current title to
 * any TextView with id android.R.id.title and routes clicks on action_back to finish. Layouts that
 * include those ids get both behaviours without extra code.
 */
package edu.evbetra.wrongbook.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import edu.evbetra.library.view.LoadingDialog;
import edu.evbetra.wrongbook.R;

/**
 * 基类
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The image screens send their results with this signature permission, and their receivers
     * take broadcasts only from senders that hold it, so other apps can neither send nor read them.
     */
    public static final String RESULT_PERMISSION = "edu.evbetra.wrongbook.permission.IMAGE_RESULT";

    /**
     * Created on the first showLoading and kept for the activity's life; null until then, which
     * dismissLoading tolerates.
     */
    private LoadingDialog loadingDialog;

    protected synchronized void showLoading(final boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.style.loadingdialogstyle, R.drawable.loading_dialjog_anim);
            // Back-key cancel is fixed at creation; only the touch-outside rule below follows the
            // argument on each call.
            loadingDialog.setCancelable(true);
        }
        loadingDialog.setCanceledOnTouchOutside(cancelable);
        if (!loadingDialog.isShowing()) {
            // A BadTokenException from show is caught and dropped, so the dialog stays hidden and
            // the caller is not told.
            try {
                loadingDialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    protected synchronized void showDefaultLoading() {
        showLoading(false);
    }

    protected void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing() ) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so a title set before the layout existed still reaches the
        // custom title view.
        setTitle(getTitle());
        // 统一处理返回按钮
        View view = findViewById(R.id.action_back);
        if (view != null) {
            // Only the back id is handled in onClick; other ids fall through the switch and do
            // nothing.
            view.setOnClickListener(this);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // 统一处理标题
        View view = findViewById(android.R.id.title);
        if (view != null && view instanceof TextView) {
            ((TextView) view).setText(title);
        }
    }
}
