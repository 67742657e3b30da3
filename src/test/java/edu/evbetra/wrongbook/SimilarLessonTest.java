/*
 * Robolectric tests of the similar-question screen and the lesson screen. The helper addSimilar
 * runs the shared path: a row's similar action starts QuestionSimilarActivity, rows load from the
 * server, and the first row whose id is not already listed is added to the notebook. That row's
 * video action must then start LessonDetailActivity. The first test runs this path for a system
 * question and then for an own question, passing the ids the notebook already shows. The second
 * test covers screens that close at once, and the third drives the lesson's full-screen mode
 * through configuration changes.
 */
package edu.evbetra.wrongbook;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.VideoView;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.wrongbook.activity.LessonDetailActivity;
import edu.evbetra.wrongbook.activity.QuestionSimilarActivity;
import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.SystemQuestionData;
import edu.evbetra.wrongbook.model.input.GetQuestionCountInput;
import edu.evbetra.wrongbook.model.input.GetSystemSimilarInput;
import edu.evbetra.wrongbook.model.output.CustomSimilarQuestionOutput.CustomSimilarQuestionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static edu.evbetra.wrongbook.NotebookUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Similar questions of an own or a system question, adding one, and its lesson. */
@RunWith(RobolectricTestRunner.class)
public class SimilarLessonTest {

    @Before
    public void loggedOut() {
        // Clears the static login, so a test is logged in only if it calls
        // TestSupport.loggedInAccount itself.
        WrongApplication.loginInfo = null;
    }

    /**
     * List rows hold either kind of item. The numeric id of SystemQuestionData is turned into a
     * string so ids of both kinds compare with equals; any other item type fails with a
     * ClassCastException.
     */
    static String id(Object item) {
        return item instanceof SystemQuestionData ? String.valueOf(((SystemQuestionData) item).id) : ((CustomSimilarQuestionData) item).id;
    }

