/*
 * Carries a username, password and session id between this app and another app through intents.
 * createLoginIntent builds the outgoing request, and fromIntent reads the three values from an
 * intent's extras.
 */
package edu.evbetra.wrongbook.model;

import android.content.Intent;

import java.io.Serializable;

public class StudentLoginData implements Serializable {

    private String userName;
    private String password;
    private String sessionId;

    /**
     * Implicit intent limited to the edu.evbetra.student package, so only that app can receive the
     * login request.
     */
    public static Intent createLoginIntent() {
        Intent intent = new Intent("yjyx://student/access/login");
        intent.setPackage("edu.evbetra.student");
        return intent;
    }

    public static StudentLoginData fromIntent(Intent intent) {
        StudentLoginData data = new StudentLoginData();
        // A missing extra gives null. An extra that is present but not a String makes the cast
        // throw ClassCastException.
        data.setUserName((String) intent.getSerializableExtra("EXTRA_USERNAME"));
        data.setPassword((String) intent.getSerializableExtra("EXTRA_PASSWORD"));
        data.setSessionId((String) intent.getSerializableExtra("EXTRA_SESSIONID"));
        return data;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


}
