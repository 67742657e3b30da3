/*
 * Dialog where the student types the name of a new subject. Confirm hands the trimmed name to the
 * callback and closes; an empty name keeps the dialog open.
 */
package edu.evbetra.wrongbook.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.callback.Callback;

public class SubjectNameDialog extends Dialog implements View.OnClickListener {

    private final EditText nameEdit;
    private Callback<String> callback;

    public SubjectNameDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_subject_name);
        nameEdit = findViewById(R.id.subject_name_input);
        findViewById(R.id.subject_name_cancel).setOnClickListener(this);
        findViewById(R.id.subject_name_confirm).setOnClickListener(this);
    }

    public void setCallback(Callback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.subject_name_confirm) {
            String name = nameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                return;
            }
            dismiss();
            if (callback != null) {
                callback.onResult(name);
            }
        } else {
            dismiss();
        }
    }
}
