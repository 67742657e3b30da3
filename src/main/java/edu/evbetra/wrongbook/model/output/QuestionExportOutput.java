/*
 * Answer of the export: the address of the built document.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;

public class QuestionExportOutput extends BaseOutput {
    public String url;

    public String getMessage() {
        return msg;
    }
}
