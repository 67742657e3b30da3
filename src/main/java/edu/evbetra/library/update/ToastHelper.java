/*
 * Shows short toasts through one shared Toast created on first use from the application context. A
 * new message replaces the text of that toast rather than stacking another one. Static fields keep
 * the last message and the last call time between calls.
 */
package edu.evbetra.library.update;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class ToastHelper {
	protected static Toast toast = null;

	private static String lastMessage;
	private static long lastShowTime = 0L;
	private static long currentTime = 0L;

	/**
	 * A null context (a fragment's getActivity() once it has left its screen) shows nothing.
	 */
	public static void showToast(Context context, @StringRes int message) {
		if (context == null) {
			return;
		}
		showToast(context, context.getString(message));
	}

	/**
	 * 优化Toast显示，复用同一个Toast实例，防止出现重复toast
	 */
	public static void showToast(Context context, String message) {
		if (context == null) {
			return;
		}
		if (toast == null)// 首次调用时创建Toast实例
		{
			toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
			toast.show();
			lastMessage = message;
			currentTime = System.currentTimeMillis();
		} else {
			currentTime = System.currentTimeMillis();
			if (message.equals(lastMessage)) {
				// The difference is zero only within the same millisecond, so only repeats that
				// close together are skipped.
				if (currentTime - lastShowTime > 0) {
					toast.show();
				}
			} else {
				lastMessage = message;
				toast.setText(message);
				toast.show();
			}
		}
		// This is updated even when a repeat was skipped.
		lastShowTime = currentTime;
	}
}
