/*
 * Answer of login and register; kept in WrongApplication.loginInfo while the student is logged in.
 */
package edu.evbetra.wrongbook.model.output;

import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.QuestionType;

public class LoginOutput extends BaseOutput {
    /** Session id that later requests send in the Cookie header */
    public String sessionid;
    /** 真实姓名 */
    public String realname;
    /** Question types of every subject */
    public QuestionType questionType;
}
