package edu.evbetra.wrongbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Steps the notebook tests share: screens, list gestures, popups, dialogs, local rows. */
final class NotebookUi {
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WrongBookActivity book(SubjectData subject) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WrongBookActivity.class);
        intent.putExtra("subjectData", subject);
        return open(WrongBookActivity.class, intent);
    }

    /** The list of the book's tab 0 (own questions) or 1 (system questions). */
    static PullToRefreshListView list(AppCompatActivity book, int tab) {
        Fragment fragment = book.getSupportFragmentManager().getFragments().get(tab);
        return fragment.getView().findViewById(R.id.question_list);
    }

    static int rows(PullToRefreshListView list) {
        idle();
        ListView view = list.getRefreshableView();
        return view.getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }

    static void waitRows(PullToRefreshListView list, int count) throws InterruptedException {
        TestSupport.idleUntil(() -> rows(list) == count, 15000);
    }

    /** A finger pulls the list down from its top, or (scrolled to its end) up from its bottom. */
    static void pull(PullToRefreshListView list, boolean down) {
        ListView view = list.getRefreshableView();
        view.setSelection(down ? 0 : view.getCount() - 1 - view.getFooterViewsCount());
        idle();
        float x = list.getWidth() / 2f, from = down ? 50 : list.getHeight() - 50, to = down ? from + 800 : from - 800;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, to, 0));
        idle();
    }

    /** The row view of list position i (0 = the first question), laid out on the screen. */
    static View row(PullToRefreshListView list, int i) {
        ListView view = list.getRefreshableView();
        view.setSelection(i + view.getHeaderViewsCount());
        idle();
        return view.getChildAt(i + view.getHeaderViewsCount() - view.getFirstVisiblePosition());
    }

    /** Picks entry i of the popup the last click opened. */
    static void pickOption(int i) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = (ListView) popup.getContentView();
        options.performItemClick(options.getChildAt(i), i, i);
        idle();
    }

    /** Picks entry i of the time filter dialog the last click opened. */
    static void pickTime(int i) {
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        idle();
    }

    /** Confirms the app's latest MessageDialog. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_btn).performClick();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** A question kept on the phone, stored as WrongSubjectActivity's local save stores it. */
    static Uri localQuestion(int subjectId, int type, long time, String remark) {
        ContentValues values = new ContentValues();
        values.put("subject_id", subjectId);
        values.put("question_type_id", type);
        values.put("status", 1);
        values.put("time", time);
        values.put("question_image", "[\"http://cdn.service.example/q-" + remark + "\"]");
        values.put("question_handle_image", "[\"http://cdn.service.example/h-" + remark + "\"]");
        values.put("answer_image", "[]");
        values.put("answer_text", "answer " + remark);
        values.put("remark_text", remark);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(WrongUris.QuestionColumns.CONTENT_URI, values);
    }
}
