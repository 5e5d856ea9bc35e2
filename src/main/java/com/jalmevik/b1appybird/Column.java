/*
 * Moves a pair of obstacle columns and their star markers across the screen for the GameView and
 * draws them. Call the constructor first, then initialize once the GameView's groundRect exists,
 * then moveColumn and draw on each frame. moveColumn rebuilds the four rectangles that the getters
 * return from columnX and gapY. When a column wraps past the left edge, it clears the GameView's
 * four passed and sound flags, so the stars of both columns show again. screenWidth is used as the
 * vertical limit against groundHeight.
 */
package com.jalmevik.b1appybird;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.melsalin.indirme.R;

import java.util.Random;

class Column {
    private Bitmap topBitmap, bottomBitmap, topStarBitmap, bottomStarBitmap;
    /**
     * speed stays 0 until initialize sets it, so a column that is not initialized does not move.
     */
    private int columnX, columnWidth, columnHeight, gapY, startX, screenWidth, starWidth, starHeight, groundHeight, columnSpeed, columnGap, columnSpeedInt, speed=0, columnSpacing, starOffset;
    private Rect topRect,bottomRect,topStarRect,bottomStarRect;
    private GameView game;
    private Random random = new Random();

    Column(GameView gameView, Bitmap topBitmap, Bitmap bottomBitmap) {
        columnX=0;gapY=0;columnWidth=0;columnHeight=0;startX=0;screenWidth=0;groundHeight=0;speed=0;
        topRect = new Rect(0,0,0,0);bottomRect = new Rect(0,0,0,0);topStarRect = new Rect(0,0,0,0);bottomStarRect = new Rect(0,0,0,0);
        game = gameView;
        this.topBitmap = topBitmap;this.bottomBitmap = bottomBitmap;
        // Both star bitmaps are scaled to the same square of starSize pixels, so starWidth and
        // starHeight match later.
        int starSize = gameView.getResources().getInteger(R.integer.starsize);
        topStarBitmap = BitmapFactory.decodeResource(gameView.getResources(), R.drawable.star);topStarBitmap = Bitmap.createScaledBitmap(topStarBitmap,starSize,starSize, false);
        bottomStarBitmap = BitmapFactory.decodeResource(gameView.getResources(), R.drawable.star);bottomStarBitmap = Bitmap.createScaledBitmap(bottomStarBitmap,starSize,starSize, false);
        // Spacing, speed, gap size and star offset are read once here from integer resources.
        columnSpacing = gameView.getResources().getInteger(R.integer.distancebetweencolumns);columnSpeedInt = gameView.getResources().getInteger(R.integer.columnspeed);columnGap =gameView.getResources().getInteger(R.integer.columngap);starOffset = gameView.getResources().getInteger(R.integer.starheight);
    }

    Rect getTopRect() {
        return topRect;
    }

