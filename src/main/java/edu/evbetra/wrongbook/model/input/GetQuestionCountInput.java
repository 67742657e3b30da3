/*
 * Produces a question-count request with no parameters: each call returns a new map holding only
 * the action entry.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class GetQuestionCountInput implements MapSupplier {

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_question_count_get");
        return map;
    }
}
