package edu.evbetra.library.update;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.evbetra.library.LibraryConstants;
import edu.evbetra.library.model.QuestionAnswer;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites question HTML so blank-fill underlines render as plain "_" runs and options are
 * appended as numbered text.
 */
public class QuestionContentFormatter {

	/**
	 * 从 start 开始依次处理下划线标签：只含空格的下划线去掉标签并把空格替换为 "_"，其余下划线保持原样
	 */
	public static String replaceUnderlines(String oldString, int start) {
		String str1, str2;
		str1 = oldString.substring(0, start);
		str2 = oldString.substring(start);
		int s1, s2;
		boolean isDoubleUnderline = true;
		// A double tag is taken when the first "<u>" starts one, because a search for "<u>" would
		// also match the start of "<u><u>"; an earlier single tag is handled first.
		s1 = str2.indexOf("<u><u>");
		s2 = str2.indexOf("</u></u>");
		if (s1 < 0 || str2.indexOf("<u>") < s1) {
			s1 = str2.indexOf("<u>");
			s2 = str2.indexOf("</u>");
			isDoubleUnderline = false;
		}
		// Stops the recursion once no opening tag remains after start.
		if (s1 < 0) {
			return str1 + str2;
		}
		str1 += str2.substring(0, s1);
		if (!isDoubleUnderline) {
			// Precondition: a closing tag must follow the opening one; 4 and 8 are the lengths of
			// "</u>" and "</u></u>".
			String tempStr = str2.substring(s1, s2 + 4);
			str2 = str2.substring(s2 + 4);
			String innerStr = tempStr.replace("<u>", "").replace("</u>", "");
			// 替换下划线内的空格，非空的下划线保留原标签
			if (TextUtils.isEmpty(innerStr.replace("&nbsp;", "").trim())) {
				// Example: "a<u>&nbsp;&nbsp;</u>b" becomes "a__b".
				tempStr = innerStr.replace("&nbsp;", "_");
			}
			// Restarting after the handled span keeps a kept tag from being matched again, so the
			// recursion always moves forward.
			return replaceUnderlines(str1 + tempStr + str2, (str1 + tempStr).length());
		} else {
			String tempStr = str2.substring(s1, s2 + 8);
			str2 = str2.substring(s2 + 8);
			String innerStr = tempStr.replace("<u><u>", "").replace("</u></u>", "");
			// 替换下划线内的空格，非空的下划线保留原标签
			if (TextUtils.isEmpty(innerStr.replace("&nbsp;", "").trim())) {
				tempStr = innerStr.replace("&nbsp;", "_");
			}
			return replaceUnderlines(str1 + tempStr + str2, (str1 + tempStr).length());
		}
	}

	/**
	 * 格式化选择题/作文题选项
	 * 
	 * @param str1 题目内容
	 * @param answersJson 小题列表的 JSON
	 * @return 拼接后的内容
	 */
	public static String formatAnswers(String str1, String answersJson) {
		return formatAnswersAt(str1, answersJson, 0);
	}

	/**
	 * 在指定序号开始拼接格式化选择题/作文题/简答题/问答题
	 * 
	 * @param str1 题目内容
	 * @param str2 小题列表的 JSON
	 * @param startPosition
	 *            如果为0 则根据list索引开始编号
	 * @return 拼接后的内容
	 */
	public static String formatAnswersAt(final String str1, final String str2, int startPosition) {
		List<QuestionAnswer> list = new ArrayList<QuestionAnswer>();
		StringBuilder sb = new StringBuilder(str1);
		if(!TextUtils.isEmpty(str2)){
			try {
				// If parsing fails the list stays empty, and JSON null or blank text gives no list;
				// either way str1 is returned unchanged.
				list = new Gson().fromJson(str2, new TypeToken<List<QuestionAnswer>>() {
				}.getType());
			} catch (Exception e) {
				// 解析失败时按空列表处理
			}
			QuestionAnswer question;
			for (int i = 0; list != null && i < list.size(); i++) {
				question = list.get(i);
				// Untitled qtype 1 items put all options on one line after their number.
				if (1 == question.qtype && TextUtils.isEmpty(question.subcontent.title)) {
					sb.append("<br>").append("(").append(i + 1).append("). ").append("&nbsp;");
					List<String> items = question.subcontent.opts;
					if (items != null) {
						for (int j = 0; j < items.size(); j++) {
							// Precondition: an item has no more options than
							// LibraryConstants.letters has entries.
							sb.append(LibraryConstants.letters[j]).append(". ").append(items.get(j)).append("&nbsp;");
						}
						sb.append("<br>");
					}
				} else {
					if (!TextUtils.isEmpty(question.subcontent.title)) {
						// A nonzero startPosition gives every titled item the same number,
						// startPosition + 1.
						int order = startPosition == 0 ? i + 1 : startPosition + 1;
						sb.append("<br>");
						sb.append("(").append(order).append("). ").append(question.subcontent.title);
					}
					List<String> items = question.subcontent.opts;
					if (items != null) {
						for (int j = 0; j < items.size(); j++) {
							sb.append("<br>").append(LibraryConstants.letters[j]).append(". ").append(items.get(j));
						}
					}
				}
			}
		}
		return sb.toString();
	}
}
