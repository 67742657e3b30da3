/*
 * Opens WrongBookActivity for maths while logged out and checks the own-questions list read from
 * the local content provider: ten rows a page, newest first, pulling up for the next page and down
 * to reload, the type and time filters, and deletion from both the list and the database. It also
 * checks that a recreated book holds exactly two tab fragments with the system one hidden, and
 * that the system tab and the print action ask for login instead.
 */
package edu.evbetra.wrongbook;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.wrongbook.activity.LoginActivity;
import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput.QuestionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static edu.evbetra.wrongbook.NotebookUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The notebook of a subject while logged out: the questions kept in the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class NotebookOfflineTest {
    @Before
    public void loggedOut() {
        // loginInfo is static; clearing it makes each test start logged out.
        WrongApplication.loginInfo = null;
    }

    static String remark(PullToRefreshListView list, int i) {
        // Own-list rows hold QuestionData, whose remark is the one localQuestion stored.
        return ((QuestionData) item(list, i)).remark_text;
    }

    static String label(WrongBookActivity book, int id) {
        return ((TextView) book.findViewById(id)).getText().toString();
    }

    @Test
    public void ownQuestionsPagedFilteredAndDeleted() throws Exception {
        long now = System.currentTimeMillis();
        // Eleven questions a minute apart, q0 newest, alternating between types 1 and 2.
        for (int i = 0; i < 11; i++) {
            localQuestion(1, 1 + i % 2, now - i * 60_000L, "q" + i);
        }
        // With "old" (type 3, ten days back) maths holds 12 questions; the subject 5 question
        // never shows in this book.
        localQuestion(1, 3, now - 10 * 86_400_000L, "old");
        localQuestion(5, 3, now, "other subject");
        WrongBookActivity book = book(new SubjectData(1, text(R.string.mathematics), 0, 12));
        PullToRefreshListView list = list(book, 0);

        // Pages of ten: the first holds q0 to q9, and the pull up adds q10 and old for 12.
        assertEquals(10, rows(list));
        assertEquals("newest first", "q0", remark(list, 0));
        pull(list, false);
        assertEquals(12, rows(list));
        assertEquals("old", remark(list, 11));
        pull(list, true);
        assertEquals("pull down reloads the first page", 10, rows(list));

        book.findViewById(R.id.fl_question_filter).performClick();
        // Option 3 filters to type 3, leaving only "old".
        pickOption(3);
        assertEquals("old", remark(list, 0));
        assertEquals(1, rows(list));
        book.findViewById(R.id.fl_time_filter).performClick();
        // Time option 1 is the week, and "old" is ten days old, so the list empties.
        pickTime(1);
        assertEquals(text(R.string.time_filter_week), label(book, R.id.tv_time_filter));
        assertEquals("the week leaves out the question of 10 days ago", 0, rows(list));
        book.findViewById(R.id.fl_question_filter).performClick();
        // Option 0 drops the type filter while the week stays, so the first page shows ten of the
        // eleven recent questions.
        pickOption(0);
        assertEquals(text(R.string.recommend_question), label(book, R.id.tv_question_filter));
        assertEquals("the recommend entry means all types", 10, rows(list));

        // Deleting the first row removes q0, so q1 moves to the top.
        delete(row(list, 0));
        assertEquals("q1", remark(list, 0));
        try (Cursor c = book.getContentResolver().query(WrongUris.QuestionColumns.CONTENT_URI, null, "remark_text = ?", new String[]{"q0"}, null)) {
            assertEquals("deleted from the database", 0, c.getCount());
        }
    }

    /** Recreated (say after a configuration change), the book holds its two lists once, the own one shown. */
    @Test
    public void recreatedBookKeepsOneListPerTab() {
        ActivityController<WrongBookActivity> book = Robolectric.buildActivity(WrongBookActivity.class,
                bookIntent(new SubjectData(1, text(R.string.mathematics), 0, 0))).setup();
        // recreate destroys and rebuilds the activity as a configuration change does; fragments
        // restored by the manager must not be added a second time.
        book.recreate();
        idle();
        List<Fragment> lists = book.get().getSupportFragmentManager().getFragments();
        assertEquals(2, lists.size());
        assertFalse(lists.get(0).isHidden());
        assertTrue(lists.get(1).isHidden());
    }

    @Test
    public void systemTabAndPrintAskForLogin() {
        WrongBookActivity book = book(new SubjectData(1, text(R.string.mathematics), 0, 0));
        // Logged out, both the system tab and the print button must show the need-login toast and
        // start LoginActivity.
        for (int id : new int[]{R.id.action_system, R.id.action_print}) {
            book.findViewById(id).performClick();
            assertEquals(text(R.string.error_need_login), toast());
            assertEquals(LoginActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
