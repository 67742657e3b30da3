/*
 * Static steps shared by the notebook, export and main-screen tests: opening WrongBookActivity for
 * a subject, finding a tab's PullToRefreshListView, counting and reading rows net of header and
 * footer views, simulated pulls and long presses, picking from popups and dialogs, reading toasts
 * and strings, and seeding questions locally through the content provider or on the server through
 * ApiClient. Most steps idle the main looper for 100 ms so posted UI work runs before the caller
 * looks at views. Row indexes passed in are data positions, and each helper adds the list's header
 * count itself.
 */
package edu.evbetra.wrongbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.input.BatchQuestionsInput;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps the notebook tests share. */
final class NotebookUi {
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the lifecycle through resume and visible, so the views exist when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent bookIntent(SubjectData subject) {
        return new Intent(RuntimeEnvironment.getApplication(), WrongBookActivity.class).putExtra("subjectData", subject);
    }

    static WrongBookActivity book(SubjectData subject) {
        return open(WrongBookActivity.class, bookIntent(subject));
    }

    /** Maths as the main screen hands it on when logged in. */
    static SubjectData maths() {
        SubjectData subject = new SubjectData(1, text(R.string.mathematics), 0, 0);
        // system = 1 is set only here; the offline tests build the subject without it.
        subject.system = 1;
        return subject;
    }

    /** The list of the book's tab 0 (own questions) or 1 (system questions). */
    static PullToRefreshListView list(WrongBookActivity book, int tab) {
        // Idling first lets pending fragment transactions commit; the tab index is used as the
        // index in the manager's fragment list.
        idle();
        return book.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.question_list);
    }

    static int rows(PullToRefreshListView list) {
        idle();
        ListView view = list.getRefreshableView();
        // getCount includes header and footer views, so they are subtracted to leave data rows
        // only.
        return view.getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }

    static void waitRows(PullToRefreshListView list, int count) throws InterruptedException {
        TestSupport.idleUntil(() -> rows(list) == count, 15000);
    }

    static Object item(PullToRefreshListView list, int i) {
        ListView view = list.getRefreshableView();
        // Data position i is shifted past the header views.
        return view.getItemAtPosition(i + view.getHeaderViewsCount());
    }

    /** A finger pulls the list down from its top, or up from its end; returns when the refresh is over. */
    static void pull(PullToRefreshListView list, boolean down) throws InterruptedException {
        ListView view = list.getRefreshableView();
        // Scrolls to the edge the gesture starts from: the top for a pull down, the last data row
        // for a pull up.
        view.setSelection(down ? 0 : view.getCount() - 1 - view.getFooterViewsCount());
        idle();
        // The finger starts 50 px inside the edge and travels 800 px: for a pull down from 50 to
        // 850, for a pull up from height - 50 to height - 850.
        float x = list.getWidth() / 2f, from = down ? 50 : list.getHeight() - 50, to = down ? from + 800 : from - 800;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // Forty moves 10 ms apart split the 800 px into 20 px steps, a drag rather than a jump.
        for (int i = 1; i <= 40; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 40, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, to, 0));
        // Checked right after the release, so a gesture that started no refresh fails here instead
        // of waiting out the 15 s.
        assertTrue(list.isRefreshing());
        TestSupport.idleUntil(() -> !list.isRefreshing(), 15000);
    }

    static View row(PullToRefreshListView list, int i) {
        ListView view = list.getRefreshableView();
        // Selecting scrolls the row into view; getChildAt then needs the index relative to the
        // first visible position, since a ListView holds children only for visible rows.
        view.setSelection(i + view.getHeaderViewsCount());
        idle();
        return view.getChildAt(i + view.getHeaderViewsCount() - view.getFirstVisiblePosition());
    }

    /** Picks entry i of the popup the last click opened. */
    static void pickOption(int i) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = (ListView) popup.getContentView();
        // The popup's content view is taken as the ListView of options; position and id are both
        // i.
        options.performItemClick(options.getChildAt(i), i, i);
        idle();
    }

    /** Picks entry i of the time filter dialog the last click opened. */
    static void pickTime(int i) {
        idle();
        // The latest AlertDialog is taken as the time filter; clickOnItem picks by position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        idle();
    }

    /** A finger holds the row past the long-press timeout and lifts; no editor opens, and the delete is confirmed. */
    static void delete(View row) {
        View item = row.findViewById(R.id.item_question);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queue of started activities, so the check after the press sees only what
        // this press started.
        while (app.getNextStartedActivity() != null) { }
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the looper by twice the long-press timeout lets the long press fire while the
        // finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
        // The UP carries the advanced clock, so the press lasts past the timeout.
        item.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // The press must start no activity, so the tap action that opens the editor did not fire.
        assertNull(app.getNextStartedActivity());
        // The latest dialog is the delete confirmation, and its confirm button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** A question kept on the phone, stored as WrongSubjectActivity's local save stores it. */
    static void localQuestion(int subjectId, int type, long time, String remark) {
        ContentValues values = new ContentValues();
        // Keys and values alternate; every value is stored as a string through String.valueOf,
        // ints and time included, and the image columns hold JSON arrays.
        Object[] kv = {"subject_id", subjectId, "question_type_id", type, "status", 1, "time", time, "answer_image", "[]",
                "question_image", "[\"http://cdn.service.example/q-" + remark + "\"]", "answer_text", "answer " + remark,
                "question_handle_image", "[\"http://cdn.service.example/h-" + remark + "\"]", "remark_text", remark};
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        // Inserted straight through the content provider, without any screen involved.
        RuntimeEnvironment.getApplication().getContentResolver().insert(WrongUris.QuestionColumns.CONTENT_URI, values);
    }

    /** Own questions of the logged-in student on the server, made at the given Unix seconds. */
    static void serverQuestions(String subject, int type, String remark, long... times) throws Exception {
        JSONArray content = new JSONArray();
        for (int i = 0; i < times.length; i++) {
            // Index i is appended to the remark and to the image names, so remark "q" gives q0, q1
            // and so on; times[i] becomes that question's create_time.
            content.put(new JSONObject().put("name", subject).put("question_type", type).put("create_time", times[i])
                    .put("question_img", "[\"http://cdn.service.example/q-" + remark + i + "\"]").put("answer_img", "[]")
                    .put("question_handled_img", "[\"http://cdn.service.example/h-" + remark + i + "\"]").put("remark_text", remark + i));
        }
        BatchQuestionsInput input = new BatchQuestionsInput();
        input.content = content.toString();
        // retcode 0 means the batch was accepted; any other value fails the calling test.
        assertEquals(0, ApiClient.getService().updateQuestionInfo(input.toParams()).blockingFirst().retcode);
    }

    static long nowSeconds() {
        // Milliseconds to whole seconds, truncated.
        return System.currentTimeMillis() / 1000;
    }
}
