/*
 * Builds a system-question delete request from a tag id and a subject id; the subject key here is
 * "subjectid" with no underscore, where AddQuestionInput uses subject_id.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class DeleteSystemQuestionInput implements MapSupplier{
    public int qTagId;
    public int subjectId;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_system_question_delete");
        map.put("subjectid", String.valueOf(subjectId));
        map.put("q_tag_id", String.valueOf(qTagId));
        return map;
    }
}
