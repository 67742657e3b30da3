/*
 * Runs the library module's pieces under Robolectric against an Activity that is built and resumed
 * for each test: an MD5 helper, HTML-to-styled-text parsing with a span tag handler, a question
 * formatter, a list adapter, pull-to-refresh and loading views, a loading dialog, a load-more
 * footer and a camera view. The helpers spans, laidOut and arcs turn spans, laid-out rows and
 * drawn arcs into strings, so each check compares plain lists. Views are measured and laid out by
 * hand at fixed sizes, and the main looper is idled, sometimes for a set time, so that posted work
 * and animations run before anything is checked.
 */
package edu.evbetra.library;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.*;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.adapter.BaseListAdapter;
import edu.evbetra.library.update.*;
import edu.evbetra.library.view.CameraView;
import edu.evbetra.library.view.LoadingDialog;
import edu.evbetra.library.view.LoadingView;
import edu.evbetra.library.view.RefreshLayout;
import edu.evbetra.library.view.recyclerview.LoadMoreFooterView;
import edu.evbetra.library.view.recyclerview.LoadMoreFooterView.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library part's pieces that the app itself does not call, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Activity; setup() takes
     * it through create, start and resume so that content views can be attached.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void md5GivesTheLowercaseHexDigest() {
        // The expected value is the digest of "abc" written as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
    }

    /** Each span as its type, the text it covers and what it sets. */
    private static List<String> spans(Spanned text) {
        List<String> spans = new ArrayList<>();
        for (Object s : text.getSpans(0, text.length(), Object.class)) {
            // Picks the one value each checked span type sets: its alignment, its colour as ARGB
            // hex, its size or its style constant. Any other type gets an empty string, which the
            // trim below drops, so a SubscriptSpan over "2" becomes "SubscriptSpan 2".
            Object set = s instanceof AlignmentSpan ? ((AlignmentSpan) s).getAlignment()
                    : s instanceof ForegroundColorSpan ? Integer.toHexString(((ForegroundColorSpan) s).getForegroundColor())
                    : s instanceof AbsoluteSizeSpan ? ((AbsoluteSizeSpan) s).getSize()
                    : s instanceof StyleSpan ? ((StyleSpan) s).getStyle() : "";
            spans.add((s.getClass().getSimpleName() + " " + text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)) + " " + set).trim());
        }
        return spans;
    }

    @Test
    public void htmlBecomesStyledTextWithTheSpanTagHandler() {
        List<String> images = new ArrayList<>();
        ColorDrawable picture = new ColorDrawable();
        // The image getter records the source, state and scheme it is called with and always
        // returns the same drawable, so the ImageSpan's drawable can be checked by identity.
        Spanned text = HtmlParser.fromHtml("<p style=\"text-align:center\">Title</p>"
                        + "<span style=\"color:#ff0000;font-size:20px\">red</span> <b>bold</b> x<sub>2</sub><br>"
                        + "<ul><li>one</li><li>two</li></ul><ol><li>first</li><li>second</li></ol><img src=\"http://h/a.png\" alt=\"pic\">",
                (source, state, scheme) -> {
                    images.add(source + " " + state + " " + scheme);
                    return picture;
                }, new SpanTagHandler(activity));
        // Block tags become newlines, ordered items get "1. " and "2. " prefixes, and the image
        // becomes the object replacement character U+FFFC.
        assertEquals("Title\nred bold x2\none\ntwo\n1. first\n2. second\n\uFFFC", text.toString());
        // Two span classes share the simple name Standard. The title's entry carries ALIGN_CENTER,
        // so it is an alignment span. The numbered items' entries print no value, so they are not
        // AlignmentSpans. ffff0000 is opaque red, and style 1 is Typeface.BOLD.
        assertEquals(Arrays.asList("Standard Title\n ALIGN_CENTER", "ForegroundColorSpan red ffff0000", "AbsoluteSizeSpan red 20",
                "StyleSpan bold 1", "SubscriptSpan 2", "BulletSpan one", "BulletSpan two", "Standard 1. first",
                "Standard 2. second", "ImageSpan \uFFFC"), spans(text));
        // The getter is called exactly once, with the alt text as the state and "http" taken from
        // the URL as the scheme.
        assertEquals(Arrays.asList("http://h/a.png pic http"), images);
        assertSame(picture, text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable());
        // With a null image getter and no style attribute, the span adds only its text, and a list
        // at the end of the input leaves a trailing newline.
        Spanned list = HtmlParser.fromHtml("<span>big</span><ul><li>one</li><li>two</li></ul>", null, new SpanTagHandler(activity));
        assertEquals("big\none\ntwo\n", list.toString());
        assertEquals(Arrays.asList("BulletSpan one", "BulletSpan two"), spans(list));
        // Spaces after the colons, a nested span, and values that can't be read (skipped).
        Spanned nested = HtmlParser.fromHtml("<span style=\"color: #0000ff; font-size: large\">a<span style=\"font-size: 20px\">b</span>c</span>"
                + "<span style=\"color:rgb(1,2,3); color: \">d</span>", null, new SpanTagHandler(activity));
        assertEquals("abcd", nested.toString());
        // The outer "color: #0000ff" is read despite the spaces and colours all of "abc" (ff0000ff
        // is opaque blue). "large" gives no size span, so only the inner 20px covers "b". Neither
        // colour value for "d" produces a span.
        assertEquals(Arrays.asList("AbsoluteSizeSpan b 20", "ForegroundColorSpan abc ff0000ff"), spans(nested));
    }

    /** Sub-questions appended as the notebook shows them, and blank-fill underlines turned into runs. */
    @Test
    public void theFormatterAppendsNumberedSubQuestionsAndTurnsBlankUnderlinesIntoRuns() {
        // Each sub-question is numbered "(n). " and its options are lettered A., B. The first one
        // has no title, so its options follow on one line after &nbsp;. The second shows its title
        // and then its option on the next line. Sub-questions are separated by <br><br>.
        String html = QuestionContentFormatter.formatAnswers("Pick:", "[{\"qtype\":1,\"subcontent\":{\"opts\":[\"x\",\"y\"]}},"
                + "{\"qtype\":2,\"subcontent\":{\"title\":\"Why?\",\"opts\":[\"p\"]}}]");
        assertEquals("Pick:<br>(1). &nbsp;A. x&nbsp;B. y&nbsp;<br><br>(2). Why?<br>A. p", html);
        // Once parsed, each &nbsp; becomes U+00A0 and each <br> becomes a newline.
        assertEquals("Pick:\n(1). \u00a0A. x\u00a0B. y\u00a0\n\n(2). Why?\nA. p", HtmlParser.fromHtml(html, null, new SpanTagHandler(activity)).toString());
        // JSON that cannot be parsed, and JSON that is not a list, both leave the stem exactly as
        // it was.
        assertEquals("Bad JSON:", QuestionContentFormatter.formatAnswers("Bad JSON:", "{"));
        assertEquals("No list:", QuestionContentFormatter.formatAnswers("No list:", "null"));
        // An underline that holds only &nbsp; becomes one underscore per &nbsp;, even inside a
        // nested underline, while an underline that holds text is kept as it is.
        assertEquals("a__b<u>kept</u>c_d", QuestionContentFormatter.replaceUnderlines("a<u>&nbsp;&nbsp;</u>b<u>kept</u>c<u><u>&nbsp;</u></u>d", 0));
    }

    private static List<String> laidOut(RecyclerView list) {
        // Idling first lets posted adapter notifications run, so the layout below reflects the
        // adapter's current items.
        ShadowLooper.idleMainLooper();
        // Exact 480 by 800 specs let the RecyclerView place its rows without a real window. The
        // rows are then read top to bottom as text.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void baseListAdapterShowsItsItemsAndReplacesThem() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The anonymous subclass supplies the row layout and the holder; items is the adapter's
        // own list, which is read on each bind.
        BaseListAdapter<String, RecyclerView.ViewHolder> adapter = new BaseListAdapter<String, RecyclerView.ViewHolder>(Arrays.asList("a", "b")) {
            @Override
            protected int getLayoutId() {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            protected RecyclerView.ViewHolder createViewHolder(View itemView) {
                return new RecyclerView.ViewHolder(itemView) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        assertEquals(Arrays.asList("a", "b"), laidOut(list));
        // After replaceItems and a new layout, only "c" is shown and the old rows are gone.
        adapter.replaceItems(Collections.singletonList("c"));
        assertEquals(Arrays.asList("c"), laidOut(list));
    }

    /** The arcs the view draws, as start+sweep angles. */
    private static List<String> arcs(View view) {
        // A Canvas with no bitmap is enough here, because Robolectric's ShadowCanvas records each
        // drawArc call for reading back.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> arcs = new ArrayList<>();
        for (int i = 0; i < drawn.getArcPaintHistoryCount(); i++) {
            arcs.add(drawn.getDrawnArc(i).startAngle + "+" + drawn.getDrawnArc(i).sweepAngle);
        }
        return arcs;
    }

    @Test
    public void refreshLayoutDrawsThePullAndAnimatesTheRefreshInItsLoadingView() {
        RefreshLayout refresh = new RefreshLayout(activity);
        refresh.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        refresh.layout(0, 0, 480, 200);
        View loading = refresh.getChildAt(0);
        int side = activity.getResources().getDimensionPixelOffset(R.dimen.refresh_view_height);
        // The loading child is a square with sides of refresh_view_height, centred in the 480 by
        // 200 layout. For a side s, its left edge is (480 - s) / 2 and its top edge is (200 - s) /
        // 2.
        assertEquals(Arrays.asList(side, side, (480 - side) / 2, (200 - side) / 2),
                Arrays.asList(loading.getWidth(), loading.getHeight(), loading.getLeft(), loading.getTop()));
        assertEquals(Collections.emptyList(), arcs(loading));
        // A pull of 100 draws one arc from 30 degrees with a 60-degree sweep.
        refresh.onPullProgress(false, true, 100);
        assertEquals(Arrays.asList("30.0+60.0"), arcs(loading));
        // The call with true and 200 leaves the drawn arc unchanged.
        refresh.onPullProgress(true, true, 200);
        assertEquals(Arrays.asList("30.0+60.0"), arcs(loading));
        refresh.startRefresh();
        // After 1200 ms of looper time the refresh animation has reached a full circle: start 0,
        // sweep 360.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("0.0+360.0"), arcs(loading));
        refresh.stopRefresh();
        // stopRefresh clears the arc at once, without any need to idle the looper.
        assertEquals(Collections.emptyList(), arcs(loading));
        // Stopped while the start sweep still runs: no rotation follows.
        refresh.startRefresh();
        refresh.stopRefresh();
        // Even after waiting the same 1200 ms, nothing is drawn.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(Collections.emptyList(), arcs(loading));
    }

    @Test
    public void loadingViewRotatesOnlyWhileOnTheScreen() {
        // A one-element array lets the anonymous subclass change the counter, because a captured
        // local must be effectively final.
        int[] frames = {0};
        // Each invalidate call counts as one frame, so the test can see whether the rotation keeps
        // asking to be redrawn.
        LoadingView loading = new LoadingView(activity) {
            @Override
            public void invalidate() {
                frames[0]++;
                super.invalidate();
            }
        };
        activity.setContentView(loading, new ViewGroup.LayoutParams(100, 100));
        loading.startRotation();
        // While attached, 100 ms of looper time is enough for at least one frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(frames[0] > 0);
        // Replacing the content view detaches the loading view. The counter is reset, so the next
        // 500 ms must add no frames.
        activity.setContentView(new View(activity));
        frames[0] = 0;
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("no frames once the view has left its window", 0, frames[0]);
    }

    @Test
    public void loadingDialogDismissedRightAfterShowCloses() {
        // dismiss comes straight after show, and the looper is idled so that any posted show or
        // dismiss work runs before the check.
        LoadingDialog dialog = new LoadingDialog(activity, 0, 0);
        dialog.show();
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadMoreFooterShowsOneViewPerStatusAndRetriesOnTap() {
        LoadMoreFooterView footer = new LoadMoreFooterView(activity);
        ImageView loading = footer.findViewById(R.id.loadingView);
        TextView error = footer.findViewById(R.id.errorView), end = footer.findViewById(R.id.theEndView);
        assertEquals(activity.getString(R.string.load_more_error), error.getText().toString());
        assertEquals(activity.getString(R.string.load_more_end), end.getText().toString());
        assertEquals(Status.GONE, footer.getStatus());
        // The array is indexed by ordinal, so this check relies on Status being declared in the
        // order GONE, LOADING, ERROR, END. Each status shows exactly the named view, and GONE
        // shows none.
        String[] shown = {"", "loading", "error", "end"};
        for (Status status : Status.values()) {
            footer.setStatus(status);
            assertEquals(shown[status.ordinal()], (loading.getVisibility() == View.VISIBLE ? "loading" : "")
                    + (error.getVisibility() == View.VISIBLE ? "error" : "") + (end.getVisibility() == View.VISIBLE ? "end" : ""));
            // The loading image's AnimationDrawable runs only in LOADING and is stopped in every
            // other status.
            assertEquals(status == Status.LOADING, ((AnimationDrawable) loading.getDrawable()).isRunning());
        }
        List<LoadMoreFooterView> retried = new ArrayList<>();
        // retried::add serves as the retry listener, so the list records whatever the footer
        // passes, which should be the footer itself.
        footer.setOnRetryListener(retried::add);
        footer.setStatus(Status.ERROR);
        // In ERROR status, a tap on the error text triggers exactly one retry.
        error.performClick();
        assertEquals(Arrays.asList(footer), retried);
    }

    /** Robolectric's surface holder has no Surface, so surfaceChanged's preview start cannot run here. */
    @Test
    public void cameraViewBindsTheCameraToItsSurfaceFocusesOnTapAndStopsThePreview() {
        CameraView view = new CameraView(activity, null);
        // Robolectric's shadow camera lets the test check the preview display, the autofocus
        // request and the preview state.
        Camera camera = Camera.open();
        view.setCamera(camera);
        // These are the callbacks the CameraView registered on its holder. Calling surfaceCreated
        // by hand should bind the camera to that holder as its preview display.
        Set<SurfaceHolder.Callback> callbacks = shadowOf(view).getFakeSurfaceHolder().getCallbacks();
        callbacks.forEach(c -> c.surfaceCreated(view.getHolder()));
        assertSame(view.getHolder(), shadowOf(camera).getPreviewDisplay());
        // A tap on the view should request autofocus.
        view.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The preview is started by hand so that surfaceDestroyed has a running preview to stop.
        camera.startPreview();
        callbacks.forEach(c -> c.surfaceDestroyed(view.getHolder()));
        assertFalse(shadowOf(camera).isPreviewing());
    }
}
