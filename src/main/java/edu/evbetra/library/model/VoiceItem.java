/*
 * Serializable voice clip with a local path, a time value and a URL; PicAndVoiceItem holds a list
 * of these.
 */
package edu.evbetra.library.model;

import java.io.Serializable;

public class VoiceItem implements Serializable {
    public String local;
    public int time;
    public String url;
}
