/*
 * Wrong-question count of each subject, for the main screen.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.SubjectData;

import java.util.List;

public class QuestionCountOutput extends BaseOutput {
    public List<SubjectData> data;
}
