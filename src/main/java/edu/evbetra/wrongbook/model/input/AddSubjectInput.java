/*
 * Wraps a subject name into an add-subject request with its action key; the name is put as it is,
 * even when null.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class AddSubjectInput implements MapSupplier {

    public String name;
    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_subject_add");
        map.put("name", name);
        return map;
    }
}
