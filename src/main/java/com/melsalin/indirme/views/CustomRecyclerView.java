/*
 * RecyclerView that scales the vertical fling velocity by speedMultiplier before handing it to the
 * base class; horizontal velocity passes through unchanged.
 */
package com.melsalin.indirme.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {

    float speedMultiplier = 1.2f;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The int cast truncates: 1000 becomes 1200, and 999 becomes 1198 (from 1198.8).
        return super.fling(velocityX, (int) (velocityY * speedMultiplier));
    }
}
