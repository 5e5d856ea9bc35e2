/*
 * Serializable wrapper for an array of SongModel; data is null until assigned.
 */
package com.melsalin.indirme.models;

import java.io.Serializable;

public class SearchResultModel implements Serializable {
    public SongModel[] data;
}
