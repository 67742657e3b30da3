/*
 * Bank questions similar to a bank question.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.SystemQuestionData;

import java.util.List;

public class SystemSimilarQuestionOutput extends BaseOutput {
    public List<SystemQuestionData> questionlist;
}
