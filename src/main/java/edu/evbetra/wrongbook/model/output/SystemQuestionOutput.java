/*
 * One page of the student's wrong questions from the question bank.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.SystemQuestionData;

import java.util.List;

public class SystemQuestionOutput extends BaseOutput {
    public List<SystemQuestionData> data;
}
