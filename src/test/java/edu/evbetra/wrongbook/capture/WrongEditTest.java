/*
 * Drives the question editor through Robolectric as a user would. It is opened with the intent the
 * camera screen sends, and more photos are added by answering each camera request with a
 * broadcast. Texts are typed on the text screen, whose result is handed back by hand. The tests
 * then check the thumbnail rows, the photo limits, the full-screen viewer, the question asked on
 * leaving and the values passed to the subject screen. All waiting runs the main looper through
 * Screens rather than sleeping.
 */
package edu.evbetra.wrongbook.capture;

import android.app.*;
import android.content.*;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.StandIn;
import edu.evbetra.wrongbook.activity.*;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput.QuestionData;
import edu.evbetra.wrongbook.model.Action;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static edu.evbetra.wrongbook.capture.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editing a question (job 11): photos, upload through the Qiniu SDK, texts, viewer, delete, next. */
@RunWith(RobolectricTestRunner.class)
public class WrongEditTest {

    @Before
    public void setUp() throws Exception {
        // Clears the login and the toast ToastHelper keeps, so toast() reads only messages shown
        // during this test. It also empties the controllers that waitFor destroys once they
        // finish.
        reset();
        StandIn.ensureRunning();
    }

    /** Taps a take button and answers as the camera screen does: a broadcast on the action it was given. */
    private static void photoFromCamera(WrongEditActivity editor, int button) throws Exception {
        click(editor, button);
        // started drops any other started intents on the way, so the request answered is the one
        // this tap made.
        Intent camera = started(CameraTakeActivity.class);
        // The answer must reuse the exact action string the editor put in its request; the photo
        // itself is a fresh JPEG file.
        Intent result = new Intent(camera.getStringExtra("action")).putExtra("originImage", pageFile());
        // A handled copy goes back only when the request asked for one.
        if (camera.getBooleanExtra("needHandle", false)) {
            result.putExtra("doneImage", pageFile());
        }
        // Receivers must hold BaseActivity.RESULT_PERMISSION to get this broadcast; settle then
        // runs the looper so the editor adds the thumbnail before the next assertion.
        editor.sendBroadcast(result, BaseActivity.RESULT_PERMISSION);
        settle();
    }

    /** Opens the text screen the editor asked for, types, saves, and hands its result back. */
    private static void typeText(WrongEditActivity editor, int button, String text) throws Exception {
        click(editor, button);
        // Robolectric only records the start, so the text screen is opened from the recorded
        // intent. The record is removed on reading, so it is read once per tap.
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        TextEditActivity screen = open(asked.intent);
        ((EditText) screen.findViewById(R.id.content)).setText(text);
        click(screen, R.id.action_save);
        // Passing the recorded intent lets the shadow match the request code the editor used, so
        // onActivityResult sees the code it asked with.
        shadowOf(editor).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static ViewGroup row(Activity screen, int container) {
        return screen.findViewById(container);
    }

    @Test
    public void photosAreUploadedAndHandedOnWithTheTexts() throws Exception {
        // editorFromCamera supplies one original and one handled photo, so each question row
        // starts with exactly one thumbnail.
        WrongEditActivity editor = open(editorFromCamera());
        assertEquals(1, row(editor, R.id.image_handle_container).getChildCount());
        assertEquals(1, row(editor, R.id.image_container).getChildCount());
        photoFromCamera(editor, R.id.action_answer_take);
        typeText(editor, R.id.action_answer_text, "x = 4");
        typeText(editor, R.id.action_remark, "sign error");
        assertEquals("x = 4", ((TextView) editor.findViewById(R.id.answer_text)).getText().toString());

        // Next must wait for the uploads, since the values handed on carry uploaded addresses, as
        // the prefix check below shows.
        uploaded(editor);
        click(editor, R.id.action_next);
        Intent next = started(WrongSubjectActivity.class);
        ContentValues values = next.getParcelableExtra("outputData");
        assertEquals(Action.ADD, next.getSerializableExtra("action"));
        assertEquals("x = 4", values.getAsString("answer_text"));
        assertEquals("sign error", values.getAsString("remark_text"));
        // Fetching the first question photo's address and comparing it with the file from the
        // intent shows the original bytes were uploaded unchanged.
        String original = new JSONArray(values.getAsString("question_image")).getString(0);
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(original).build()).execute().body().bytes();
        assertTrue(original, original.startsWith("http://cdn.service.example/"));
        assertArrayEquals(Files.readAllBytes(new File(editor.getIntent().getStringExtra("originImage")).toPath()), served);
        // The editor's initial pair gives one handled question photo, and the single answer taken
        // above gives one answer photo.
        assertEquals(1, new JSONArray(values.getAsString("question_handle_image")).length());
        assertEquals(1, new JSONArray(values.getAsString("answer_image")).length());
    }

