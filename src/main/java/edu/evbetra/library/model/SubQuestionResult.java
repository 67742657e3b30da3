/*
 * Result of one sub-question: ids, type, result text, a ratio and its process pictures with voice.
 */
package edu.evbetra.library.model;

import java.util.List;

public class SubQuestionResult {
    public Long q_id;
    public int row_num;
    public int q_type;
    public String q_result;
    public boolean has_riht_answer;
    public double ratio;
    public int tcs;
    public List<PicAndVoiceItem> q_process;

}
