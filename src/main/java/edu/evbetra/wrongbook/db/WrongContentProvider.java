/*
 * Serves the helper's tables and views to other components through content URIs under one
 * authority, mapped to the codes 1, 3, 5, 7 and 9. Writes through question_view (code 7) go to the
 * question table. question_count_view (code 9) is only matched by query, so delete and update
 * return -1 for it. Each write that changes something notifies observers of the URI that was used.
 */
package edu.evbetra.wrongbook.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class WrongContentProvider extends ContentProvider {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * The authority must stay the same as the one WrongUris builds its URIs with, or no URI will
     * match.
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("edu.evbetra.wrong.provider", "subject", 1);
        URI_MATCHER.addURI("edu.evbetra.wrong.provider", "questionType", 3);
        URI_MATCHER.addURI("edu.evbetra.wrong.provider", "question", 5);
        URI_MATCHER.addURI("edu.evbetra.wrong.provider", "question_view", 7);
        URI_MATCHER.addURI("edu.evbetra.wrong.provider", "question_count_view", 9);
    }

    /** Notify data changed */
    private void notifyUriChanged(Uri changedUri) {
        // With a null observer, every registered observer of the URI gets the change notification.
        getContext().getContentResolver().notifyChange(changedUri, null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        // Stays -1 for URIs that match no case, including the count view, so the caller gets -1
        // and no notification is sent.
        int count = -1;
        switch (URI_MATCHER.match(uri)) {
        case 1:
            count = database.delete("subject", selection, selectionArgs);
            break;
        case 3:
            count = database.delete("questionType", selection, selectionArgs);
            break;
        case 5:
        // Views cannot be written, so a delete through question_view is applied to the question
        // table behind it.
        case 7:
            count = database.delete("question", selection, selectionArgs);
            break;
        }
        if (count > 0) {
            notifyUriChanged(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = 0;
        database = dbHelper.getWritableDatabase();
        try {
            switch (URI_MATCHER.match(uri)) {
            case 1:
                rowId = database.insert("subject", null, values);
                break;
            case 3:
                rowId = database.insert("questionType", null, values);
                break;
            case 5:
            // Inserts through question_view are applied to the question table.
            case 7:
                rowId = database.insert("question", null, values);
                break;
            }
        } catch (SQLiteConstraintException e) {
        }
        // A failed insert, such as a duplicate subject name, returns -1 and skips the notification;
        // an unmatched URI leaves rowId at 0, so it is still notified and returns an id of 0.
        if (rowId > -1) {
            notifyUriChanged(uri);
        }
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public boolean onCreate() {
        // Opening the database here makes SQLiteOpenHelper run DatabaseHelper.onCreate on first
        // use. Later calls to getWritableDatabase return the database the helper keeps open.
        dbHelper = new DatabaseHelper(getContext());
        database = dbHelper.getWritableDatabase();
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI code picks the table or view; the projection, selection and sort order from the
        // caller are passed through unchanged.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        database = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
        case 1:
            queryBuilder.setTables("subject");
            break;
        case 3:
            queryBuilder.setTables("questionType");
            break;
        case 5:
            queryBuilder.setTables("question");
            break;
        case 7:

            queryBuilder.setTables("question_view");
            break;
        case 9:

            queryBuilder.setTables("question_count_view");
            break;
        }
        // No GROUP BY or HAVING is applied; grouping exists only inside question_count_view.
        return queryBuilder.query(database, projection, selection, selectionArgs, null, null,
                                  sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        // Same as delete: -1 for unmatched URIs or the count view, and a notification only when at
        // least one row changed.
        int count = -1;
        switch (URI_MATCHER.match(uri)) {
        case 1:
            count = database.update("subject", values, selection, selectionArgs);
            break;
        case 3:
            count = database.update("questionType", values, selection, selectionArgs);
            break;
        case 5:
        // Updates through question_view are applied to the question table.
        case 7:
            count = database.update("question", values, selection, selectionArgs);
            break;
        }
        if (count > 0) {
            notifyUriChanged(uri);
        }
        return count;
    }

}