    @Test
    public void photoLimitsDeleteAndFullScreenView() throws Exception {
        WrongEditActivity editor = open(editorFromCamera());
        // Two more takes bring the question photos to three; a fourth tap only shows the limit
        // toast.
        photoFromCamera(editor, R.id.action_image_take);
        photoFromCamera(editor, R.id.action_image_take);
        assertEquals(3, row(editor, R.id.image_handle_container).getChildCount());
        click(editor, R.id.action_image_take);
        assertEquals(editor.getString(R.string.error_image_count_up_max), toast());
        photoFromCamera(editor, R.id.action_answer_take);
        photoFromCamera(editor, R.id.action_answer_take);
        click(editor, R.id.action_answer_take);
        assertEquals(editor.getString(R.string.error_answer_image_count_up_max), toast());
        // Every camera request answered above was already consumed, so null here means neither
        // refused tap started the camera.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The second original photo opens full screen over all five; a tap on the picture closes it.
        click(row(editor, R.id.image_container).getChildAt(1).findViewById(R.id.image));
        settle();
        ViewGroup viewer = editor.getWindow().getDecorView().findViewById(R.id.view_image_watcher);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        ViewPager pages = (ViewPager) viewer.getChildAt(0);
        // Three question photos and two answer photos make five pages; page 1 is the tapped second
        // photo.
        assertEquals(5, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        ((ViewGroup) pages.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(View.GONE, viewer.getVisibility());
        // Back closes the viewer and stays on the editor.
        click(row(editor, R.id.image_container).getChildAt(0).findViewById(R.id.image));
        settle();
        View again = editor.getWindow().getDecorView().findViewById(R.id.view_image_watcher);
        assertEquals(View.VISIBLE, again.getVisibility());
        // Counting dialogs first shows that closing the viewer opens no leave question, though
        // back asks one while photos are unsaved.
        int dialogs = ShadowDialog.getShownDialogs().size();
        editor.onBackPressed();
        assertEquals(View.GONE, again.getVisibility());
        assertFalse(editor.isFinishing());
        assertEquals("no exit question", dialogs, ShadowDialog.getShownDialogs().size());

        // Delete badges: a question pair (both rows) and an answer photo.
        click(row(editor, R.id.image_handle_container).getChildAt(0).findViewById(R.id.delete));
        click(row(editor, R.id.answer_container).getChildAt(1).findViewById(R.id.delete));
        assertEquals(2, row(editor, R.id.image_handle_container).getChildCount());
        assertEquals(2, row(editor, R.id.image_container).getChildCount());
        assertEquals(1, row(editor, R.id.answer_container).getChildCount());
        // A take is allowed again after deleting, so the limit counts the photos present, not the
        // photos ever taken.
        photoFromCamera(editor, R.id.action_image_take);
        assertEquals(3, row(editor, R.id.image_container).getChildCount());
    }

    @Test
    public void backWithUnsavedPhotosAsksBeforeLeaving() throws Exception {
        WrongEditActivity editor = open(editorFromCamera());
        // Photos brought from the camera count as unsaved, so back asks instead of finishing.
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.message_wrong_edit_finish), ((TextView) ask.findViewById(R.id.message)).getText().toString());
        click(ask.findViewById(R.id.confirm_btn));
        assertTrue(editor.isFinishing());
    }

    /** A question from the server: its photos have no local copy, and it has no answer, answer text or remark. */
    @Test
    public void serverQuestionWithoutAnswerLeavesUnchangedAndDeletesAPhoto() throws Exception {
        // Both photo lists get the same two addresses, so the question rows start with two
        // thumbnails each.
        QuestionData question = new QuestionData();
        question.id = 5;
        question.subject_id = 1;
        question.question_type = 1;
        JSONArray photos = new JSONArray().put("http://cdn.service.example/q-a").put("http://cdn.service.example/q-b");
        question.question_img = question.question_handled_img = photos.toString();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), WrongEditActivity.class)
                .putExtra("outputData", question).putExtra("action", Action.EDIT);
        // With nothing changed, back finishes at once and asks nothing.
        WrongEditActivity unchanged = open(edit);
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        // The same intent opens a second editor. Deleting a pair that exists only on the server
        // still removes one thumbnail from each row, leaving one.
        WrongEditActivity editor = open(edit);
        click(row(editor, R.id.image_handle_container).getChildAt(0).findViewById(R.id.delete));
        assertEquals(1, row(editor, R.id.image_handle_container).getChildCount());
        assertEquals(1, row(editor, R.id.image_container).getChildCount());
    }
}
