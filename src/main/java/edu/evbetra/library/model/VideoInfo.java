/*
 * Serializable video record with duration, view count, progress, play and selection flags, and
 * URL, title and path strings.
 */
package edu.evbetra.library.model;

import java.io.Serializable;

public class VideoInfo implements Serializable {
    public int duration, view_count, progress;
    public boolean is_playing, selected;
    public String url, title, path;
}
