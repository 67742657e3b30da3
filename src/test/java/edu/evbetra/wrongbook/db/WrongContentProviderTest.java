package edu.evbetra.wrongbook.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import edu.evbetra.wrongbook.db.WrongUris.QuestionColumns;
import edu.evbetra.wrongbook.db.WrongUris.QuestionTypeColumns;
import edu.evbetra.wrongbook.db.WrongUris.SubjectColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local database as the app reaches it: WrongContentProvider through WrongUris. */
@RunWith(RobolectricTestRunner.class)
public class WrongContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        return values;
    }

    private static String[] args(Object arg) {
        return arg == null ? null : new String[]{arg.toString()};
    }

    /** The rows (where the selection holds for the one argument) as their values joined by spaces. */
    private List<String> rows(Uri uri, String selection, Object arg, String order, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, columns, selection, args(arg), order)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The URIs notified since the last call. */
    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            uris.add(n.uri);
        }
        shadowOf(resolver).getNotifiedUris().clear();
        return uris;
    }

    @Test
    public void theDatabaseStartsWithTheSubjectsAndQuestionTypes() {
        assertEquals(Arrays.asList("1 Maths 0", "5 Science 0", "11 English 0", "12 Chinese 0", "13 Physics 0",
                "14 Chemistry 0", "15 Biology 0"), rows(SubjectColumns.CONTENT_URI, null, null, "_id", "subject_id", "name", "is_profile"));
        assertEquals(Arrays.asList("1 Multiple choice", "2 Fill in the blank", "3 Open answer"),
                rows(QuestionTypeColumns.CONTENT_URI, null, null, "_id", "question_type_id", "name"));
    }

    @Test
    public void questionsAreKeptPerSubjectAndTypeAndShownInTheViews() {
        Uri subject = resolver.insert(SubjectColumns.CONTENT_URI, values("subject_id", 100, "name", "Geography", "is_profile", 1));
        resolver.insert(QuestionTypeColumns.CONTENT_URI, values("question_type_id", 4, "name", "Essay"));
        assertEquals(Arrays.asList(SubjectColumns.CONTENT_URI, QuestionTypeColumns.CONTENT_URI), notified());
        assertEquals(8, ContentUris.parseId(subject));
        Uri q1 = resolver.insert(QuestionColumns.CONTENT_URI, values("subject_id", 100, "question_type_id", 4, "answer_text", "a", "time", 3));
        Uri q2 = resolver.insert(QuestionColumns.CONTENT_URI, values("subject_id", 1, "question_type_id", 1, "answer_text", "b", "time", 2));
        resolver.insert(QuestionColumns.CONTENT_URI, values("subject_id", 1, "question_type_id", 2, "answer_text", "c", "time", 1));
        assertEquals(3, notified().size());
        assertTrue(ContentUris.parseId(q2) > ContentUris.parseId(q1));

        assertEquals(Arrays.asList("a Geography Essay", "b Maths Multiple choice", "c Maths Fill in the blank"),
                rows(QuestionColumns.QUESTION_VIEW_URI, null, null, "time DESC", "answer_text", "subject_name", "question_type_name"));
        assertEquals(Arrays.asList("1 Maths 0 2", "100 Geography 1 1"),
                rows(QuestionColumns.QUESTION_COUNT_VIEW_URI, null, null, "subject_id", "subject_id", "name", "is_profile", "count"));

        assertEquals(1, resolver.update(QuestionColumns.CONTENT_URI, values("is_upload", 1), "_id = ?", args(ContentUris.parseId(q1))));
        assertEquals(1, resolver.update(SubjectColumns.CONTENT_URI, values("is_upload", 1), "is_profile = ?", args(1)));
        assertEquals(1, resolver.update(QuestionTypeColumns.CONTENT_URI, values("name", "Essays"), "question_type_id = ?", args(4)));
        assertEquals(Arrays.asList(QuestionColumns.CONTENT_URI, SubjectColumns.CONTENT_URI, QuestionTypeColumns.CONTENT_URI), notified());
        assertEquals(Arrays.asList("a 1 Essays"), rows(QuestionColumns.QUESTION_VIEW_URI, "is_upload = ?", 1, null, "answer_text", "is_upload", "question_type_name"));

        assertEquals(2, resolver.delete(QuestionColumns.CONTENT_URI, "subject_id = ?", args(1)));
        assertEquals(1, resolver.delete(SubjectColumns.CONTENT_URI, "is_profile = ?", args(1)));
        assertEquals(1, resolver.delete(QuestionTypeColumns.CONTENT_URI, "question_type_id = ?", args(4)));
        assertEquals(Arrays.asList(QuestionColumns.CONTENT_URI, SubjectColumns.CONTENT_URI, QuestionTypeColumns.CONTENT_URI), notified());
        assertEquals(Arrays.asList("a null null"), rows(QuestionColumns.QUESTION_VIEW_URI, null, null, null, "answer_text", "subject_name", "question_type_name"));
        assertEquals(Arrays.asList("100 null 1"), rows(QuestionColumns.QUESTION_COUNT_VIEW_URI, null, null, null, "subject_id", "name", "count"));
    }

    /** Writes through the question view reach the question table and are notified on the view's URI. */
    @Test
    public void writesThroughTheQuestionViewGoToTheQuestionTable() {
        Uri q = resolver.insert(QuestionColumns.QUESTION_VIEW_URI, values("subject_id", 5, "answer_text", "v"));
        assertEquals(QuestionColumns.QUESTION_VIEW_URI.getPath(), q.getPath().replaceFirst("/[0-9]+$", ""));
        assertEquals(Arrays.asList("v"), rows(QuestionColumns.CONTENT_URI, "_id = ?", ContentUris.parseId(q), null, "answer_text"));
        assertEquals(1, resolver.update(QuestionColumns.QUESTION_VIEW_URI, values("answer_text", "w"), null, null));
        assertEquals(Arrays.asList("5 Science 1"), rows(QuestionColumns.QUESTION_COUNT_VIEW_URI, null, null, null, "subject_id", "name", "count"));
        assertEquals(1, resolver.delete(QuestionColumns.QUESTION_VIEW_URI, null, null));
        assertEquals(Collections.nCopies(3, QuestionColumns.QUESTION_VIEW_URI), notified());
        assertEquals(Collections.emptyList(), rows(QuestionColumns.CONTENT_URI, null, null, null, "_id"));
    }

    /** -1 for writes the provider cannot make, 0 for nothing changed; neither is notified. */
    @Test
    public void failedAndEmptyWritesReturnMinusOneOrZeroAndNotifyNobody() {
        Uri duplicate = resolver.insert(SubjectColumns.CONTENT_URI, values("subject_id", 2, "name", "Maths"));
        assertEquals(-1, ContentUris.parseId(duplicate));
        assertEquals(-1, resolver.update(QuestionColumns.QUESTION_COUNT_VIEW_URI, values("count", 9), null, null));
        assertEquals(-1, resolver.delete(QuestionColumns.QUESTION_COUNT_VIEW_URI, null, null));
        assertEquals(0, resolver.update(SubjectColumns.CONTENT_URI, values("name", "x"), "subject_id = ?", args(99)));
        assertEquals(0, resolver.delete(QuestionColumns.CONTENT_URI, null, null));
        assertEquals(Collections.emptyList(), notified());
        assertEquals(7, rows(SubjectColumns.CONTENT_URI, null, null, null, "_id").size());
    }
}
