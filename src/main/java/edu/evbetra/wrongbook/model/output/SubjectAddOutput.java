/*
 * Answer of adding a custom subject: the id the server gave it.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;

public class SubjectAddOutput extends BaseOutput {
    public int subject_id;
}
