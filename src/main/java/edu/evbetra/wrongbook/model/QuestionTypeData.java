/*
 * Question type entry for selectable lists, built either from explicit values or from the current
 * row of a cursor over the questionType table.
 */
package edu.evbetra.wrongbook.model;

import android.database.Cursor;

public class QuestionTypeData extends ChoiceData {
    public int questionTypeId;
    public String questionTypeName;

    public QuestionTypeData(int questionTypeId, String questionTypeName) {
        this.questionTypeId = questionTypeId;
        this.questionTypeName = questionTypeName;
    }

    /**
     * Reads the current row only. The cursor must already be positioned and must have the
     * question_type_id and name columns, as the questionType table does.
     */
    public QuestionTypeData(Cursor cursor) {
        this.questionTypeId = cursor.getInt(cursor.getColumnIndex("question_type_id"));
        this.questionTypeName = cursor.getString(cursor.getColumnIndex("name"));
    }

    @Override
    public String toString() {
        return questionTypeName;
    }
}
