/*
 * Subclasses the support FileProvider and builds its authority from the app's package name plus
 * ".provider".
 */
package edu.evbetra.library.update;

import android.content.Context;
import android.support.v4.content.FileProvider;

/**
 * 应用的 FileProvider
 */
public class AppFileProvider extends FileProvider {
	/**
	 * 提供authority，请使用该方法来获取
	 */
	public static String getProviderAuthority(Context context){
		return context.getPackageName() + ".provider";
	}
}
