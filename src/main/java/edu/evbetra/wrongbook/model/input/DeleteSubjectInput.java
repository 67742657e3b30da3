/*
 * Builds a delete-subject request from subjectId, sent as a decimal string; the default value 0 is
 * sent as "0" rather than left out.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class DeleteSubjectInput implements MapSupplier {

    public int subjectId;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_subject_delete");
        map.put("subject_id", String.valueOf(subjectId));
        return map;
    }
}
