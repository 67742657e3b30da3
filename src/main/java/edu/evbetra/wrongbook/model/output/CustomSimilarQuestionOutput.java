/*
 * Bank questions similar to a photographed question.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.library.update.QuestionContentFormatter;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.SimilarData;

import java.util.List;

public class CustomSimilarQuestionOutput extends BaseOutput {
    public List<CustomSimilarQuestionData> result;

    public static class CustomSimilarQuestionData implements SimilarData {
        /** 问题id */
        public String id;
        /** "choice" or the number of the question type */
        public String type;
        /** 题目内容 */
        public String content;
        /** 正确答案 */
        public String answer;
        /** 解析 */
        public String explanation;
        /** 视频地址 */
        public String videourl;

        @Override
        public String getSimilarText() {
            return QuestionContentFormatter.formatAnswers(content, answer);
        }
    }
}