    /** Opens a row's similar questions, adds one not yet in the book, opens its lesson; returns its id. */
    static String addSimilar(View action, WrongBookActivity book, String... inBook) throws Exception {
        // The click must start the similar screen; its intent is taken from the book's started
        // list and opened as an activity.
        action.performClick();
        QuestionSimilarActivity similar = open(QuestionSimilarActivity.class, shadowOf(book).getNextStartedActivity());
        PullToRefreshListView list = similar.findViewById(R.id.similar_list);
        // Rows arrive from the server asynchronously, so the main looper is idled for up to 15 s
        // until at least one row is bound.
        TestSupport.idleUntil(() -> rows(list) > 0, 15000);
        // Skips the leading rows whose id is in inBook; for example, with the ids of the first
        // three rows passed, i ends at 3 and the fourth row is added.
        int i = 0;
        while (Arrays.asList(inBook).contains(id(item(list, i)))) {
            i++;
        }
        row(list, i).findViewById(R.id.action_wrong).performClick();
        // The add is confirmed only by the success toast, so the wait compares the latest toast
        // with that string.
        TestSupport.idleUntil(() -> text(R.string.add_similar_question_success).equals(toast()), 15000);
        row(list, i).findViewById(R.id.action_video).performClick();
        // The lesson intent is read from the similar screen's own started list, not the book's.
        Intent lesson = shadowOf(similar).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), lesson.getComponent().getClassName());
        // The lesson receives its video as the videoUrl string extra, which must begin with the
        // expected prefix.
        assertTrue(lesson.getStringExtra("videoUrl").startsWith("http://cdn.service.example/"));
        // Returns the id of the added row so the caller can find it again in the notebook's lists.
        return id(item(list, i));
    }

    @Test
    public void similarOfSystemAndOwnQuestionAddedToNotebook() throws Exception {
        TestSupport.loggedInAccount();
        // Server data for the maths subject is set up before the notebook opens, so the first load
        // already sees it.
        serverQuestions(text(R.string.mathematics), 1, "own", nowSeconds());
        ActivityController<WrongBookActivity> controller = Robolectric.buildActivity(WrongBookActivity.class, bookIntent(maths())).setup();
        WrongBookActivity book = controller.get();
        book.findViewById(R.id.action_system).performClick();
        // The system tab's list is page 1 of the book; the own list is page 0.
        PullToRefreshListView system = list(book, 1);
        waitRows(system, 2);
        // Picks row 0 when the t field of the first item equals 1, otherwise row 1.
        int choice = ((SystemQuestionData) item(system, 0)).t == 1 ? 0 : 1;
        String added = addSimilar(row(system, choice).findViewById(R.id.action_similar), book);

        // Pausing and resuming the book reloads the system list. The added question then comes
        // first, so the list grows to three rows.
        controller.pause().resume();
        waitRows(system, 3);
        assertEquals("the added question shows as a similar one", added, id(item(system, 0)));
        // A from_type of 1 together with the visible similar tag marks the row as one added from
        // the similar screen.
        assertEquals(1, ((SystemQuestionData) item(system, 0)).from_type);
        assertEquals(View.VISIBLE, row(system, 0).findViewById(R.id.similar_tag).getVisibility());

        book.findViewById(R.id.action_custom).performClick();
        PullToRefreshListView own = list(book, 0);
        waitRows(own, 1);
        View action = row(own, 0).findViewById(R.id.action_similar);
        assertTrue(action.isShown());
        // The ids of all three system rows are passed, so the own question's similar screen adds a
        // question the book does not yet hold.
        addSimilar(action, book, id(item(system, 0)), id(item(system, 1)), id(item(system, 2)));
    }

    @Test
    public void emptyFirstPageOrServerErrorClosesAndOwnSubjectsHaveNone() throws Exception {
        TestSupport.loggedInAccount();
        String empty = text(R.string.error_question_similar_empty);
        // Each qid builds the input the book would pass for a system question. The screen must
        // finish in both cases.
        for (long qid : new long[]{1004, 999999}) { // the only fill-in question of maths; no such question
            GetSystemSimilarInput input = new GetSystemSimilarInput();
            input.qid = qid;
            input.t = 2;
            input.subject_id = 1;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionSimilarActivity.class)
                    .putExtra("systemInput", input).putExtra("subjectData", maths());
            QuestionSimilarActivity similar = open(QuestionSimilarActivity.class, intent);
            TestSupport.idleUntil(similar::isFinishing, 15000);
            // Only the existing question gives the empty toast; the unknown qid closes the screen
            // without it.
            assertEquals(qid == 1004, empty.equals(toast()));
        }

        // Storing a question under the name "Own" creates an own subject on the server; the count
        // call then returns it with its id.
        serverQuestions("Own", 1, "own", nowSeconds());
        SubjectData custom = null;
        for (SubjectData subject : ApiClient.getService().getQuestionCount(new GetQuestionCountInput().toParams()).blockingFirst().data) {
            // Keeps the last subject named "Own"; custom stays null if the server lists none.
            custom = "Own".equals(subject.subject_name) ? subject : custom;
        }
        WrongBookActivity book = book(custom);
        PullToRefreshListView own = list(book, 0);
        waitRows(own, 1);
        View action = row(own, 0).findViewById(R.id.action_similar);
        // In an own subject the similar action exists but is hidden. A click on it anyway must
        // give the no-similar toast, not open a screen.
        assertFalse(action.isShown());
        action.performClick();
        assertEquals(text(R.string.error_custom_subject_no_similar), toast());
    }

    @Test
    public void lessonPlaysVideoShowsExplanationAndLeavesFullScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity.class)
                .putExtra("videoUrl", "http://cdn.service.example/lessons/a.mp4").putExtra("explanation", "<p>x = 4</p>");
        ActivityController<LessonDetailActivity> controller = Robolectric.buildActivity(LessonDetailActivity.class, intent).setup();
        LessonDetailActivity lesson = controller.get();
        VideoView video = lesson.findViewById(R.id.lesson_video);
        // The VideoView shadow records the path it was given, and the WebView shadow records the
        // HTML passed to loadDataWithBaseURL.
        assertEquals("http://cdn.service.example/lessons/a.mp4", shadowOf(video).getVideoPath());
        WebView web = lesson.findViewById(R.id.lesson_description);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>x = 4</p>"));
        View text = lesson.findViewById(R.id.text_container);

        // Full screen hides the text part and requests landscape. Robolectric does not turn the
        // device, so rotate does it by hand.
        lesson.findViewById(R.id.action_full_screen).performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lesson.getRequestedOrientation());
        rotate(controller, true);
        // In landscape the first back only leaves full screen and shows the text again.
        lesson.onBackPressed();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertFalse("back leaves full screen, not the lesson", lesson.isFinishing());
        rotate(controller, false);
        // Back to portrait, the next back closes the lesson.
        lesson.onBackPressed();
        assertTrue(lesson.isFinishing());

        // The intent is copied so the explanation extra stays; only an empty videoUrl differs, and
        // it hides the whole video part.
        LessonDetailActivity noVideo = open(LessonDetailActivity.class, new Intent(intent).putExtra("videoUrl", ""));
        assertEquals(View.GONE, noVideo.findViewById(R.id.video_part).getVisibility());
    }

    /** The device turns, as it does when the player asks for another orientation. */
    static void rotate(ActivityController<?> controller, boolean landscape) {
        // A qualifier starting with "+" changes only the orientation and keeps the other current
        // qualifiers. configurationChange then hands the new configuration to the activity, as a
        // real rotation would.
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }
}
