/*
 * Builds a partial student-info update: gradeId and location are each sent only when non-empty, so
 * a default instance yields a map with the action alone.
 */
package edu.evbetra.wrongbook.model.input;

import android.text.TextUtils;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class UpdateStudentInfoInput implements MapSupplier {
    public String gradeId;
    public String location;

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_student_info_update");
        if (!TextUtils.isEmpty(gradeId)) {
            map.put("grade_id", gradeId);
        }
        if (!TextUtils.isEmpty(location)) {
            map.put("location", location);
        }
        return map;
    }
}
