/*
 * Builds a search request from a question type, a subject id and a url; the class is also
 * Serializable, so its int and String fields can be written with Java serialization.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetCustomSimilarInput implements MapSupplier, Serializable {
    public int question_type;
    public int subject_id;
    public String url;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elasticsearch");
        // Every question_type other than 1, including 0, 2 and negative values, is collapsed to
        // "0".
        map.put("question_type", question_type == 1 ? "1" : "0");
        map.put("subject_id", String.valueOf(subject_id));
        map.put("url", url);
        return map;
    }
}
