/*
 * Carries a question id, its type and a subject for an add-similar-question request, and sends all
 * three as strings.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class AddSimilarQuestionInput implements MapSupplier{
    public String questionId;//问题Id
    public String questionType;//问题类型
    public int subjectId;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_similar_question_add");
        // String.valueOf turns a null questionId or questionType into the text "null", and a zero
        // subjectId is sent as "0".
        map.put("question_id", String.valueOf(questionId));
        map.put("question_type", String.valueOf(questionType));
        map.put("subject_id", String.valueOf(subjectId));
        return map;
    }
}
