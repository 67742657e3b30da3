/*
 * Holds app-wide string constants: preference key names, a table of padded symbol strings built
 * once when the class loads, and small arrays of colour codes, option names and letters. Every
 * field is static. Only the numberSymbols reference is final, and its elements can still be set.
 */
package edu.evbetra.library;

public class LibraryConstants {

    public static class PreferenceKeys {

        public static String userKey = "yjyx_user";

        public static String passwordKey = "yjyx_psw";

        public static String sessionIdKey = "sessionid";

        public static String updateTimeKey = "app_update_time_xxx";

        public static String updateForceVersionKey = "app_update_force_version";

        public static String updateUrlKey = "app_update_url";

        public static String updateDescKey = "app_update_desc";

        public static String deviceTokenKey = "device_token";

        public static String roleKey = "yjyx_role";

        public static String fetchStudentsTimeKey = "fetch_students_time";

        public static String fetchErrorQuestionTimeKey = "fetch_error_question_list_time";

        public static String fetchKnowledgeTimeKey = "fetch_knowledge_time";

        public static String parentJobIndexKey = "parent_job_index";

        public static String parentSexChoiceKey = "parent_sex_choice";

        public static String userCheckinTimeKey = "user_checkin_time";

        public static String voiceTypeFileKey = "voice_type_file";

        public static String voiceTypeIndexKey = "voice_type_index";

        public static String versionNameKey = "version_name";

        public static String textbookNameKey = "textbook_name";

        public static String gradeIdKey = "grade_id";

        public static String versionIdKey = "version_id";

        public static String volumeIdKey = "volume_id";
    }

    /**
     * Index 0 is left empty, and indexes 1 to 31 each hold one character with a space on each
     * side.
     */
    public static final String[] numberSymbols;

    static {
        // The two loops write exactly 31 entries after index 0: 20 from the first code-point range
        // and 11 from the second. Together they fill all 32 slots, so widening either range would
        // throw ArrayIndexOutOfBoundsException during class initialisation.
        numberSymbols = new String[32];
        numberSymbols[0] = "";
        int i = 1;
        for (char c = 9312; c < 9332; c++) {
            numberSymbols[i++] = " " + c + " ";
        }
        for (char c = 12881; c < 12892; c++) {
            numberSymbols[i++] = " " + c + " ";
        }
    }

    /**
     * Eight colours in #rrggbb form, which Color.parseColor accepts.
     */
    public static String[] colors = {"#ffcc00", "#0099cc", "#99cc33", "#cc6699", "#ff9900", "#ccff66", "#4ed8c0", "#ff6666"};

    public static String[] options = {"default", "one", "two", "three", "four"};

    public static String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L"};

}
