/*
 * Offers a single text field capped at 200 characters, with a live character count. On save, the
 * content goes back to the caller as the "resultData" extra with RESULT_OK. The caller may pass
 * "title", "hint" and "text" extras to set the title, hint and starting content; empty ones are
 * ignored.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;

public class TextEditActivity extends BaseActivity implements TextWatcher {
    private EditText contentEdit;
    private TextView countView;

    @Override
    public void afterTextChanged(Editable s) {
        // Text over 200 characters is cut to its first 200 and the cursor is placed at the end.
        // setText calls this method again, and that pass sees 200 characters and only updates the
        // count. For example, pasting 230 characters leaves 200 and shows "200".
        if (s.length() > 200) {
            ToastHelper.showToast(this, R.string.error_text_length);
            countView.setText("200");
            contentEdit.setText(s.subSequence(0, 200));
            contentEdit.setSelection(200);
        } else {
            countView.setText(TextUtils.isEmpty(s.toString()) ? "0" : String.valueOf(s.length()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_save:
                String content = contentEdit.getText().toString();
                // Empty content is refused with the hint toast, so the caller never gets an empty
                // result; text made only of spaces is still accepted.
                if (TextUtils.isEmpty(content)) {
                    ToastHelper.showToast(TextEditActivity.this, R.string.text_edit_hint);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("resultData", content);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            // Any other view, such as those BaseActivity sets up, is handled by the superclass.
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit);
        contentEdit = findViewById(R.id.content);
        countView = findViewById(R.id.text_count);
        findViewById(R.id.action_save).setOnClickListener(this);
        // The watcher is attached before the initial text is set, so an initial text longer than
        // 200 characters is also cut and the counter starts at the right number.
        contentEdit.addTextChangedListener(this);
        // 标题、提示文字以及初始内容
        String title = getIntent().getStringExtra("title");
        String hint = getIntent().getStringExtra("hint");
        String text = getIntent().getStringExtra("text");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        if (!TextUtils.isEmpty(hint)) {
            contentEdit.setHint(hint);
        }
        if (!TextUtils.isEmpty(text)) {
            contentEdit.setText(text);
        }
    }
}
