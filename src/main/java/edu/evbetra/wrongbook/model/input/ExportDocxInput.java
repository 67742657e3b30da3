/*
 * Collects three question strings into a docx export request under the short keys e_q, s_q and
 * similar_q; nothing is filtered, so a null field goes into the map as null.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class ExportDocxInput implements MapSupplier {
    public String eQuestion;
    public String sQuestion;
    public String similarQuestion;

    @Override
    public Map getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_docx");
        map.put("e_q", eQuestion);
        map.put("s_q", sQuestion);
        map.put("similar_q", similarQuestion);
        return map;
    }
}
