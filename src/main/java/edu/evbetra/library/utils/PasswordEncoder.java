/*
 * Gives the form in which a password is kept in preferences and sent by the login with saved
 * credentials: its lowercase hex MD5 digest.
 */
package edu.evbetra.library.utils;

import edu.evbetra.library.update.Md5Utils;

public class PasswordEncoder {

    public static String encode(String password) {
        return Md5Utils.md5(password);
    }
}
