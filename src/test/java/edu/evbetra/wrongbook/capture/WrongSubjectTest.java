/*
 * Checks the subject and type screen that follows the editor in two storage modes. Logged out,
 * saves go into the content provider and are read back with a cursor. Logged in, subjects and
 * questions are created and read through the API client. Most tests reach the screen through
 * subjectScreen, which stores the editor and its recorded request in fields; save later uses these
 * to return the result by hand. Tiles are found by their visible name, taken from string resources
 * or from the names typed in.
 */
package edu.evbetra.wrongbook.capture;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.StandIn;
import edu.evbetra.wrongbook.TestSupport;
import edu.evbetra.wrongbook.activity.*;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.Action;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.input.GetQuestionsInput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput.QuestionData;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static edu.evbetra.wrongbook.capture.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Choosing subject and type and saving (job 12): logged out in the provider, logged in on the server. */
@RunWith(RobolectricTestRunner.class)
public class WrongSubjectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced on each subjectScreen call. save delivers to this editor, so it
     * must follow the subjectScreen call that opened the screen being saved.
     */
    private WrongEditActivity editor;
    private ShadowActivity.IntentForResult asked;

    @Before
    public void setUp() throws Exception {
        reset();
        StandIn.ensureRunning();
    }

    /** The subject screen as the editor's Next opens it. */
    private WrongSubjectActivity subjectScreen(Intent editorIntent) throws Exception {
        editor = open(editorIntent);
        // Uploads must finish first, because the values handed on include the uploaded photo
        // addresses the logged-in test compares with the server's copy.
        uploaded(editor);
        click(editor, R.id.action_next);
        // Next may start the subject screen only after the main looper runs, so the test waits for
        // the recorded request before taking it.
        waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        asked = shadowOf(editor).getNextStartedActivityForResult();
        WrongSubjectActivity screen = open(asked.intent);
        // Subjects load asynchronously; looking up a tile before the grid has children would
        // return null.
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.subject_recycler)).getChildCount() > 0);
        return screen;
    }

    private static View tile(Activity screen, int grid, String name) {
        // Idling lets a grid changed by a click or a load lay out its children, since only
        // laid-out children are searched.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        RecyclerView tiles = screen.findViewById(grid);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (name.equals(((TextView) tiles.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return tiles.getChildAt(i);
            }
        }
        // Null means no laid-out tile has that name; tests use it to check that a subject or the
        // add tile is gone.
        return null;
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static void choose(Activity screen, String subject, String type) {
        click(tile(screen, R.id.subject_recycler, subject).findViewById(R.id.name));
        click(tile(screen, R.id.question_type_recycler, type).findViewById(R.id.name));
    }

    private void addSubject(Activity screen, String name) throws Exception {
        // The add tile is found by its label; the name dialog it opens is then the latest dialog.
        click(tile(screen, R.id.subject_recycler, text(R.string.action_add_subject)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.subject_name_input)).setText(name);
        click(dialog.findViewById(R.id.subject_name_confirm));
        settle();
    }

    private void deleteSubject(Activity screen, String name) throws Exception {
        // Delete badges show only in edit mode, as a later test checks on a saved subject.
        click(screen, R.id.action_edit);
        click(tile(screen, R.id.subject_recycler, name).findViewById(R.id.delete));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_subject_message, name), ((TextView) ask.findViewById(R.id.message)).getText().toString());
        click(ask.findViewById(R.id.confirm_btn));
        // The delete may finish after a round trip, so the test waits until the tile disappears.
        waitFor(() -> tile(screen, R.id.subject_recycler, name) == null);
    }

    /** Saves and hands the subject screen's result back to the editor, as the system does. */
    private void save(Activity screen) throws Exception {
        click(screen, R.id.action_save);
        settle();
        // Robolectric doesn't route the result back by itself, so the recorded request intent
        // delivers it. The second settle lets the editor act on it, such as finishing after a
        // save.
        shadowOf(editor).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    private Cursor rows(Uri uri, String where) {
        // A null projection returns every column, which the tests read by name.
        return app.getContentResolver().query(uri, null, where, null, null);
    }

    private static List<QuestionData> serverQuestions(int subjectId) {
        GetQuestionsInput query = new GetQuestionsInput();
        query.page = 1;
        query.subjectId = subjectId;
        // Only the first page is read, which is enough for one saved question; blockingFirst waits
        // for the reply on the test thread.
        return ApiClient.getService().getCustomQuestions(query.toParams()).blockingFirst().data;
    }

    @Test
    public void loggedOutTheQuestionIsKeptLocallyAndCountedOnMain() throws Exception {
        WrongSubjectActivity screen = subjectScreen(editorFromCamera());
        ContentValues sent = asked.intent.getParcelableExtra("outputData");
        choose(screen, text(R.string.chemistry), text(R.string.blank_question));
        long before = System.currentTimeMillis();
        save(screen);
        assertEquals(text(R.string.wrong_book_save_success), toast());
        assertTrue(screen.isFinishing());
        assertTrue(editor.isFinishing());
        // Exactly one row is expected: subject and type ids read as strings, status 1 and a time
        // no earlier than the save.
        try (Cursor row = rows(WrongUris.QuestionColumns.CONTENT_URI, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("14", row.getString(row.getColumnIndex("subject_id")));
            assertEquals("2", row.getString(row.getColumnIndex("question_type_id")));
            assertEquals(1, row.getInt(row.getColumnIndex("status")));
            assertTrue(row.getLong(row.getColumnIndex("time")) >= before);
            // Each of these columns must equal what the editor sent, so the subject screen stores
            // them unchanged.
            for (String column : new String[]{"question_image", "question_handle_image", "answer_image", "answer_text", "remark_text"}) {
                assertEquals(sent.getAsString(column), row.getString(row.getColumnIndex(column)));
            }
        }
        // A fresh main screen shows the single saved question both in its total and on the
        // chemistry tile.
        MainActivity main = open(new Intent(app, MainActivity.class));
        assertEquals(app.getString(R.string.wrong_count, 1), ((TextView) main.findViewById(R.id.wrong_count)).getText().toString());
        assertEquals("1", ((TextView) tile(main, R.id.subject_recycler, text(R.string.chemistry)).findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void loggedInSubjectsAndQuestionsLiveOnTheServer() throws Exception {
        TestSupport.loggedInAccount();
        WrongSubjectActivity screen = subjectScreen(editorFromCamera());
        addSubject(screen, "Music");
        // Logged in, the new subject appears only once the server has replied.
        waitFor(() -> tile(screen, R.id.subject_recycler, "Music") != null);
        choose(screen, "Music", text(R.string.answer_question));
        click(screen, R.id.action_save);
        // Saving opens the subject's notebook, and its intent is where the test learns the id
        // given to Music.
        int music = ((SubjectData) started(WrongBookActivity.class).getSerializableExtra("subjectData")).subject_id;
        assertTrue(screen.isFinishing());
        List<QuestionData> saved = serverQuestions(music);
        assertEquals(1, saved.size());
        assertEquals(3, saved.get(0).question_type);
        // The server keeps the question image list exactly as the editor sent it.
        assertEquals(((ContentValues) asked.intent.getParcelableExtra("outputData")).getAsString("question_image"), saved.get(0).question_img);

        // A second pass through the editor opens a fresh subject screen for the delete; the server
        // drops the subject's questions with it.
        deleteSubject(subjectScreen(editorFromCamera()), "Music");
        assertEquals(0, serverQuestions(music).size());
    }

    @Test
    public void customSubjectsRefuseSameNamesAndStopAtSix() throws Exception {
        WrongSubjectActivity screen = subjectScreen(editorFromCamera());
        String add = text(R.string.action_add_subject);
        addSubject(screen, "Music");
        // Names are compared ignoring case, so MUSIC is refused. A lower-cased built-in name is
        // refused too, as the single custom row below shows.
        addSubject(screen, "MUSIC");
        assertEquals(text(R.string.error_subject_same_name), toast());
        addSubject(screen, text(R.string.mathematics).toLowerCase());
        // Only custom subjects carry is_profile = 1.
        try (Cursor custom = rows(WrongUris.SubjectColumns.CONTENT_URI, "is_profile = 1")) {
            assertEquals(1, custom.getCount());
        }
        for (String name : new String[]{"Art", "History", "Geography", "Drama"}) {
            addSubject(screen, name);
        }
        // Five custom subjects still leave the add tile in the grid.
        assertNotNull(tile(screen, R.id.subject_recycler, add));
        addSubject(screen, "Latin");
        // The sixth custom subject removes the add tile, so no seventh can be entered.
        assertNull(tile(screen, R.id.subject_recycler, add));
        // The expected count is seven tiles that aren't custom plus the six custom ones, with no
        // add tile.
        assertEquals(7 + 6, ((RecyclerView) screen.findViewById(R.id.subject_recycler)).getChildCount());
    }

    @Test
    public void subjectIsDeletedWithItsQuestionsAfterConfirming() throws Exception {
        WrongSubjectActivity screen = subjectScreen(editorFromCamera());
        addSubject(screen, "Music");
        choose(screen, "Music", text(R.string.choice_question));
        save(screen);
        screen = subjectScreen(editorFromCamera());
        View music = tile(screen, R.id.subject_recycler, "Music");
        // Outside edit mode the delete badge stays hidden.
        assertEquals(View.GONE, music.findViewById(R.id.delete).getVisibility());
        deleteSubject(screen, "Music");
        // Even in edit mode, a built-in subject offers no delete badge.
        assertEquals(View.GONE, tile(screen, R.id.subject_recycler, text(R.string.mathematics)).findViewById(R.id.delete).getVisibility());
        // Deleting the subject also removed its saved question from the provider.
        try (Cursor left = rows(WrongUris.QuestionColumns.CONTENT_URI, null)) {
            assertEquals(0, left.getCount());
        }
    }

    /** Editing a question whose subject is not among those shown: nothing is chosen, and a delete still works. */
    @Test
    public void subjectIsDeletedWhileEditingAQuestionOfAnUnknownSubject() throws Exception {
        // Subject id 999 matches no tile, so nothing starts selected; the screen is opened
        // directly without an editor, so save isn't used.
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("subject_id", 999);
        values.put("question_type_id", 1);
        WrongSubjectActivity screen = open(new Intent(app, WrongSubjectActivity.class)
                .putExtra("outputData", values).putExtra("action", Action.EDIT));
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.subject_recycler)).getChildCount() > 0);
        addSubject(screen, "Music");
        deleteSubject(screen, "Music");
        // Deleting a subject other than the edited question's leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void missingSubjectOrTypeIsRefused() throws Exception {
        WrongSubjectActivity screen = subjectScreen(editorFromCamera());
        // With nothing chosen, the subject is checked first; after English is picked, only the
        // type is missing.
        click(screen, R.id.action_save);
        assertEquals(text(R.string.error_subject_empty), toast());
        click(tile(screen, R.id.subject_recycler, text(R.string.english)).findViewById(R.id.name));
        click(screen, R.id.action_save);
        assertEquals(text(R.string.error_question_type_empty), toast());
        assertFalse(screen.isFinishing());
        // Neither refused save wrote a row.
        try (Cursor none = rows(WrongUris.QuestionColumns.CONTENT_URI, null)) {
            assertEquals(0, none.getCount());
        }
    }

    @Test
    public void editingAKeptQuestionUpdatesIt() throws Exception {
        WrongSubjectActivity screen = subjectScreen(editorFromCamera());
        choose(screen, text(R.string.physical), text(R.string.choice_question));
        save(screen);
        // Main screen -> the subject's notebook -> tap the question: the editor opens it for editing.
        click(tile(open(new Intent(app, MainActivity.class)), R.id.subject_recycler, text(R.string.physical)).findViewById(R.id.item_subject));
        WrongBookActivity book = open(started(WrongBookActivity.class));
        settle();
        ListView list = ((PullToRefreshListView) book.findViewById(R.id.question_list)).getRefreshableView();
        // The first row after the list's headers is the question saved above.
        click(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.item_question));
        // The editor the notebook started is passed to subjectScreen, which points editor and
        // asked at this edit.
        screen = subjectScreen(started(WrongEditActivity.class));
        // Editing preselects the stored subject and type.
        assertTrue(tile(screen, R.id.subject_recycler, text(R.string.physical)).isSelected());
        assertTrue(tile(screen, R.id.question_type_recycler, text(R.string.choice_question)).isSelected());
        click(tile(screen, R.id.question_type_recycler, text(R.string.answer_question)).findViewById(R.id.name));
        save(screen);
        // There is still one row, now with type 3, so the edit updated the kept question rather
        // than adding another.
        try (Cursor row = rows(WrongUris.QuestionColumns.CONTENT_URI, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(3, row.getInt(row.getColumnIndex("question_type_id")));
        }
    }
}
