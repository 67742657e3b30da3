/*
 * Popup list of filter options shown under the filter bar. A tap hands the option to the listener
 * and closes the popup; every close is reported through onDismiss.
 */
package edu.evbetra.wrongbook.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

public class OptionPopupWindow<T> extends PopupWindow {

    public interface OptionSelectListener<T> {
        void onDismiss();

        void onSelect(T item);
    }

    private final Activity activity;

    public OptionPopupWindow(Context context, final List<T> options, final OptionSelectListener<T> listener) {
        super(context);
        activity = (Activity) context;
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        // Items show their toString().
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, options));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelect(options.get(position));
                dismiss();
            }
        });
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    /** Shows the popup across the screen's width, top pixels below the top of the window. */
    public void show(int top) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, top);
    }
}
