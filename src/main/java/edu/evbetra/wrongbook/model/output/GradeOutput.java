/*
 * The grades a student can choose from.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;

import java.io.Serializable;
import java.util.List;

public class GradeOutput extends BaseOutput {
    public List<GradeData> data;

    public static class GradeData implements Serializable {
        public String id;
        public String name;

        /**
         * The name, which is what an ArrayAdapter shows.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
