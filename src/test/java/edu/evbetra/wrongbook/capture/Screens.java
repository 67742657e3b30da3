package edu.evbetra.wrongbook.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.*;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.TestSupport;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.activity.WrongEditActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the capture, edit and subject tests. */
final class Screens {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Logged out, no screens, no toast left from another test (ToastHelper keeps one static Toast). */
    static void reset() {
        screens.clear();
        WrongApplication.loginInfo = null;
        ReflectionHelpers.setStaticField(ToastHelper.class, "toast", null);
        ReflectionHelpers.setStaticField(ToastHelper.class, "lastMessage", null);
    }

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** Runs the main looper until the condition holds, destroying finished screens as the system does. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.idleUntil(() -> {
            screens.removeIf(screen -> screen.get().isFinishing() && screen.pause().stop().destroy() != null);
            return condition.getAsBoolean();
        }, 30000);
    }

    static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        waitFor(() -> true);
    }

    /** Waits until the app starts an activity of the class and returns its intent (others are dropped). */
    static Intent started(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until the editor holds a CDN address for each of its photos (its uploads are done). */
    static void uploaded(Activity editor) throws InterruptedException {
        waitFor(() -> {
            for (String list : new String[]{"questionPairs", "answerPairs"}) {
                for (Object pair : (List<?>) ReflectionHelpers.getField(editor, list)) {
                    for (String image : new String[]{"originImage", "doneImage"}) {
                        Object data = ReflectionHelpers.getField(pair, image);
                        if (data != null && TextUtils.isEmpty(ReflectionHelpers.getField(data, "remoteUrl"))) {
                            return false;
                        }
                    }
                }
            }
            return true;
        });
    }

    static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    static void click(View view) {
        if (!view.performClick()) {
            throw new AssertionError(view + " took no click");
        }
    }

    /** A finger drag on the view, in its own pixels. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    /** A photographed page as JPEG: white, a 3 px black ink line at 1/3 and a pale red mark at 2/3 of its height. */
    static byte[] page(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = width / 8; x < width * 7 / 8; x++) {
            for (int d = 0; d < 3; d++) {
                bitmap.setPixel(x, height / 3 + d, Color.BLACK);
                bitmap.setPixel(x, height * 2 / 3 + d, Color.rgb(230, 80, 80));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static String pageFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), UUID.randomUUID() + ".jpg");
        Files.write(file.toPath(), page(300, 400));
        return file.getPath();
    }

    /** The editor as the camera screen opens it after the first question photo. */
    static Intent editorFromCamera() throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), WrongEditActivity.class)
                .putExtra("originImage", pageFile()).putExtra("doneImage", pageFile());
    }
}
