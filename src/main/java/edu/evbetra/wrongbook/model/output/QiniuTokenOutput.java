/*
 * Upload token for the image storage.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;

public class QiniuTokenOutput extends BaseOutput {
    public String uptoken;
}
