/*
 * The student's profile: grade id and location ("province,city,district"). The server names the
 * location key loaction.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;

import java.io.Serializable;

public class UserInfoOutput extends BaseOutput {
    public UserInfo data;

    public static class UserInfo implements Serializable {
        public String grade_id;
        public String loaction;
    }
}
