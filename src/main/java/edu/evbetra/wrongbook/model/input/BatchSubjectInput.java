/*
 * Same shape as the question batch request but under the subject batch action: a single content
 * string passed through unchanged.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class BatchSubjectInput implements MapSupplier {
    public String content;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_subject_batch");
        map.put("content", content);
        return map;
    }
}
