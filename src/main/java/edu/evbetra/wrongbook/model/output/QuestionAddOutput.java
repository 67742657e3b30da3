/*
 * Answer of adding or modifying a question; only retcode and msg are read.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;

public class QuestionAddOutput extends BaseOutput {
}
