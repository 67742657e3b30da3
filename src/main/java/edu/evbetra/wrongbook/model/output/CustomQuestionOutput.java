/*
 * One page of the student's own (photographed) questions. The image fields hold the text of a
 * JSON array of image addresses; the get...Images methods parse it.
 */
package edu.evbetra.wrongbook.model.output;

import android.text.TextUtils;

import edu.evbetra.wrongbook.base.BaseOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomQuestionOutput extends BaseOutput {
    public List<QuestionData> data;

    public static class QuestionData implements Serializable {
        public int id;
        public int subject_id;
        public String subject_name;
        public int question_type;
        /** Original question photos */
        public String question_img;
        /** The same photos after clean-up and marking */
        public String question_handled_img;
        public String answer_img;
        public String answer_text;
        public String remark_text;
        /** Seconds from the server, milliseconds in local rows */
        public long create_time;

        public List<String> getQuestionImages() {
            return parse(question_img);
        }

        public List<String> getHandledImages() {
            return parse(question_handled_img);
        }

        public List<String> getAnswerImages() {
            return parse(answer_img);
        }

        /**
         * The images shown in the list: the handled ones.
         */
        public List<String> getImages() {
            return getHandledImages();
        }

        /**
         * The images a similar-question search looks at: the original ones.
         */
        public List<String> getImageList() {
            return getQuestionImages();
        }

        /**
         * What an export holds for this question: the handled images, the answer images, then the
         * answer and remark texts that are not empty.
         */
        public List<String> getContents() {
            List<String> contents = getHandledImages();
            contents.addAll(getAnswerImages());
            if (!TextUtils.isEmpty(answer_text)) {
                contents.add(answer_text);
            }
            if (!TextUtils.isEmpty(remark_text)) {
                contents.add(remark_text);
            }
            return contents;
        }

        /**
         * An empty list for null, empty or malformed text.
         */
        private static List<String> parse(String json) {
            List<String> list = new ArrayList<>();
            if (TextUtils.isEmpty(json)) {
                return list;
            }
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }
    }
}
