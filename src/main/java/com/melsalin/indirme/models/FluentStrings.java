/*
 * Mutable holder for three nullable strings. Each setter returns this, so calls chain as in new
 * FluentStrings().setFirst(a).setThird(c), and a getter whose value was never set returns null.
 */
package com.melsalin.indirme.models;

public class FluentStrings {
    private String first;

    public FluentStrings setFirst(String first) {
        this.first = first;
        return this;
    }

    public String getFirst() {
        return this.first;
    }

    private String second;

    public FluentStrings setSecond(String second) {
        this.second = second;
        return this;
    }

    public String getSecond() {
        return this.second;
    }

    private String third;

    public FluentStrings setThird(String third) {
        this.third = third;
        return this;
    }

    public String getThird() {
        return this.third;
    }
}
