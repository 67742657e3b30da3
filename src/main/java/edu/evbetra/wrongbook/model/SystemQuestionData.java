/*
 * Question record that sorts by id and supplies text for similarity comparison. The text is built
 * from the question content and its answer by QuestionContentFormatter.formatAnswers.
 */
package edu.evbetra.wrongbook.model;

import android.support.annotation.NonNull;

import edu.evbetra.library.update.QuestionContentFormatter;

public class SystemQuestionData implements SimilarData, Comparable {
    /** 问题id */
    public long id;
    public int t;
    /** 问题科目 */
    public int subjectid;
    public long i;
    /** 题目内容 */
    public String content;
    /** 正确答案 */
    public String answer;
    /** 解析 */
    public String explanation;
    /** 视频地址 */
    public String videourl;
    /** 听力地址 */
    public String listenurl;
    /** 选择项 */
    public int choicecount;
    /** 难度等级 */
    public int level;
    /** 练习id */
    public int taskid;
    public int showview;
    public int from_type;

    /**
     * Orders by id, smallest first.
     */
    public int compareById(@NonNull SystemQuestionData another) {
        // Long.compare compares the two ids directly, with no subtraction that could overflow.
        return Long.compare(this.id, another.id);
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // The argument is cast to SystemQuestionData, so comparing against any other type throws
        // ClassCastException.
        return compareById((SystemQuestionData) another);
    }

    @Override
    public String getSimilarText() {
        return QuestionContentFormatter.formatAnswers(content, answer);
    }
}
