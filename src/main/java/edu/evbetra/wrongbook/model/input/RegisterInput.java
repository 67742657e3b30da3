/*
 * Builds registration parameters from name, phone number, password, confirmation and SMS code;
 * ostype is fixed to "0" and devicetoken to one space. The two password fields are sent without
 * being compared here.
 */
package edu.evbetra.wrongbook.model.input;

import edu.evbetra.wrongbook.base.MapSupplier;

import java.util.HashMap;
import java.util.Map;

public class RegisterInput implements MapSupplier {
    public String passwordConfirm;
    public String phoneNumber;
    public String password;
    public String realname;
    public String smsCode;

    @Override
    public Map getParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "submit");
        map.put("realname", realname);
        map.put("password", password);
        map.put("passwordConfirm", passwordConfirm);
        map.put("phonenumber", phoneNumber);
        map.put("smscode", smsCode);
        map.put("ostype", "0");
        map.put("devicetoken", " ");
        return map;
    }

}
