/*
 * Server response holder: retcode, desc and several names are public fields, and the rest are
 * private with getters and setters. UpdateHelper reads retcode, url, force, version and desc to
 * decide whether, and which, update dialog to show.
 */
package edu.evbetra.library.model;

public class StatusCode {
    /**
     * UpdateHelper acts only when this is 0.
     */
    public int retcode;
    public String desc, classname, schoolname, gradename, reason;

    private long tasktrackid;
    private String description;
    private String phone;
    private String images;
    /**
     * An empty or null URL means UpdateHelper shows no dialog.
     */
    private String url;
    /**
     * UpdateHelper uses this only when force is true, and saves it as the forced version compared
     * against the installed versionName.
     */
    private String version;
    //是否是强制更新
    private boolean force;
    //用于提示绑定手机号，手机号，绑定的错误信息，couldview:是否能查看学生时间轴
    private String msg;
    private int couldview;

    public int getCouldview() {
        return couldview;
    }

    public String getDescription() {
        return description;
    }

    public String getImages() {
        return images;
    }

    public String getMsg() {
        return msg;
    }

    public String getPhone() {
        return phone;
    }

    public int getRetcode() {
        return retcode;
    }

    public long getTasktrackid() {
        return tasktrackid;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isForce() {
        return force;
    }

    public void setCouldview(int couldview) {
        this.couldview = couldview;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public void setTasktrackid(long tasktrackid) {
        this.tasktrackid = tasktrackid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
