/*
 * Logs in, seeds own maths questions on the server through serverQuestions, and checks the book's
 * lists as they load, waiting on row counts since replies arrive later than one idle. Own
 * questions page, filter and delete as offline, with a toast and a reload showing the delete
 * reached the server. The system tab is filtered by type, paged, deleted from and used in edit
 * mode with a counter per tab. The last test checks that both input classes widen a time filter to
 * whole UTC+8 days when building request parameters.
 */
package edu.evbetra.wrongbook;

import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.model.SystemQuestionData;
import edu.evbetra.wrongbook.model.input.GetQuestionsInput;
import edu.evbetra.wrongbook.model.input.GetSystemQuestionInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static edu.evbetra.wrongbook.NotebookOfflineTest.remark;
import static edu.evbetra.wrongbook.NotebookUi.*;
import static org.junit.Assert.*;

/** The notebook of a subject while logged in: own and system questions from the server. */
@RunWith(RobolectricTestRunner.class)
public class NotebookOnlineTest {
    /**
     * Seconds in a day, since the server's times are Unix seconds.
     */
    static final long DAY = 86400;

    @Before
    public void loggedOut() {
        WrongApplication.loginInfo = null;
    }

    @Test
    public void ownQuestionsFromServerPagedFilteredAndDeleted() throws Exception {
        TestSupport.loggedInAccount();
        long now = nowSeconds();
        // Eleven type-1 questions a minute apart with q0 newest, then one type-3 question ten days
        // old: twelve in all.
        serverQuestions(text(R.string.mathematics), 1, "q", now, now - 60, now - 120, now - 180, now - 240, now - 300,
                now - 360, now - 420, now - 480, now - 540, now - 600);
        serverQuestions(text(R.string.mathematics), 3, "old", now - 10 * DAY);
        WrongBookActivity book = book(maths());
        PullToRefreshListView list = list(book, 0);

        waitRows(list, 10);
        assertEquals("newest first", "q0", remark(list, 0));
        pull(list, false);
        waitRows(list, 12);
        assertEquals("old0", remark(list, 11));
        pull(list, true);
        waitRows(list, 10);

        book.findViewById(R.id.fl_question_filter).performClick();
        pickOption(3);
        waitRows(list, 1);
        assertEquals("old0", remark(list, 0));
        book.findViewById(R.id.fl_time_filter).performClick();
        pickTime(1);
        // With type 3 still chosen, the week filter leaves out old0, so nothing is left.
        waitRows(list, 0);
        book.findViewById(R.id.fl_question_filter).performClick();
        pickOption(0);
        waitRows(list, 10);

        delete(row(list, 0));
        waitRows(list, 9);
        // The delete_success toast shows the server accepted the delete.
        assertEquals(text(R.string.delete_success), toast());
        pull(list, true);
        waitRows(list, 10);
        // After the reload q0 is gone: q1 leads and the page holds ten of the remaining eleven.
        assertEquals("deleted on the server", "q1", remark(list, 0));
    }

    @Test
    public void systemQuestionsFilteredPagedDeletedAndCountedInEditMode() throws Exception {
        TestSupport.loggedInAccount();
        serverQuestions(text(R.string.mathematics), 2, "own", nowSeconds());
        WrongBookActivity book = book(maths());
        book.findViewById(R.id.action_system).performClick();
        PullToRefreshListView system = list(book, 1);
        // The system tab is expected to list two maths questions.
        waitRows(system, 2);
        SystemQuestionData first = (SystemQuestionData) item(system, 0), second = (SystemQuestionData) item(system, 1);
        // The pair is put in descending id order and then sorted, so the assertion checks that
        // SystemQuestionData's natural order is ascending id, not the order shown on screen.
        List<SystemQuestionData> byId = new ArrayList<>(Arrays.asList(first.id > second.id ? first : second, first.id > second.id ? second : first));
        Collections.sort(byId);
        assertTrue("system questions order by id", byId.get(0).id < byId.get(1).id);

        // The system tab's filter belongs to that tab's layout, so it is found from the list's
        // parent rather than from the activity.
        View filter = ((View) system.getParent()).findViewById(R.id.fl_question_filter);
        filter.performClick();
        // Option 1 leaves the single question whose type t is 1.
        pickOption(1);
        waitRows(system, 1);
        assertEquals("the choice question", 1, ((SystemQuestionData) item(system, 0)).t);
        filter.performClick();
        pickOption(0);
        waitRows(system, 2);
        // Two rows make one page, so pulling up keeps two and pulling down reloads the same two.
        pull(system, false);
        waitRows(system, 2);
        pull(system, true);
        waitRows(system, 2);

        long deleted = ((SystemQuestionData) item(system, 0)).id;
        delete(row(system, 0));
        waitRows(system, 1);
        pull(system, true);
        waitRows(system, 1);
        // After the reload the remaining row has another id, so the delete was made on the server.
        assertNotEquals("deleted on the server", deleted, ((SystemQuestionData) item(system, 0)).id);

        // Print enters edit mode; one row checked on each tab gives counters of 1 and 1 and a
        // total of 2.
        book.findViewById(R.id.action_print).performClick();
        row(system, 0).findViewById(R.id.action_check).performClick();
        book.findViewById(R.id.action_custom).performClick();
        PullToRefreshListView own = list(book, 0);
        waitRows(own, 1);
        row(own, 0).findViewById(R.id.action_check).performClick();
        assertEquals("1", ((TextView) book.findViewById(R.id.custom_count)).getText().toString());
        assertEquals("1", ((TextView) book.findViewById(R.id.system_count)).getText().toString());
        assertEquals(book.getString(R.string.choice_count, 2), ((TextView) book.findViewById(R.id.choice_count)).getText().toString());
    }

    /** The window sent for a filter spans whole days of UTC+8 that hold its bounds, whatever the hour. */
    @Test
    public void timeFilterBoundsCoverTheWholeDay() {
        // Rounds down to a UTC midnight, adds twenty hours and converts to milliseconds; 20:00 UTC
        // is 04:00 of the next day in UTC+8, so a window built on the UTC date would miss it.
        long evening = (1_700_000_000L / DAY * DAY + 20 * 3600) * 1000; // 20:00 UTC
        GetQuestionsInput own = new GetQuestionsInput();
        // Start and end are the same instant, yet the parameters must still span a whole day.
        own.startTime = own.endTime = evening;
        GetSystemQuestionInput system = new GetSystemQuestionInput();
        system.createBefore = system.createAfter = evening;
        Map<String, String> o = own.toParams(), s = system.toParams();
        // For the system input create_before is read as the lower bound and create_after as the
        // upper one.
        for (String[] bounds : new String[][]{{o.get("start_time"), o.get("end_time")}, {s.get("create_before"), s.get("create_after")}}) {
            long from = Long.parseLong(bounds[0]), to = Long.parseLong(bounds[1]);
            assertTrue(from <= evening / 1000 && evening / 1000 <= to);
            // to - from is DAY - 1, so the window runs from midnight to the last second of the
            // day, both ends inclusive.
            assertEquals("one day from midnight in UTC+8", DAY - 1, to - from);
            // Eight hours added to the lower bound give a multiple of a day, that is, midnight in
            // UTC+8.
            assertEquals(0, (from + 8 * 3600) % DAY);
        }
    }
}
