/*
 * Builds a modify-question request. Only questionId, name and subjectId are dropped when empty or
 * not positive; the type, image, answer and remark fields are always put, null included, so each
 * call sends all six of those keys.
 */
package edu.evbetra.wrongbook.model.input;

import android.text.TextUtils;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class ModifyQuestionInput implements MapSupplier {

    public int questionId;

    public String name;            //名称

    public int subjectId;        //科目

    public int questionType;     //题型

    public String questionImg;   //问题

    public String questionHandledImg;  //手写内容

    public String answerImg;    //答案

    public String answerText;    //答案

    public String remarkText;   //备注


    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_question_modify");

        if (questionId > 0)
            map.put("question_id", String.valueOf(questionId));

        if (!TextUtils.isEmpty(name))
            map.put("name", name);

        if (subjectId > 0)
            map.put("subject_id", String.valueOf(subjectId));

        // Unlike AddQuestionInput, the fields below have no isEmpty check, so an empty or null
        // value still appears under its key.
        map.put("question_type", String.valueOf(questionType));
        map.put("question_img", questionImg);
        map.put("question_handled_img", questionHandledImg);
        map.put("remark_text", remarkText);
        map.put("answer_img", answerImg);
        map.put("answer_text", answerText);

        return map;
    }
}
