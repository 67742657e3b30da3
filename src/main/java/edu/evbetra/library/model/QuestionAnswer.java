/*
 * Serializable question with a type, a number and a Sub that holds options, a title and correct
 * answers. Sub.getCorrect builds a display list from the stored answers and keeps it for later
 * calls.
 */
package edu.evbetra.library.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionAnswer implements Serializable {

    public int qtype;
    public int num;
    public Sub subcontent;

    public static class Sub implements Serializable {
        public List<String> opts;
        private List<String> correct;
        public String title;

        /**
         * The Expose flags mark this cache as neither serialized nor deserialized by Gson.
         */
        @Expose(serialize = false, deserialize = false)
        private List<String> correctOptions;

        public List<String> getCorrect() {
            return getCorrect(null, null);
        }

        /**
         * Built once: the first call with non-null correct fixes the result, and later arguments
         * are ignored. Null correct returns null. A non-empty defaultCorrect repeats that value
         * correct.size() times. Otherwise each entry is split on "$#$" and keeps the last option
         * equal to answer.get(0), or else the first: ["a$#$b$#$c"] with answer ["b"] gives ["b"],
         * and with ["z"] gives ["a"].
         */
        public List<String> getCorrect(String defaultCorrect, List<String> answer) {
            if (correct != null && correctOptions == null) {
                correctOptions = new ArrayList<>();
                if(null != defaultCorrect && !"".equals(defaultCorrect)) {
                    for (int j = 0; j < correct.size(); ++j) {
                        correctOptions.add(defaultCorrect);
                    }
                } else {
                    for (int i = 0; i < correct.size(); i++) {
                        // The dollar signs are escaped because they are anchors in a regular
                        // expression.
                        String qid_options[] = correct.get(i).split("\\$#\\$");
                        int select_index = 0;
                        if (answer != null && answer.size() > 0) {
                            for (int k = 0; k < qid_options.length; k++) {
                                if (qid_options[k].equals(answer.get(0))) {
                                    select_index = k;
                                }
                            }
                        }
                        correctOptions.add(qid_options[select_index]);
                    }
                }
            }
            return correctOptions;
        }
    }
}
