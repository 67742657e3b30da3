/*
 * Reads and writes single values in one private SharedPreferences file named by prefFileName, and
 * holds string constants for keys. Each call opens that file by name through the given context.
 * Writes use commit, so they finish synchronously and return whether the change was saved. Getters
 * fall back to fixed defaults when a key is absent: false for booleans, -1 for longs and null for
 * strings, unless a default is passed.
 */
package edu.evbetra.library.update;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
	
	/**
	 * Every method reads this field on each call, so changing it at run time moves all later reads
	 * and writes to another file.
	 */
	public static String prefFileName = "YJYX";
	public static String parentInfoKey = "parent_info";
	public static String teacherInfoKey = "teacher_info";
	public static String studentInfoKey = "student_info";
	public static String questionCollectPrefix = "question_collect_";
	public static String taskCollectPrefix = "task_collect_";
	public static String lessonCollectPrefix = "lesson_collect_";  //课程资料类
	public static String settingNoticeReceive = "setting_notice_receive";
	public static String settingNoticeVoice = "setting_notice_voice";
	public static String subjectInfoKey = "subject_info";
	public static String webServerKey = "web_server";
	public static String qiniuServerKey = "qiniu_server";
	public static String currentChildKey = "current_child";

	/**
	 * put a long value to preference file
	 */
	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences settings = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		// commit writes synchronously, so the calling thread waits for storage before getting the
		// result.
		return editor.commit();
	}

	/**
	 * put a string to preference file
	 */
	public static boolean putString(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public static boolean setBoolean(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		return settings.edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		// false is returned when the key is absent.
		return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	public static long getLong(Context context, String key) {
		// With -1 as the default, a stored -1 looks the same as a missing key.
		return getLong(context, key, -1L);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		return prefs.getLong(key, defaultValue);
	}

	public static String getString(Context context, String key) {
		// A missing key gives null, so the result must be checked before use.
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String defaultStr) {
		SharedPreferences prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultStr);
	}
}
