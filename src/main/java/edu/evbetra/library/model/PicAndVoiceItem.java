/*
 * Serializable record linking a picture's local and server paths with a list of teacher voice
 * clips; the constructor sets only the local path, so the other fields stay null or zero until
 * assigned.
 */
package edu.evbetra.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * 添图片和声音的数据结构
 */
public class PicAndVoiceItem implements Serializable {

    // 图片或者照片在本地的路径
    public String local;
    // 图片或者照片在服务器的路径
    public String img;
    // 原始图片
    public String origin_img;
    // 语音数据的数组
    public List<VoiceItem> teachervoice;
    // 唯一图片编号
    public String barcode;
    // 是否经过老师修改 1是 0 否
    public int hasteachermodify;

    public PicAndVoiceItem(String local) {
        this.local = local;
    }
    
}
