/*
 * Builds the get_questions_with_same_kp request from qid, subject_id and dlevel, each turned into
 * a decimal string; the class is Serializable, so an instance can be written with Java
 * serialization.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetSystemSimilarInput implements MapSupplier, Serializable {
    public long qid;
    public int subject_id;
    public int dlevel;
    public int t;

    public GetSystemSimilarInput() {
    }

    @Override
    public Map getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "get_questions_with_same_kp");
        map.put("qid", String.valueOf(qid));
        map.put("subject_id", String.valueOf(subject_id));
        // dlevel is sent even at its default 0, as "0".
        map.put("dlevel", String.valueOf(dlevel));
        return map;
    }
}
