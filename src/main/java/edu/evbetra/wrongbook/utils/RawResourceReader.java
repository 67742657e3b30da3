/*
 * Reads a raw resource as UTF-8 text.
 */
package edu.evbetra.wrongbook.utils;

import android.content.Context;
import android.support.annotation.RawRes;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class RawResourceReader {

    /**
     * The whole text, or what was read before an error.
     */
    public static String read(Context context, @RawRes int resId) {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
