/*
 * Serializable holder for a SongModel array, plus string settings and the searchOn flag.
 */
package com.melsalin.indirme.models;

import java.io.Serializable;

public class SongsModel implements Serializable {
    public String searchAvailableCCodes;
    public String searchJs;
    public boolean searchOn;
    public String soundsCCodes;
    public SongModel[] data;
}
