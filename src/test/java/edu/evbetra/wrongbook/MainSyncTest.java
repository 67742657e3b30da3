/*
 * Opens MainActivity logged in, or with a session the server rejects, and checks what the main
 * screen shows: the total count text, the subject list size, how often the profile screen is
 * started, and what becomes of questions and subjects kept in the local content provider. Helpers
 * read the count TextView, the RecyclerView's item count, the started intents and the shown
 * dialogs, while rows counts provider rows. The upload test seeds a custom subject and two
 * questions locally, logs in, waits for the local tables to empty, then reads counts and question
 * fields back from the server through ApiClient.
 */
package edu.evbetra.wrongbook;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.wrongbook.activity.LoginSuccessActivity;
import edu.evbetra.wrongbook.activity.MainActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.input.GetQuestionCountInput;
import edu.evbetra.wrongbook.model.input.GetQuestionsInput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput.QuestionData;
import edu.evbetra.wrongbook.widget.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static edu.evbetra.wrongbook.NotebookUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen logged in: server counts, a lost session, the profile check, the upload of offline data. */
@RunWith(RobolectricTestRunner.class)
public class MainSyncTest {
    /**
     * The application's content resolver, used both for seeding and for the rows queries.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void loggedOut() {
        WrongApplication.loginInfo = null;
    }

    static ActivityController<MainActivity> main() {
        // Built with an explicit intent and set up through resume, so the screen starts loading as
        // it would on launch.
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    }

    static String total(MainActivity main) {
        return ((TextView) main.findViewById(R.id.wrong_count)).getText().toString();
    }

    static int subjects(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.subject_recycler)).getAdapter().getItemCount();
    }

    /** How many times the screen has started the profile question since the last call. */
    static int profileChecks(MainActivity main) {
        int n = 0;
        // Drains every started intent, so each call counts only what was started since the
        // previous one.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Intents without a component are counted as zero rather than dereferenced.
            n += i.getComponent() != null && i.getComponent().getClassName().equals(LoginSuccessActivity.class.getName()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void countsFromServerAndProfileCheckOnce() throws Exception {
        TestSupport.loggedInAccount();
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        // The expected string is formatted from the app's own wrong_count resource, so the
        // comparison does not depend on wording; 14 is seven subjects times two questions.
        String expected = main.getString(R.string.wrong_count, 14);
        TestSupport.idleUntil(() -> expected.equals(total(main)), 15000);
        assertEquals("the seven subjects with two seeded questions each", 7, subjects(main));
        TestSupport.idleUntil(() -> profileChecks(main) == 1, 15000);
        // Pausing and resuming runs the resume path again; the wait below gives any second profile
        // start two seconds to show up.
        controller.pause().resume();
        long end = System.currentTimeMillis() + 2000;
        // The clock condition keeps the looper running for about two seconds of real time, inside
        // the 5000 ms bound.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        assertEquals("grade and location are asked for once", 0, profileChecks(main));
    }

    @Test
    public void staleSessionLogsOutToLocalCounts() throws Exception {
        TestSupport.loggedInAccount();
        // A session id the server rejects; the screen is expected to log out and fall back to the
        // local data.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), PreferenceKeys.sessionIdKey, "stale");
        localQuestion(1, 1, System.currentTimeMillis(), "a");
        localQuestion(1, 2, System.currentTimeMillis(), "b");
        MainActivity main = main().get();
        TestSupport.idleUntil(() -> !WrongApplication.isLoggedIn(), 15000);
        // The two local maths questions give a count of 2 and a single subject row.
        assertEquals(main.getString(R.string.wrong_count, 2), total(main));
        assertEquals(1, subjects(main));
    }

    private int rows(Uri table, String profile) {
        // A null profile counts every row of the table; "1" or "0" selects rows by the is_profile
        // column.
        try (Cursor c = resolver.query(table, null, profile == null ? null : "is_profile = ?", profile == null ? null : new String[]{profile}, null)) {
            return c.getCount();
        }
    }

    /** The last task dialog of the upload shown. */
    static Dialog tasks() {
        Dialog tasks = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Keeps the last LoadingDialog in show order, or null when none was shown.
            tasks = d instanceof LoadingDialog ? d : tasks;
        }
        return tasks;
    }

    @Test
    public void offlineQuestionsAndSubjectsUploadedAfterLoginThenCleared() throws Exception {
        // One hour back, so the uploaded creation time is distinct from the time of the test and
        // can be checked in seconds.
        long time = System.currentTimeMillis() - 3_600_000L;
        ContentValues subject = new ContentValues();
        subject.put("subject_id", (int) time);
        subject.put("name", "Chess");
        // is_profile 1 marks a subject the user added; the chess question below is linked to it by
        // the same int id.
        subject.put("is_profile", 1);
        resolver.insert(WrongUris.SubjectColumns.CONTENT_URI, subject);
        // One chess question of type 2 and one maths question of type 3.
        localQuestion((int) time, 2, time, "chess");
        localQuestion(1, 3, time, "maths");
        TestSupport.loggedInAccount();

        // Back on the screen before the counts (and the profile) arrive: the second count uploads nothing again.
        MainActivity main = TestSupport.holdingReplies(3, () -> main().pause().resume()).get();
        TestSupport.idleUntil(() -> tasks() != null, 15000);
        // Exactly one LoadingDialog among every dialog shown, so the resume did not start a second
        // upload.
        assertEquals("one upload dialog", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingDialog).count());
        TestSupport.idleUntil(() -> rows(WrongUris.QuestionColumns.CONTENT_URI, null) == 0
                && rows(WrongUris.SubjectColumns.CONTENT_URI, "1") == 0, 20000);
        // The dialog tasks() finds is that same one, now dismissed.
        assertFalse("the tasks finished", tasks().isShowing());
        // 16 is the 14 seeded server questions plus the two uploaded ones.
        assertEquals("recounted", main.getString(R.string.wrong_count, 16), total(main));
        // The seven built-in subjects, with is_profile 0, survive the clearing.
        assertEquals("the built-in subjects stay", 7, rows(WrongUris.SubjectColumns.CONTENT_URI, "0"));

        Map<String, Integer> counts = new HashMap<>();
        for (SubjectData s : ApiClient.getService().getQuestionCount(new GetQuestionCountInput().toParams()).blockingFirst().data) {
            // Maths is keyed by its id 1 rather than by name; the other subjects are keyed by
            // their server name.
            counts.put(s.subject_id == 1 ? "maths" : s.subject_name, s.count);
        }
        assertEquals(1, (int) counts.get("Chess"));
        assertEquals(3, (int) counts.get("maths"));
        GetQuestionsInput input = new GetQuestionsInput();
        input.subjectId = 1;
        input.page = 1;
        // Type 3 with an end time of now selects the uploaded maths question.
        input.questionType = 3;
        input.endTime = System.currentTimeMillis();
        List<QuestionData> list = ApiClient.getService().getCustomQuestions(input.toParams()).blockingFirst().data;
        assertEquals(1, list.size());
        QuestionData q = list.get(0);
        // The local time in milliseconds reaches the server as whole seconds, so create_time
        // equals time / 1000; remark, answer text and handled image arrive as they were stored.
        assertEquals("maths|answer maths|[\"http://cdn.service.example/h-maths\"]|" + time / 1000,
                q.remark_text + "|" + q.answer_text + "|" + q.question_handled_img + "|" + q.create_time);
    }
}
