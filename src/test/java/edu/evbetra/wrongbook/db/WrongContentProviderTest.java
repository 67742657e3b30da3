/*
 * Exercises the app's content provider through Robolectric's ContentResolver: the subject and type
 * rows present at start, then inserts, updates and deletes on the three table URIs, read back
 * through the joined question view and the per-subject count view. values() builds ContentValues
 * from key/value pairs. rows() runs a query and turns each row into one space-joined string.
 * notified() drains the shadow resolver's notification list, so each check sees only the writes
 * made since the previous drain; tests must call it in step with their writes.
 */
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
import org.robolectric.shadows.ShadowContentResolver.NotifiedUri;

import java.util.*;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The local database as the app reaches it: WrongContentProvider through WrongUris. */
@RunWith(RobolectricTestRunner.class)
public class WrongContentProviderTest {
    /**
     * VIEW rows carry a question's columns plus subject_name and question_type_name, and COUNT
     * rows carry a subject with a count of its questions, as the assertions below show.
     */
    private static final Uri SUBJECT = SubjectColumns.CONTENT_URI, TYPE = QuestionTypeColumns.CONTENT_URI,
            QUESTION = QuestionColumns.CONTENT_URI, VIEW = QuestionColumns.QUESTION_VIEW_URI, COUNT = QuestionColumns.QUESTION_COUNT_VIEW_URI;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Arguments alternate key, value. Every value is stored as its String.valueOf text, so
     * values("time", 3) puts "3" and a null value puts "null".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * A null argument gives null selection args, for selections with no "?"; anything else becomes
     * a single string argument.
     */
    private static String[] args(Object arg) {
        return arg == null ? null : new String[]{String.valueOf(arg)};
    }

