/*
 * Builds a paged system-question query filtered by tag, subject and a day range; its startOfDay
 * and endOfDay use the same UTC+8 day arithmetic as GetQuestionsInput, floor to the first second
 * and raise to the last second of a day.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class GetSystemQuestionInput implements MapSupplier{
    public long createBefore;
    public long createAfter;
    public int page;
    public int subjectId;
    public int qTagId;

    private Long startOfDay(Long millis) {
        Long seconds = null;
        if (millis != null) {
            seconds = millis / 1000;
            seconds = ((seconds + 8 * 3600) / 86400) * 86400 + -8 * 3600;
        }
        return seconds > 0 ? seconds : 0;
    }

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
        map.put("action", "m_elephant_system_question_get");

        // A qTagId of 0 or below leaves q_tag_id out entirely, while page and subjectid are always
        // sent.
        if (qTagId > 0)
            map.put("q_tag_id", String.valueOf(qTagId));

        // With both fields at their default 0, create_before is 0 (-28800 clamped) and
        // create_after is 57599, the end of that UTC+8 day.
        map.put("create_before", String.valueOf(startOfDay(createBefore)));
        map.put("create_after", String.valueOf(endOfDay(createAfter)));
        map.put("page", String.valueOf(page));
        map.put("subjectid", String.valueOf(subjectId));

        return map;
    }
}
