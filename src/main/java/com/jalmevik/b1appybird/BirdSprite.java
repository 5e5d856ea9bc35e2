/*
 * Moves, animates and draws the player sprite using state held in GameView, and init must run
 * first because it creates frameRect and bounds. init cuts the bitmap into three equal-width
 * frames, places the sprite and loads its motion constants from integer resources. Each update
 * advances the frame, applies delta-scaled gravity and tilt, and marks the game dead on hitting
 * the top or the ground band. It then rebuilds the bounds that draw and getBounds use, and jump
 * turns the velocity upward.
 */
package com.jalmevik.b1appybird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.melsalin.indirme.R;

class BirdSprite {

	private GameView game;
	/**
	 * Pixels per update, positive downward; jump makes it negative.
	 */
	private float velocity;
	private Rect bounds;
	private int birdX = 0;
	private int birdY = 0;
	private Bitmap spriteSheet;
	private Rect frameRect;
	private int frameIndex;
	private int frameHeight = 0;
	private int frameWidth = 0;
	private int frameCount = 3;
	private long lastFrameTime;
	private int frameDelay;
	private int birdHeight = 0;
	private int rotation = 1;

	/**
	 * Unscaled resource values; update derives acceleration and jumpSpeed from them each time, so
	 * delta scaling never compounds.
	 */
	private float baseJumpHeight;
	private float baseAcceleration;
	private float fallSpeed;
	private float jumpSpeed;
	private float acceleration;

	Rect getBounds() {
		return bounds;
	}

	private int screenHeight;

	BirdSprite(GameView gameView, Bitmap bitmap) {

		this.game = gameView;
		this.spriteSheet = bitmap;

	}

	void reset(int screenHeight) {
		this.birdY = (screenHeight - birdHeight) / 2;
		this.velocity = fallSpeed;
		this.rotation = 1;
	}

	void init(int screenWidth, int screenHeight, Rect groundRect) {
		this.screenHeight = screenHeight;
		this.birdHeight = spriteSheet.getHeight();
		// An eighth of the width: 1080 gives 540 / 4 = 135.
		this.birdX = ((screenWidth / 2)) / 4;
		this.birdY = (screenHeight - birdHeight) / 2;
		this.velocity = 0;
		// Fall and acceleration resources are in tenths: a stored 30 gives 3.0.
		this.fallSpeed = this.velocity = game.getResources().getInteger(R.integer.birdfallspeed) / 10f;
		this.acceleration = game.getResources().getInteger(R.integer.birdaccelerationspeed) / 10f;
		this.jumpSpeed = game.getResources().getInteger(R.integer.birdjumpheight);
		this.baseAcceleration = this.acceleration;
		this.baseJumpHeight = this.jumpSpeed;

		this.frameIndex = 0;
		this.frameCount = 3;
		this.frameWidth = spriteSheet.getWidth() / frameCount;
		this.frameHeight = spriteSheet.getHeight();
		this.frameRect = new Rect(0, 0, frameWidth, frameHeight);
		this.bounds = new Rect(this.birdX, this.birdY, this.birdX + frameWidth,
				this.birdY + frameHeight);

		this.frameDelay = 100;
		this.lastFrameTime = 0;
	}

	void update(long currentTime, double deltaModifier) {

		if (currentTime > lastFrameTime + frameDelay) {
			lastFrameTime = currentTime;
			frameIndex++;
			if (frameIndex >= frameCount)
				frameIndex = 0;
		}

		if (game.started && !game.dead) {
			// Only the top edge is tested: death when it is at or above 0, or at or below
			// screenHeight minus the ground height.
			if (birdY <= 0
					|| birdY >= screenHeight
							- game.groundRect.height()) {

				game.dead = true;
				game.outOfLives = Start.lives <= 0;
			} else {

				if (!game.paused) {
					this.acceleration = (float) (baseAcceleration * deltaModifier);
					// Acceleration scales up and jump scales down with the delta: a modifier of 2
					// doubles one and halves the other.
					this.jumpSpeed = (float) (baseJumpHeight / deltaModifier);
					this.velocity += acceleration;
					// The compound assignment truncates: y 100 with velocity 2.7 becomes 102.
					this.birdY += velocity;

					// Tilt grows 2 degrees per update, so from a jump's -25 it reaches the 45 cap
					// after 35 updates.
					this.rotation += 2;
					if (this.rotation > 45)
						this.rotation = 45;
				}

			}
		}

		// Selects the current frame's column: frame 2 of 100-pixel frames spans x 200 to 300.
		this.frameRect.set(frameIndex * frameWidth, 0, frameIndex * frameWidth
				+ frameWidth, frameHeight);

		this.bounds = new Rect(this.birdX, this.birdY, this.birdX + frameWidth,
				this.birdY + frameHeight);

	}

	void draw(Canvas canvas) {

		canvas.save();
		canvas.rotate(rotation, bounds.centerX(), bounds.centerY());

		try {

			canvas.drawBitmap(spriteSheet, frameRect, bounds, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		canvas.restore();

	}

	void jump() {

		this.velocity = jumpSpeed * -1;
		this.rotation = -25;

	}

}
