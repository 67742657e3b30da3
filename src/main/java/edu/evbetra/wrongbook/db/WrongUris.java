/*
 * Builds the content URIs clients use to reach WrongContentProvider. Each path is a table or view
 * name that the provider's UriMatcher recognises. The column classes inherit _id from BaseColumns
 * and add only their URIs.
 */
package edu.evbetra.wrongbook.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class WrongUris {

    protected static Uri buildUri(String tableName) {
        // The authority here has to match the one WrongContentProvider registers in its
        // UriMatcher.
        return Uri.parse("content://edu.evbetra.wrong.provider/" + tableName);
    }

    public static final class SubjectColumns implements BaseColumns {
        public final static Uri CONTENT_URI = buildUri("subject");
    }

    public static final class QuestionTypeColumns implements BaseColumns {
        public final static Uri CONTENT_URI = buildUri("questionType");
    }

    public static final class QuestionColumns implements BaseColumns {
        public final static Uri CONTENT_URI = buildUri("question");

        public final static Uri QUESTION_VIEW_URI = buildUri("question_view");

        public final static Uri QUESTION_COUNT_VIEW_URI = buildUri("question_count_view");
    }
}
