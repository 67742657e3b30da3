/*
 * Subject entry for selectable lists, built from explicit values or from a cursor row. The count
 * field holds the number of questions for that subject and is filled only when it is requested
 * from the cursor. isSystemOrProfile combines the system field with the is_profile column.
 */
package edu.evbetra.wrongbook.model;

import android.database.Cursor;

public class SubjectData extends ChoiceData {
    public int subject_id;
    public String subject_name;
    public int count;
    /**是否为系统提供的科目*/
    public int system = -1;
    private int isProfile = 0;

    public SubjectData(int subject_id, String subject_name, int isProfile, int count) {
        this.subject_id = subject_id;
        this.subject_name = subject_name;
        this.isProfile = isProfile;
        this.count = count;
        system = -1;
    }

    /**
     * @param getCount 是否读取科目对应的错题数
     */
    public SubjectData(Cursor cursor, boolean getCount) {
        // The subject table and question_count_view both have the subject_id, name and is_profile
        // columns. Pass getCount true only for a cursor over question_count_view, because only
        // that view has count.
        this.subject_id = cursor.getInt(cursor.getColumnIndex("subject_id"));
        this.system = -1;
        this.subject_name = cursor.getString(cursor.getColumnIndex("name"));
        this.isProfile = cursor.getInt(cursor.getColumnIndex("is_profile"));
        // When getCount is false, count stays at 0.
        if (getCount) {
            this.count = cursor.getInt(cursor.getColumnIndex("count"));
        }
    }

    /**
     * True when system is 0 or isProfile is 1. Neither constructor sets system to 0, so it stays
     * -1 unless code changes the public field, and only is_profile decides the result. Example:
     * system -1 with isProfile 1 gives true; system -1 with isProfile 0 gives false.
     */
    public boolean isSystemOrProfile() {
        if (this.system == 0 || this.isProfile == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return subject_name;
    }

}
