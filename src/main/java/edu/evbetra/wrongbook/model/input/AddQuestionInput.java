/*
 * Builds the request parameters for adding a question: getParams puts a fixed action name, then
 * copies each field under a snake_case key. Empty text and image fields and a subjectId of zero or
 * below are left out, but questionType is always sent, so a default instance yields only action
 * and question_type "0".
 */
package edu.evbetra.wrongbook.model.input;

import android.text.TextUtils;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class AddQuestionInput implements MapSupplier {


    public String name;
    public int subjectId;
    public int questionType;
    public String questionImg;
    public String questionHandledImg;
    public String answerImg;
    public String answerText;
    public String remarkText;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_question_add");

        // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the map.
        if (!TextUtils.isEmpty(name))
            map.put("name", name);
        if (subjectId > 0)
            map.put("subject_id", String.valueOf(subjectId));

        map.put("question_type", String.valueOf(questionType));

        if (!TextUtils.isEmpty(questionImg))
            map.put("question_img", questionImg);
        if (!TextUtils.isEmpty(questionHandledImg))
            map.put("question_handled_img", questionHandledImg);
        if (!TextUtils.isEmpty(answerImg))
            map.put("answer_img", answerImg);
        if (!TextUtils.isEmpty(answerText))
            map.put("answer_text", answerText);
        if (!TextUtils.isEmpty(remarkText))
            map.put("remark_text", remarkText);

        return map;
    }
}
