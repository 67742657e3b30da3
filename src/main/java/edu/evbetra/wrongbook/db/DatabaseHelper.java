/*
 * Builds the SQLite schema the first time the database is opened: three tables, two views over
 * them, and seed rows for subjects and question types whose names come from localized string
 * resources. onCreate runs the steps in order: tables first, then views, then seed inserts. Every
 * statement passes through execSql, so a statement that fails is logged and the remaining steps
 * still run.
 */
package edu.evbetra.wrongbook.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import edu.evbetra.wrongbook.R;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file: onCreate
     * runs when no schema exists yet, and onUpgrade runs when this value is higher than the stored
     * one.
     */
    private static final int version = 1;
    private static final String database_name = "WrongBook.db";

    /**
     * subject.name is UNIQUE, so inserting a duplicate name violates a constraint, and
     * SQLiteDatabase.insert then returns -1.
     */
    private static final StringBuilder SUBJECT_TABLE_SQL = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("subject (")
            .append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,").append("subject_id INTEGER NOT NULL,")
            .append("name TEXT UNIQUE,").append("is_profile INTEGER,").append("is_upload INTEGER DEFAULT 0,")
            .append("sync1 TEXT,").append("sync2 TEXT").append(");");

    /**
     * question_type_id, not _id, is the code that question rows and question_view join on; the
     * seed rows use the codes 1 to 3.
     */
    private static final StringBuilder QUESTION_TYPE_TABLE_SQL = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("questionType (")
            .append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,").append("question_type_id INTEGER NOT NULL,")
            .append("name TEXT UNIQUE,").append("sync1 TEXT,").append("sync2 TEXT").append(");");

    /**
     * Each question row points to its subject and its type through the subject_id and
     * question_type_id codes, not through the _id of those tables; is_upload starts at 0 when no
     * value is given.
     */
    private static final StringBuilder QUESTION_TABLE_SQL = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("question (")
            .append("_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,").append("subject_id TEXT,")
            .append("question_type_id TEXT,").append("question_image TEXT,").append("question_handle_image TEXT,")
            .append("answer_image TEXT,").append("answer_text TEXT,").append("remark_text TEXT,")
            .append("status INTEGER,").append("is_upload INTEGER DEFAULT 0,").append("time INTEGER,")
            .append("sync1 TEXT,").append("sync2 TEXT").append(");");

    /**
     * Kept so the seed inserts can read localized names from the app's resources.
     */
    private Context context;

    public DatabaseHelper(Context context) {
        super(context, database_name, null, version);
        this.context = context;
    }

    /**
     * Seeds subject codes 1, 5 and 11 to 15, all with is_profile 0. Each insert is a separate
     * execSql call, so one rejected row (for example, two resources with the same name breaking
     * the UNIQUE constraint) does not stop the others.
     */
    private void insertSubjects(SQLiteDatabase db) {
        execSql(db, "INSERT INTO subject ( subject_id,name,is_profile ) " + " VALUES (1,'" + context.getResources().getString(R.string.mathematics) + "',0);");
        execSql(db, "INSERT INTO subject ( subject_id,name,is_profile ) " + " VALUES (5,'" + context.getResources().getString(R.string.science) + "',0);");

        execSql(db, "INSERT INTO subject ( subject_id,name,is_profile ) " + " VALUES (11,'" + context.getResources().getString(R.string.english) + "',0);");
        execSql(db, "INSERT INTO subject ( subject_id,name,is_profile ) " + " VALUES (12,'" + context.getResources().getString(R.string.chinese) + "',0);");
        execSql(db, "INSERT INTO subject ( subject_id,name,is_profile ) " + " VALUES (13,'" + context.getResources().getString(R.string.physical) + "',0);");
        execSql(db, "INSERT INTO subject ( subject_id,name,is_profile ) " + " VALUES (14,'" + context.getResources().getString(R.string.chemistry) + "',0);");
        execSql(db, "INSERT INTO subject ( subject_id,name,is_profile ) " + " VALUES (15,'" + context.getResources().getString(R.string.biological) + "',0);");
    }

    /**
     * Both catch branches only print the stack trace, so callers cannot tell whether the statement
     * failed, and later statements still run.
     */
    private void execSql(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds question type codes 1, 2 and 3, matching the codes that question.question_type_id
     * refers to.
     */
    private void insertQuestionTypes(SQLiteDatabase db) {
        execSql(db, "INSERT INTO questionType ( question_type_id,name )  VALUES (1,'" + context.getResources().getString(R.string.choice_question) + "');");
        execSql(db, "INSERT INTO questionType ( question_type_id,name )  VALUES (2,'" + context.getResources().getString(R.string.blank_question) + "');");
        execSql(db, "INSERT INTO questionType ( question_type_id,name )  VALUES (3,'" + context.getResources().getString(R.string.answer_question) + "');");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before the views and seed inserts that reference them.
        execSql(db, SUBJECT_TABLE_SQL.toString());
        execSql(db, QUESTION_TYPE_TABLE_SQL.toString());
        execSql(db, QUESTION_TABLE_SQL.toString());

        // Both joins are LEFT JOINs, so a question whose subject or type code matches no row still
        // appears, with a null subject_name or question_type_name.
        execSql(db, "CREATE VIEW question_view AS SELECT " + "question._id, " + "question.subject_id, " + "subject.name AS subject_name, "
                + "question.question_type_id, " + "questionType.name AS question_type_name, " + "question.question_image, "
                + "question.question_handle_image, " + "question.answer_image, " + "question.answer_text, " + "question.remark_text, " + "question.status, "
                + "question.is_upload, " + "question.time, " + "question.sync1, " + "question.sync2 "
                + "FROM question LEFT JOIN subject ON question.subject_id = subject.subject_id " + "LEFT JOIN questionType ON question.question_type_id = questionType.question_type_id;");
        // Gives one row per subject_id that occurs in question. Subjects with no questions do not
        // appear. Example: three questions with code 1 and two with code 5 produce the rows (1,
        // name, is_profile, 3) and (5, name, is_profile, 2).
        execSql(db, "CREATE VIEW question_count_view AS " + "SELECT question.subject_id, subject.name, subject.is_profile, " + "COUNT(*) AS count "
                + "FROM question LEFT JOIN subject ON question.subject_id = subject.subject_id " + "GROUP BY question.subject_id;");
        // Seeding runs last, after the subject and questionType tables exist.
        insertSubjects(db);
        insertQuestionTypes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
