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
		String head, rest;
		head = oldString.substring(0, start);
		rest = oldString.substring(start);
		int openIndex, closeIndex;
		boolean isDoubleUnderline = true;
		// A double tag is taken when the first "<u>" starts one, because a search for "<u>" would
		// also match the start of "<u><u>"; an earlier single tag is handled first.
		openIndex = rest.indexOf("<u><u>");
		closeIndex = rest.indexOf("</u></u>");
		if (openIndex < 0 || rest.indexOf("<u>") < openIndex) {
			openIndex = rest.indexOf("<u>");
			closeIndex = rest.indexOf("</u>");
			isDoubleUnderline = false;
		}
		// Stops the recursion once no opening tag remains after start.
		if (openIndex < 0) {
			return head + rest;
		}
		head += rest.substring(0, openIndex);
		if (!isDoubleUnderline) {
			// Precondition: a closing tag must follow the opening one; 4 and 8 are the lengths of
			// "</u>" and "</u></u>".
			String tempStr = rest.substring(openIndex, closeIndex + 4);
			rest = rest.substring(closeIndex + 4);
			String innerStr = tempStr.replace("<u>", "").replace("</u>", "");
			// 替换下划线内的空格，非空的下划线保留原标签
			if (TextUtils.isEmpty(innerStr.replace("&nbsp;", "").trim())) {
				// Example: "a<u>&nbsp;&nbsp;</u>b" becomes "a__b".
				tempStr = innerStr.replace("&nbsp;", "_");
			}
			// Restarting after the handled span keeps a kept tag from being matched again, so the
			// recursion always moves forward.
			return replaceUnderlines(head + tempStr + rest, (head + tempStr).length());
		} else {
			String tempStr = rest.substring(openIndex, closeIndex + 8);
			rest = rest.substring(closeIndex + 8);
			String innerStr = tempStr.replace("<u><u>", "").replace("</u></u>", "");
			// 替换下划线内的空格，非空的下划线保留原标签
			if (TextUtils.isEmpty(innerStr.replace("&nbsp;", "").trim())) {
				tempStr = innerStr.replace("&nbsp;", "_");
			}
			return replaceUnderlines(head + tempStr + rest, (head + tempStr).length());
		}
	}

	/**
	 * 格式化选择题/作文题选项
	 * 
	 * @param content 题目内容
	 * @param answersJson 小题列表的 JSON
	 * @return 拼接后的内容
	 */
	public static String formatAnswers(String content, String answersJson) {
		return formatAnswersAt(content, answersJson, 0);
	}

	/**
	 * 在指定序号开始拼接格式化选择题/作文题/简答题/问答题
	 * 
	 * @param content 题目内容
	 * @param answersJson 小题列表的 JSON
	 * @param startPosition
	 *            如果为0 则根据list索引开始编号
	 * @return 拼接后的内容
	 */
	public static String formatAnswersAt(final String content, final String answersJson, int startPosition) {
		List<QuestionAnswer> list = new ArrayList<QuestionAnswer>();
		StringBuilder sb = new StringBuilder(content);
		if(!TextUtils.isEmpty(answersJson)){
			try {
				// If parsing fails the list stays empty, and JSON null or blank text gives no list;
				// either way content is returned unchanged.
				list = new Gson().fromJson(answersJson, new TypeToken<List<QuestionAnswer>>() {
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
