/*
 * Builds a paged question query whose millisecond range is widened to whole UTC+8 days in Unix
 * seconds: startTime drops to the first second of its day and endTime rises to the last second of
 * its day. questionType is left out unless it is positive.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class GetQuestionsInput implements MapSupplier {
    public int page;
    public int questionType;
    public int subjectId;
    public long startTime;

    public long endTime;

    /**
     * Floors to the day in UTC+8 (its midnight in Unix seconds). Example: 1000000000000 ms gives
     * 999993600 - 28800 = 999964800. Negative results clamp to 0.
     */
    private Long startOfDay(Long millis) {
        Long seconds = null;
        if (millis != null) {
            seconds = millis / 1000;
            // Adding 8 hours before the integer division and taking them off after puts the day
            // boundary at UTC+8 midnight, not UTC midnight.
            seconds = ((seconds + 8 * 3600) / 86400) * 86400 + -8 * 3600;
        }
        return seconds > 0 ? seconds : 0;
    }

    /**
     * Last second of the same UTC+8 day: 1000000000000 ms gives 1000079999 - 28800
     * = 1000051199.
     */
    private Long endOfDay(Long millis) {
        Long seconds = null;
        if (millis != null) {
            seconds = millis / 1000;
            seconds = (((seconds + 8 * 3600) / 86400) + 1) * 86400 + -8 * 3600 - 1;
        }
        return seconds > 0 ? seconds : 0;
    }

    @Override
    public Map getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("action", "m_elephant_questions_get");
        if (questionType > 0)
            map.put("question_type", String.valueOf(questionType));
        // startTime and endTime are primitive longs boxed into Long, so the helpers' null branches
        // are not taken here; with both at 0, start_time is 0 (from -28800, clamped) and end_time
        // is 57599.
        map.put("start_time", String.valueOf(startOfDay(startTime)));
        map.put("end_time", String.valueOf(endOfDay(endTime)));
        map.put("page", String.valueOf(page));
        map.put("subject_id", String.valueOf(subjectId));

        return map;
    }
}
