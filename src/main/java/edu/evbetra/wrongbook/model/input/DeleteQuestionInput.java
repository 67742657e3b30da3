/*
 * Produces a delete-question request holding only its action name; with no fields, every instance
 * yields the same one-entry map.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class DeleteQuestionInput implements MapSupplier {
    public DeleteQuestionInput() {

    }

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_question_delete");
        return map;
    }
}
