/*
 * Serializable holder for one url string, which is null until assigned.
 */
package com.melsalin.indirme.models;

import java.io.Serializable;

public class contactUrl implements Serializable {
    public String url;
}
