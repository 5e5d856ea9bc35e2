/*
 * Serializable record of one song, holding five strings that are each null until set.
 */
package com.melsalin.indirme.models;

import java.io.Serializable;

public class SongModel implements Serializable {
    public String thumbnail;
    public String time;
    public String title;
    public String audio;
    public String video;
}
