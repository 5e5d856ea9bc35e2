package com.jalmevik.b1appybird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.melsalin.indirme.R;

/**
 * Two instances tile the ground: layer 1 starts at x 0 and layer 2 at the screen width. Both move
 * left, and each jumps back behind the other once fully off-screen.
 */
class Ground {

    private Bitmap bitmap;

    private int width = 0;
    private int height = 0;
    private int screenHeight = 0;
    private int offsetX = 0;
    private int speed = 0;
    private int groundSpeed;

    Ground(GameView gameView, Bitmap bitmap) {
        this.bitmap = bitmap;
        groundSpeed = gameView.getResources().getInteger(R.integer.groundspeed);
    }

    void scroll() {
        offsetX += speed;
        // With a width of 720 and a groundspeed of 8, a layer wraps after 90 steps per screen
        // width.
        if (offsetX <= 0 - width) {
            // Two widths on keeps the overshoot, so the layer joins the other one without a gap.
            offsetX += 2 * width;
        }
    }

    void setup(int width, int screenHeight, Rect rect, int layer) {
        this.width = width;
        this.screenHeight = screenHeight;
        height = rect.height();
        // Negative, so the ground moves left.
        speed = -groundSpeed;
        bitmap = Bitmap.createScaledBitmap(bitmap, this.width, height, false);
        if (layer == 1) {
            offsetX = 0;
        } else {
            offsetX = this.width;
        }
    }

    void draw(Canvas canvas) {
        try {
            canvas.drawBitmap(bitmap, offsetX, screenHeight - height, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