    /** The rows where the selection holds for the argument, each as its values joined by spaces. */
    private List<String> rows(Uri uri, String selection, Object arg, String order, String... columns) {
        List<String> rows = new ArrayList<>();
        // The same column array is the projection and the read order, so column i of the cursor is
        // columns[i]. A SQL NULL read by getString is added to the StringJoiner as the text
        // "null".
        try (Cursor c = resolver.query(uri, columns, selection, args(arg), order)) {
            while (c.moveToNext()) {
                StringJoiner row = new StringJoiner(" ");
                for (int i = 0; i < columns.length; i++) {
                    row.add(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        for (NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            uris.add(n.uri);
        }
        // Clearing after reading makes the next call return only later notifications, in the order
        // made, with one entry per notification even for a repeated URI.
        shadowOf(resolver).getNotifiedUris().clear();
        return uris;
    }

    @Test
    public void startsWithItsSubjectsAndTypesAndShowsStoredQuestionsInTheViews() {
        // Seven subjects and three types exist before any write; subject_id values are not
        // consecutive (1, 5, 11–15).
        assertEquals(Arrays.asList("1 Maths 0", "5 Science 0", "11 English 0", "12 Chinese 0", "13 Physics 0", "14 Chemistry 0",
                "15 Biology 0"), rows(SUBJECT, null, null, "_id", "subject_id", "name", "is_profile"));
        assertEquals(Arrays.asList("1 Multiple choice", "2 Fill in the blank", "3 Open answer"),
                rows(TYPE, null, null, "_id", "question_type_id", "name"));
        // The returned URI ends in the new row id, 8, after the seven existing subjects.
        assertEquals(8, ContentUris.parseId(resolver.insert(SUBJECT, values("subject_id", 100, "name", "Geography", "is_profile", 1))));
        resolver.insert(TYPE, values("question_type_id", 4, "name", "Essay"));
        // Questions refer to subject_id 100 and question_type_id 4, not to row ids; the view and
        // count joins match on these. first keeps this question's _id for the update below.
        long first = ContentUris.parseId(resolver.insert(QUESTION, values("subject_id", 100, "question_type_id", 4, "answer_text", "a", "time", 3)));
        resolver.insert(QUESTION, values("subject_id", 1, "question_type_id", 1, "answer_text", "b", "time", 2));
        resolver.insert(QUESTION, values("subject_id", 1, "question_type_id", 2, "answer_text", "c", "time", 1));
        assertEquals(Arrays.asList(SUBJECT, TYPE, QUESTION, QUESTION, QUESTION), notified());
        // Ordered by time DESC: times 3, 2, 1 give a, b, c.
        assertEquals(Arrays.asList("a Geography Essay", "b Maths Multiple choice", "c Maths Fill in the blank"),
                rows(VIEW, null, null, "time DESC", "answer_text", "subject_name", "question_type_name"));
        // Only subjects that have questions appear: Maths with b and c counts 2, Geography with a
        // counts 1, and Science, which has none, is absent.
        assertEquals(Arrays.asList("1 Maths 0 2", "100 Geography 1 1"), rows(COUNT, null, null, "subject_id", "subject_id", "name", "is_profile", "count"));

        assertEquals(1, resolver.update(QUESTION, values("is_upload", 1), "_id = ?", args(first)));
        // Only Geography has is_profile 1, so exactly one subject row changes.
        assertEquals(1, resolver.update(SUBJECT, values("is_upload", 1), "is_profile = ?", args(1)));
        assertEquals(1, resolver.update(TYPE, values("name", "Essays"), "question_type_id = ?", args(4)));
        assertEquals(Arrays.asList(QUESTION, SUBJECT, TYPE), notified());
        assertEquals(Arrays.asList("a Essays"), rows(VIEW, "is_upload = ?", 1, null, "answer_text", "question_type_name"));

        // Questions b and c both have subject_id 1, so two rows go.
        assertEquals(2, resolver.delete(QUESTION, "subject_id = ?", args(1)));
        assertEquals(1, resolver.delete(SUBJECT, "is_profile = ?", args(1)));
        assertEquals(1, resolver.delete(TYPE, "question_type_id = ?", args(4)));
        assertEquals(Arrays.asList(QUESTION, SUBJECT, TYPE), notified());
        // Question a stays in the view after its subject and type rows are deleted, with both
        // names null.
        assertEquals(Arrays.asList("a null null"), rows(VIEW, null, null, null, "answer_text", "subject_name", "question_type_name"));
        // The count row is still keyed by the question's subject_id 100, with a null name.
        assertEquals(Arrays.asList("100 null 1"), rows(COUNT, null, null, null, "subject_id", "name", "count"));
    }

    /** Writes through the question view reach the question table and are notified on the view's URI. */
    @Test
    public void writesThroughTheQuestionViewGoToTheQuestionTable() {
        // The returned URI is built on VIEW with the new row's id, not on QUESTION.
        Uri row = resolver.insert(VIEW, values("subject_id", 5, "answer_text", "v"));
        assertEquals(ContentUris.withAppendedId(VIEW, ContentUris.parseId(row)), row);
        assertEquals(Arrays.asList("v"), rows(QUESTION, "_id = ?", ContentUris.parseId(row), null, "answer_text"));
        // With no selection every question row changes; this test inserted only one.
        assertEquals(1, resolver.update(VIEW, values("answer_text", "w"), null, null));
        assertEquals(Arrays.asList("w"), rows(QUESTION, null, null, null, "answer_text"));
        assertEquals(1, resolver.delete(VIEW, null, null));
        // Insert, update and delete through the view each notify VIEW once.
        assertEquals(Collections.nCopies(3, VIEW), notified());
        assertEquals(Collections.emptyList(), rows(QUESTION, null, null, null, "_id"));
    }

    /** -1 for a write the provider cannot make, 0 for nothing changed; neither is notified. */
    @Test
    public void failedAndEmptyWritesReturnMinusOneOrZeroAndNotifyNobody() {
        // The provider refuses this insert and returns a URI ending in -1.
        assertEquals(-1, ContentUris.parseId(resolver.insert(SUBJECT, values("subject_id", 2, "name", "Maths"))));
        assertEquals(-1, resolver.update(COUNT, values("count", 9), null, null));
        assertEquals(-1, resolver.delete(COUNT, null, null));
        // No subject has subject_id 99, so nothing changes and 0 is returned.
        assertEquals(0, resolver.update(SUBJECT, values("name", "x"), "subject_id = ?", args(99)));
        // The question table is empty in this test, so 0 rows are deleted.
        assertEquals(0, resolver.delete(QUESTION, null, null));
        assertEquals(Collections.emptyList(), notified());
        // Still the seven starting subjects, so the refused insert added no row.
        assertEquals(7, rows(SUBJECT, null, null, null, "_id").size());
    }
}
