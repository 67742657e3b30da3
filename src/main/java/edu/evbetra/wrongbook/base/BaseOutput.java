/*
 * Holds the return code and message shared by every response type that ApiService methods map to
 * BaseOutput.
 */
package edu.evbetra.wrongbook.base;

import java.io.Serializable;

public class BaseOutput implements Serializable {

    /**
     * 返回码
     */
    public int retcode;

    /**
     * 消息
     */
    public String msg;

    public int getRetcode() {
        return retcode;
    }

    public String getMsg() {
        return msg;
    }
}
