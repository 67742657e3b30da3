package edu.evbetra.wrongbook.capture;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.StandIn;
import edu.evbetra.wrongbook.activity.CameraTakeActivity;
import edu.evbetra.wrongbook.activity.TextEditActivity;
import edu.evbetra.wrongbook.activity.WrongEditActivity;
import edu.evbetra.wrongbook.activity.WrongSubjectActivity;
import edu.evbetra.wrongbook.model.Action;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static edu.evbetra.wrongbook.capture.Screens.click;
import static edu.evbetra.wrongbook.capture.Screens.open;
import static edu.evbetra.wrongbook.capture.Screens.settle;
import static edu.evbetra.wrongbook.capture.Screens.started;
import static edu.evbetra.wrongbook.capture.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing a question (job 11): photos, upload through the Qiniu SDK, texts, viewer, delete, next. */
@RunWith(RobolectricTestRunner.class)
public class WrongEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        StandIn.ensureRunning();
    }

    /** The editor as the camera screen opens it after the first question photo. */
    private WrongEditActivity editorFromCamera() throws Exception {
        return open(new Intent(app, WrongEditActivity.class)
                .putExtra("originImage", Screens.pageFile("q.jpg").getPath())
                .putExtra("doneImage", Screens.pageFile("q-done.jpg").getPath()));
    }

    /** Taps a take button and answers as the camera screen does: a broadcast on the action it was given. */
    private void photoFromCamera(WrongEditActivity editor, int button) throws Exception {
        click(editor, button);
        Intent camera = started(CameraTakeActivity.class);
        Intent result = new Intent(camera.getStringExtra("action"))
                .putExtra("originImage", Screens.pageFile(UUID.randomUUID() + ".jpg").getPath());
        if (camera.getBooleanExtra("needHandle", false)) {
            result.putExtra("doneImage", Screens.pageFile(UUID.randomUUID() + ".jpg").getPath());
        }
        editor.sendBroadcast(result);
        settle();
    }

    /** Opens the text screen the editor asked for, types, saves, and hands the result back. */
    private void typeText(WrongEditActivity editor, int button, String text) throws Exception {
        click(editor, button);
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        TextEditActivity screen = open(asked.intent);
        ((EditText) screen.findViewById(R.id.content)).setText(text);
        click(screen, R.id.action_save);
        shadowOf(editor).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static int count(Activity screen, int container) {
        return ((ViewGroup) screen.findViewById(container)).getChildCount();
    }

    @Test
    public void photosAreUploadedAndHandedOnWithTheTexts() throws Exception {
        WrongEditActivity editor = editorFromCamera();
        assertEquals(1, count(editor, R.id.image_handle_container));
        assertEquals(1, count(editor, R.id.image_container));
        photoFromCamera(editor, R.id.action_answer_take);
        typeText(editor, R.id.action_answer_text, "x = 4");
        typeText(editor, R.id.action_remark, "sign error");
        assertEquals("x = 4", ((TextView) editor.findViewById(R.id.answer_text)).getText().toString());

        click(editor, R.id.action_next);
        Intent next = started(WrongSubjectActivity.class);
        ContentValues values = next.getParcelableExtra("outputData");
        assertEquals(Action.ADD, next.getSerializableExtra("action"));
        assertEquals("x = 4", values.getAsString("answer_text"));
        assertEquals("sign error", values.getAsString("remark_text"));
        String original = new JSONArray(values.getAsString("question_image")).getString(0);
        assertTrue(original, original.startsWith("http://cdn.service.example/"));
        assertArrayEquals(Files.readAllBytes(new File(editor.getIntent().getStringExtra("originImage")).toPath()), download(original));
        assertEquals(1, new JSONArray(values.getAsString("question_handle_image")).length());
        assertEquals(1, new JSONArray(values.getAsString("answer_image")).length());
    }

    private static byte[] download(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    @Test
    public void photoLimitsDeleteAndFullScreenView() throws Exception {
        WrongEditActivity editor = editorFromCamera();
        photoFromCamera(editor, R.id.action_image_take);
        photoFromCamera(editor, R.id.action_image_take);
        assertEquals(3, count(editor, R.id.image_handle_container));
        click(editor, R.id.action_image_take);
        assertEquals(editor.getString(R.string.error_image_count_up_max), Screens.toast());
        photoFromCamera(editor, R.id.action_answer_take);
        photoFromCamera(editor, R.id.action_answer_take);
        click(editor, R.id.action_answer_take);
        assertEquals(editor.getString(R.string.error_answer_image_count_up_max), Screens.toast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Tap the second original photo: the viewer opens on it, a tap on the picture closes it.
        ViewGroup originals = editor.findViewById(R.id.image_container);
        click(originals.getChildAt(1).findViewById(R.id.image));
        FrameLayout viewer = editor.getWindow().getDecorView().findViewById(R.id.view_image_watcher);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        ViewPager pages = (ViewPager) viewer.getChildAt(0);
        assertEquals(1, pages.getCurrentItem());
        ImageView picture = (ImageView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
        waitFor(() -> picture.getDrawable() != null);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        picture.performClick();
        assertEquals(View.GONE, viewer.getVisibility());

        // Delete badges: one question pair (both rows), one answer photo.
        click(((ViewGroup) editor.findViewById(R.id.image_handle_container)).getChildAt(0).findViewById(R.id.delete));
        click(((ViewGroup) editor.findViewById(R.id.answer_container)).getChildAt(1).findViewById(R.id.delete));
        assertEquals(2, count(editor, R.id.image_handle_container));
        assertEquals(2, count(editor, R.id.image_container));
        assertEquals(1, count(editor, R.id.answer_container));
        photoFromCamera(editor, R.id.action_image_take);
        assertEquals(3, count(editor, R.id.image_container));
    }

    @Test
    public void backWithUnsavedPhotosAsksBeforeLeaving() throws Exception {
        WrongEditActivity editor = editorFromCamera();
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.message_wrong_edit_finish),
                ((TextView) ask.findViewById(R.id.message)).getText().toString());
        ask.findViewById(R.id.confirm_btn).performClick();
        assertTrue(editor.isFinishing());
    }
}
