package edu.evbetra.wrongbook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.VideoView;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.wrongbook.activity.LessonDetailActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.activity.QuestionSimilarActivity;
import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.SystemQuestionData;
import edu.evbetra.wrongbook.model.input.GetQuestionCountInput;
import edu.evbetra.wrongbook.model.input.GetSystemSimilarInput;
import edu.evbetra.wrongbook.model.output.CustomSimilarQuestionOutput.CustomSimilarQuestionData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static edu.evbetra.wrongbook.NotebookUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Similar questions of an own or a system question, adding one, and its lesson. */
@RunWith(RobolectricTestRunner.class)
public class SimilarLessonTest {

    @Before
    public void loggedOut() {
        WrongApplication.loginInfo = null;
    }

    static PullToRefreshListView similarList(Activity screen) throws Exception {
        PullToRefreshListView list = screen.findViewById(R.id.similar_list);
        TestSupport.idleUntil(() -> rows(list) > 0 || screen.isFinishing(), 15000);
        return list;
    }

    /** Adds a similar question not yet in the notebook to it and opens its lesson. */
    static void addAndOpenLesson(QuestionSimilarActivity similar, String... inBook) throws Exception {
        PullToRefreshListView list = similarList(similar);
        int i = 0;
        while (Arrays.asList(inBook).contains(id(item(list, i)))) {
            i++;
        }
        row(list, i).findViewById(R.id.action_wrong).performClick();
        TestSupport.idleUntil(() -> text(R.string.add_similar_question_success).equals(toast()), 15000);
        row(list, i).findViewById(R.id.action_video).performClick();
        Intent lesson = shadowOf(similar).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), lesson.getComponent().getClassName());
        assertTrue(lesson.getStringExtra("videoUrl").startsWith("http://cdn.service.example/"));
    }

    static String id(Object item) {
        return item instanceof SystemQuestionData ? String.valueOf(((SystemQuestionData) item).id) : ((CustomSimilarQuestionData) item).id;
    }

    static QuestionSimilarActivity similarOf(View action, WrongBookActivity book) {
        action.performClick();
        return open(QuestionSimilarActivity.class, shadowOf(book).getNextStartedActivity());
    }

    @Test
    public void similarOfSystemAndOwnQuestionAddedToNotebook() throws Exception {
        TestSupport.loggedInAccount();
        serverQuestions(text(R.string.mathematics), 1, "own", nowSeconds());
        ActivityController<WrongBookActivity> controller = Robolectric.buildActivity(WrongBookActivity.class, bookIntent(maths())).setup();
        WrongBookActivity book = controller.get();
        book.findViewById(R.id.action_system).performClick();
        PullToRefreshListView system = list(book, 1);
        waitRows(system, 2);
        int choice = ((SystemQuestionData) item(system, 0)).t == 1 ? 0 : 1;
        QuestionSimilarActivity similar = similarOf(row(system, choice).findViewById(R.id.action_similar), book);
        PullToRefreshListView list = similarList(similar);
        assertEquals("the other choice questions of the subject", 2, rows(list));
        addAndOpenLesson(similar);
        String added = id(item(list, 0));

        controller.pause().resume();
        waitRows(system, 3);
        assertEquals("the added question shows as a similar one", added, id(item(system, 0)));
        assertEquals(1, ((SystemQuestionData) item(system, 0)).from_type);
        assertEquals(View.VISIBLE, row(system, 0).findViewById(R.id.similar_tag).getVisibility());

        book.findViewById(R.id.action_custom).performClick();
        PullToRefreshListView own = list(book, 0);
        waitRows(own, 1);
        View action = row(own, 0).findViewById(R.id.action_similar);
        assertTrue(action.isShown());
        addAndOpenLesson(similarOf(action, book), id(item(system, 0)), id(item(system, 1)), id(item(system, 2)));
    }

    @Test
    public void emptyFirstPageOrServerErrorClosesAndOwnSubjectsHaveNone() throws Exception {
        TestSupport.loggedInAccount();
        for (long qid : new long[]{1004, 999999}) {
            GetSystemSimilarInput input = new GetSystemSimilarInput();
            input.qid = qid;
            input.t = 2;
            input.subject_id = 1;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionSimilarActivity.class)
                    .putExtra("systemInput", input).putExtra("subjectData", maths());
            QuestionSimilarActivity similar = open(QuestionSimilarActivity.class, intent);
            TestSupport.idleUntil(similar::isFinishing, 15000);
        }
        assertTrue(toast().length() > 0);

        serverQuestions("Own", 1, "own", nowSeconds());
        SubjectData custom = null;
        for (SubjectData subject : ApiClient.getService().getQuestionCount(new GetQuestionCountInput().toParams()).blockingFirst().data) {
            custom = "Own".equals(subject.subject_name) ? subject : custom;
        }
        WrongBookActivity book = book(custom);
        PullToRefreshListView own = list(book, 0);
        waitRows(own, 1);
        View action = row(own, 0).findViewById(R.id.action_similar);
        assertTrue(!action.isShown());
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
        assertEquals("http://cdn.service.example/lessons/a.mp4", shadowOf(video).getVideoPath());
        WebView web = lesson.findViewById(R.id.lesson_description);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>x = 4</p>"));
        View text = lesson.findViewById(R.id.text_container);

        lesson.findViewById(R.id.action_full_screen).performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lesson.getRequestedOrientation());
        rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(View.GONE, lesson.findViewById(R.id.action_bar_container).getVisibility());
        lesson.onBackPressed();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue("back leaves full screen, not the lesson", !lesson.isFinishing());
        rotate(controller, Configuration.ORIENTATION_PORTRAIT);
        lesson.onBackPressed();
        assertTrue(lesson.isFinishing());

        LessonDetailActivity noVideo = open(LessonDetailActivity.class, new Intent(intent).putExtra("videoUrl", ""));
        assertEquals(View.GONE, noVideo.findViewById(R.id.video_part).getVisibility());
    }

    static void rotate(ActivityController<?> controller, int orientation) {
        RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }
}