    void reposition(int passedColumn) {
        // Picks a gap line in the range 300 to screenWidth-groundHeight-201; for example, with
        // 1920 and 200 that is nextInt(1220)+300, which gives 300 to 1519. nextInt throws if
        // screenWidth-groundHeight is 500 or less.
        gapY = random.nextInt(screenWidth - groundHeight - 500) + 300;
        // keep the gap below the minimum column gap
        if(gapY<= columnGap){gapY = columnGap + 100;}
        // Column 1 returns to startX; any other number uses the same staggered offset that
        // initialize uses.
        if (passedColumn ==1) {columnX = startX;}
        else {columnX = (startX + (startX/2) + (columnWidth / 2)) + columnSpacing;}
        // These rectangles are only placeholders: the next moveColumn call overwrites all four
        // with set.
        topRect = new Rect(startX, 0, topBitmap.getWidth(), topBitmap.getHeight());
        bottomRect = new Rect(startX, 0, bottomBitmap.getWidth(), bottomBitmap.getHeight());
        topStarRect = new Rect(startX, 0, starWidth, starHeight);
        bottomStarRect = new Rect(startX, 0, starWidth, starHeight);
    }
    /**
     * speed/fps turns a per-second speed into a per-frame step: -300 at 60 fps moves -5 px. The
     * int cast truncates toward zero, so steps under 1 px are lost. Rectangles are still rebuilt
     * while paused.
     */
    void moveColumn(int columnNumber,double fps) {
        //update X axis to move columns
        if (!game.paused) {columnX = (int) (columnX + speed / fps);}
        //update top and bottom rectangles to reflect new X axis
        topRect.set(columnX, (gapY - columnHeight), columnWidth + columnX, gapY - columnGap);
        // The bottom column starts at gapY and the top column ends columnGap above it, so the
        // opening is columnGap pixels tall.
        bottomRect.set(columnX, gapY, columnWidth + columnX , gapY + columnHeight);
        //Cap top and bottom at 0 and bottom of screen
        if (topRect.top > 0) {topRect.top = 0;}
        // The top column is pinned to the screen top and the bottom column is stretched to 2 px
        // above the ground, so neither leaves a visible end.
        if (bottomRect.bottom < (screenWidth - groundHeight)) {bottomRect.bottom = (screenWidth - groundHeight)-2;}
        //make star follow column
        if (columnNumber == 1) {topStarRect.set((columnX + (columnWidth / 2) - (starWidth / 2)), (bottomRect.top - starHeight - starOffset),
                columnX + ((columnWidth / 2) - (starWidth / 2))+ starWidth, (bottomRect.top - starOffset));
        }
        // The star is centred on the column and sits starOffset above the bottom column. Column 1
        // fills topStarRect and column 2 fills bottomStarRect.
        if (columnNumber == 2) {bottomStarRect.set((columnX + (columnWidth / 2) - (starWidth / 2)), (bottomRect.top - starHeight - starOffset),
                columnX + ((columnWidth / 2) - (starWidth / 2)) + starWidth, (bottomRect.top - starOffset));
        }
        //move column back if it is past left edge of screen
        if (columnX <=-columnSpacing - columnWidth) {
            // All four flags are cleared for both columns, so each star is drawn and can score
            // again.
            game.firstColumnPassed=false;game.secondColumnPassed=false;game.firstScoreSoundPlayed=false;game.secondScoreSoundPlayed=false;
            // With spacing 400 and width 150, a column wraps at x≤-550 and returns to startX+400.
            columnX = startX + columnSpacing;
            gapY = random.nextInt(screenWidth - groundHeight - 500) + 300;
            if(gapY<= columnGap){gapY = columnGap + 100;}

        }
    }
    /**
     * Needs game.groundRect to be sized already, because groundHeight is copied from it here.
     */
    void initialize(int startPos, int screenSize, int columnNumber) {
        startX = startPos;
        screenWidth = screenSize;
        starWidth = topStarBitmap.getWidth();starHeight = topStarBitmap.getHeight();
        groundHeight = game.groundRect.height();
        topRect = new Rect(startX, 0, topBitmap.getWidth(), topBitmap.getHeight());
        bottomRect = new Rect(startX, 0, bottomBitmap.getWidth(), bottomBitmap.getHeight());
        topStarRect = new Rect(startX, 0, starWidth, starHeight);
        bottomStarRect = new Rect(startX, 0, starWidth, starHeight);
        columnWidth = topBitmap.getWidth();columnHeight = topBitmap.getHeight();
        // The speed is negated so that columns move left.
        speed = -columnSpeedInt;
        if (columnNumber ==1) {columnX = startX;}
        else {columnX = startX + (startX / 2) + (columnWidth/2) + columnSpacing;}
        gapY = random.nextInt(screenWidth - groundHeight - 500) + 300;
        if(gapY<= columnGap){gapY = columnGap + 100;}
    }
    /**
     * A star is drawn only while its column's passed flag is false, and it is drawn before the
     * columns.
     */
    void draw(Canvas canvas,int colNumber) {
        if(!game.firstColumnPassed&&colNumber==1){
            canvas.drawBitmap(topStarBitmap, null, topStarRect, null);
        }
        if(!game.secondColumnPassed&&colNumber==2){
            canvas.drawBitmap(bottomStarBitmap, null, bottomStarRect, null);
        }
        canvas.drawBitmap(topBitmap, null, topRect, null);
        canvas.drawBitmap(bottomBitmap, null, bottomRect, null);
    }
    Rect getBottomRect() {
        return bottomRect;
    }
    Rect getTopStarRect() {
        return topStarRect;
    }
    Rect getBottomStarRect() {
        return bottomStarRect;
    }
}
