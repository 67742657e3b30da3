/*
 * Every subject the student can file a question under, built-in and custom.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.SubjectData;

import java.util.List;

public class CustomSubjectsOutput extends BaseOutput {
    public List<SubjectData> data;

    public List<SubjectData> getSubjects() {
        return data;
    }
}
