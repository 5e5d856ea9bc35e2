/*
 * Runs a tap-to-fly side-scrolling game on a SurfaceView whose buffer is fixed at 720x1280 and
 * stretched to the screen. A GameLoop thread is started with this view and its holder. update
 * advances the bird, ground and columns and handles death timing. draw renders each frame and also
 * detects column hits and scores passes. Touches flip the shared flags started, dead, deathHandled
 * and outOfLives, and scrollX slides the get-ready, continue and game-over screens in from the
 * right. Lives, high score and the sound setting persist in SharedPreferences, and losing a life
 * below the maximum starts an alarm and service that report refill time through setLives.
 */
package com.jalmevik.b1appybird;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;

import com.melsalin.indirme.R;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    private GameLoop thread;
    private BirdSprite bird;
    private Ground groundLayer1;
    private Ground groundLayer2;
    private Column columns1;
    private Column columns2;
    /***
     * Game state variables
     */
    public static boolean surfaceReady = false;
    public String fontPath = "fonts/Eurostile LT Bold.ttf";

    /**
     * Set by draw on a column hit; while true, update slides the death screen in and draw shows it
     * instead of the bird and columns.
     */
    public boolean dead = false;
    /**
     * Makes draw call onBirdDied only once per death; cleared when a round starts or restarts.
     */
    public boolean deathHandled = false;
    /**
     * Stops one column from scoring again on each frame the bird still overlaps its star rect;
     * cleared by resetRound.
     */
    public boolean firstColumnPassed = false;
    public boolean secondColumnPassed = false;
    public boolean started = false;

    public int score = 0;
    /**
     * Loaded from prefs in surfaceChanged and raised whenever a scoring call beats the stored
     * value.
     */
    private int highScore = 0;
    public boolean paused = false;
    public boolean soundOn = true;
    /***
     * Lives variables
     * */
    public boolean outOfLives = false;     // Is the game over?
    public int lives = 5;                   // Current lives remaining
    private int maxLives = 5;                // Maximum lives the player can have
    /**
     * Points scored since the last death or the last extra life; update grants a life when it
     * reaches pointsForExtraLife.
     */
    private int lifeTimer = 0;
    private SharedPreferences prefs;
    private String lifeText;
    private String timerText;
    private int screenWidth, screenHeight;
    private int pointsForExtraLife = 0;
    /**
     * 1 turns on the lives HUD and extra-life awards; 0 makes every death end the game in
     * onBirdDied.
     */
    private int livesEnabled = 1;


    /**
     * Tap areas on the continue screen; they stay empty until surfaceChanged sizes them.
     */
    private Rect restartRect = new Rect(0, 0, 0, 0);
    private Rect quitRect = new Rect(0, 0, 0, 0);
    /**
     * Bottom strip of the surface, shared with the bird for bounds and used to place the lives
     * HUD.
     */
    public Rect groundRect = new Rect(0, 0, 0, 0);

    /**
     * Each text is drawn twice at the same spot, first with a white fill paint and then with its
     * black stroke twin, to give it an outline.
     */
    private Paint scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint scoreStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gameOverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gameOverStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint livesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint livesStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint timerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint timerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float scoreY = 30;
    private int centerX = 0, centerY = 0, groundHeight;
    /**
     * X positions of score and high score on the death screen, 70 px left and right of centre.
     */
    private float scoreLeftX = 0, scoreRightX = 0;

    private boolean deathSoundPlayed = false;
    public boolean firstScoreSoundPlayed = false;
    public boolean secondScoreSoundPlayed = false;

    private VelocityTracker velocityTracker = null;


    /**
     * Horizontal offset of the current overlay screen: screenWidth means off to the right, 0 means
     * fully in place. Overlay taps are ignored until it reaches 0.
     */
    private int scrollX = 0;
    /**
     * Pixels scrollX drops per step; with 72 and a 720 px width, a slide takes 10 steps.
     */
    private int transitionSpeed = 72;

    private Bitmap birdBitmap;
    private Bitmap columnTopBitmap, columnBottomBitmap;
    private Bitmap groundBitmap;
    private Bitmap getReadyBitmap, gameOverBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap continueBitmap;
    private Bitmap livesBitmap;

    private Bitmap pauseOnBitmap, pauseOffBitmap, soundOnBitmap, soundOffBitmap;

    private Rect retryButtonRect = new Rect(0, 0, 0, 0);
    private Rect pauseButtonRect = new Rect(0, 0, 0, 0);
    private Rect soundButtonRect = new Rect(0, 0, 0, 0);
    /**
     * Static, so other code can reach the sounds through GameView.soundManager.
     */
    public static SoundManager soundManager;

    /**
     * Retries on the game-over screen; every third one may show an interstitial ad.
     */
    private int deathCount = 0;

    /**
     * Display pixels per buffer pixel. Touch points are divided by these to land in buffer
     * coordinates; on a 1080x1920 display scaleX is 1.5, so a touch at x 540 maps to 360.
     */
    private float scaleX, scaleY;

    private SurfaceHolder holder = getHolder();

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder.addCallback(this);
        // Keep the resolution the same and scale to the phone's screen size
        holder.setFixedSize(720, 1280);
        // A transparent surface lets whatever lies under the view show through where nothing is
        // drawn.
        holder.setFormat(PixelFormat.TRANSPARENT);

        // Figure out the scale between resolution and screen size
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float w = displayMetrics.widthPixels;
        float h = displayMetrics.heightPixels;
        scaleX = w / 720;
        scaleY = h / 1280;

        // Sprite sizes come from integer resources
        int birdSize = getResources().getInteger(R.integer.birdsize);
        birdBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bird);
        // The bird bitmap becomes a strip three times as wide as it is tall.
        birdBitmap = Bitmap.createScaledBitmap(birdBitmap, 3 * birdSize, birdSize, false);

        int columnSize = getResources().getInteger(R.integer.columnsize);
        groundHeight = getResources().getInteger(R.integer.groundHeightModifier);
        transitionSpeed = getResources().getInteger(R.integer.screentransitionspeed);
        columnTopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.column_top);
        // Each column half is nine times as tall as it is wide.
        columnTopBitmap = Bitmap.createScaledBitmap(columnTopBitmap, columnSize, 9 * columnSize, false);
        columnBottomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.column_bottom);
        columnBottomBitmap = Bitmap.createScaledBitmap(columnBottomBitmap, columnSize, 9 * columnSize, false);

        groundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ground);
        // Full-screen images stay at their source size here; surfaceChanged scales them to the
        // surface.
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);

        getReadyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.getready);
        gameOverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gameover);

        continueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.continuescreen);
        livesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lives);
        int livesSize = getResources().getInteger(R.integer.livesheartsize);
        livesBitmap = Bitmap.createScaledBitmap(livesBitmap, livesSize, livesSize, false);

        int buttonsize = getResources().getInteger(R.integer.buttonsize);
        pauseOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btnpauseoff);
        pauseOffBitmap = Bitmap.createScaledBitmap(pauseOffBitmap, buttonsize, buttonsize, false);
        pauseOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btnpauseon);
        pauseOnBitmap = Bitmap.createScaledBitmap(pauseOnBitmap, buttonsize, buttonsize, false);
        soundOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btnsoundoff);
        soundOffBitmap = Bitmap.createScaledBitmap(soundOffBitmap, buttonsize, buttonsize, false);
        soundOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btnsoundon);
        soundOnBitmap = Bitmap.createScaledBitmap(soundOnBitmap, buttonsize, buttonsize, false);


        bird = new BirdSprite(this, birdBitmap);
        groundLayer1 = new Ground(this, groundBitmap);
        groundLayer2 = new Ground(this, groundBitmap);
        columns1 = new Column(this, columnTopBitmap, columnBottomBitmap);
        columns2 = new Column(this, columnTopBitmap, columnBottomBitmap);

        // loading sound assets
        soundManager = new SoundManager(getContext());

        // Access the prefs for lives
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        pointsForExtraLife = getResources().getInteger(R.integer.starsforextralife);
        // Saved lives win over the resource default; maxLives uses the same resource, so a first
        // launch starts full.
        lives = prefs.getInt("lives", getResources().getInteger(R.integer.lives));
        maxLives = getResources().getInteger(R.integer.lives);
        livesEnabled = getResources().getInteger(R.integer.livesonoroff);

        // Populate the string
        if (lives >= maxLives) {
            lifeText = getResources().getString(R.string.fulloflife);
            timerText = "";
        } else {
            lifeText = getResources().getString(R.string.newlivesin);
            // Holds a timer format until setLives supplies a real remaining time.
            timerText = "00:00";
        }
    }

    /**
     * Starts the background refill of lives: a repeating alarm, a timer service and a receiver for
     * the timer broadcast. Only onBirdDied calls it.
     */
    private void scheduleLivesTimer() {
        try {
            long currentTimeMS = System.currentTimeMillis();
            // Resource value is in minutes; a value of 30 gives 1,800,000 ms.
            long interval = (60 * 1000) * getResources().getInteger(R.integer.timelivesreset);

            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
            // A fixed request code with FLAG_UPDATE_CURRENT makes later calls reuse and update the
            // same PendingIntent instead of creating another one.
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), 13371, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (alarmManager != null) {
                // First alarm fires right away, then repeats inexactly every half interval,
                // 900,000 ms in the example above, and can wake the device.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, currentTimeMS, interval / 2, pi);
            }

            // Casting the context to Start requires this view to live inside that activity; any
            // other host throws here and lands in the catch below.
            Intent intent = new Intent(((Start) getContext()), LivesTimerService.class);
            // From Android O on, a service started in the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Start) getContext()).startForegroundService(intent);
            } else {
                ((Start) getContext()).startService(intent);
            }

            ((Start) getContext()).registerReceiver(((Start) getContext()).timeReceiver, new IntentFilter("com.envato.b1appybird.LIVES_TIMER"));
            // Records when the refill timer started, under "elapsedTime".
            prefs.edit().putLong("elapsedTime", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            // Any failure is only logged, so lives stay as they are and no refill is scheduled.
            e.printStackTrace();
        }
    }

    /**
     * Called from draw when the bird first overlaps column 1's star rect in a round. It adds a
     * point, counts toward an extra life and may save a new high score.
     */
    public void scoreFirstColumn() {
        score += 1;
        firstColumnPassed = true;
        lifeTimer++;

        // The hit sound plays once per life for this column; the flag is cleared only by restart
        // or retry in onTouchEvent, not by resetRound.
        if (!firstScoreSoundPlayed && soundOn) {
            soundManager.playSound(getContext(), soundManager.hitSound);
            firstScoreSoundPlayed = true;
        }

        // Save new high score
        if (score > prefs.getInt("highscore", 0)) {
            highScore = score;
            prefs.edit().putInt("highscore", score).apply();
        }
    }

    /**
     * Advances one tick by dt. Ground scrolls on every call whatever the state; columns move only
     * while a round is running.
     */
    public void update(double dt) {

        // update game state
        bird.update(System.currentTimeMillis(), dt);

        groundLayer1.scroll();
        groundLayer2.scroll();

        if (started && !dead) {
            columns1.moveColumn(1, dt);
            columns2.moveColumn(2, dt);
        }

        // On the first tick after death, the lose sound plays, followed by the end-game sound once
        // lives are gone. The death screen then slides from scrollX toward 0.
        if (dead) {
            if (!deathSoundPlayed) {
                if (soundOn) {
                    soundManager.playSound(getContext(), soundManager.loseSound);
                    if (lives <= 0)
                        soundManager.playSound(getContext(), soundManager.endGameSound);
                }
                deathSoundPlayed = true;
            }

            if (scrollX > 1) {
                scrollX -= transitionSpeed;
            }

            // Clamps the last step, for example 24 - 72 = -48 becomes 0, so the overlay never
            // passes its resting place.
            if (scrollX < 0) scrollX = 0;
        }

        // Check if it's time to add a life to the user's save
        if (livesEnabled == 1 && lifeTimer >= pointsForExtraLife) {
            lifeTimer = 0;
            if (lives < maxLives)
                lives += 1;
            // Save lives to preferences
            prefs.edit().putInt("lives", lives).apply();
        }
    }

    /**
     * The timer text is shown only while lives are below the maximum.
     */
    public void setLives(int val, String time) {
        lives = val;
        // The maximum is checked after assigning, so a value at or above maxLives shows the full
        // text and clears the time.
        if (lives >= maxLives) {
            lifeText = getResources().getString(R.string.fulloflife);
            timerText = "";
        } else {
            lifeText = getResources().getString(R.string.newlivesin);
            timerText = time;
        }
    }

    /**
     * Mirrors scoreFirstColumn for column 2, which draw tests with its bottom star rect instead of
     * the top one.
     */
    public void scoreSecondColumn() {
        score += 1;
        secondColumnPassed = true;
        lifeTimer++;

        if (!secondScoreSoundPlayed && soundOn) {
            soundManager.playSound(getContext(), soundManager.hitSound);
            secondScoreSoundPlayed = true;
        }

        // Save new high score
        if (score > prefs.getInt("highscore", 0)) {
            highScore = score;
            prefs.edit().putInt("highscore", score).apply();
        }
    }


    /**
     * Called from draw once per death, while the death screen shows. It charges a life, saves the
     * count, resets the round and starts the refill timer when needed.
     */
    public void onBirdDied() {
        if (dead) {
            // Only a positive count is lowered, and it is clamped to 0; reaching 0 marks the game
            // over.
            if (lives > 0) {
                lives -= 1;
                if (lives <= 0) {
                    lives = 0;
                    // Game Over. The user's death screen will show "Game Over"
                    outOfLives = true;
                }
            }

            // With lives disabled, every death is game over whatever the count.
            if (livesEnabled == 0) outOfLives = true;

            // Save lives left to user's save
            prefs.edit().putInt("lives", lives).apply();

            // Bird and columns go back to their start during the death screen, so the next round
            // begins from a clean layout.
            resetRound();

            // Extra-life progress does not carry over a death.
            lifeTimer = 0;

            // The refill starts only below the maximum and when the "isBroadcastRunning" flag is
            // not set; this class reads that flag but never writes it.
            if (lives < maxLives && !prefs.getBoolean("isBroadcastRunning", false)) {
                scheduleLivesTimer();
            }
        }
        // Set even when not dead, so a stray call still blocks another call from draw until a
        // round starts.
        deathHandled = true;
    }

    /**
     * Puts the bird and both columns back at their start and clears the pass flags. Score and
     * sound flags are left to the touch handler.
     */
    public void resetRound() {
        bird.reset(screenHeight);
        firstColumnPassed = false;
        secondColumnPassed = false;
        columns1.reposition(1);
        columns2.reposition(2);

    }

    @Override
    public void draw(Canvas canvas) {
        // The frame is painted in layers: background, then bird, columns or overlay, then ground,
        // then HUD. Collision and scoring checks run here too, so game logic advances only as
        // frames are drawn.
        super.draw(canvas);

        try {
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!dead) {
            bird.draw(canvas);

            if (started) {

                // Draw columns and score
                columns1.draw(canvas, 1);
                // Score text uses y = scoreY - ascent; ascent is negative, so scoreY marks the top
                // of the digits.
                columns2.draw(canvas, 2);
                canvas.drawText("" + score, centerX, scoreY - scorePaint.ascent(), scorePaint);
                canvas.drawText("" + score, centerX, scoreY - scoreStrokePaint.ascent(), scoreStrokePaint);

            } else {
                // not started yet
                try {
                    // The get-ready image is drawn at scrollX; the decrement below moves it one
                    // step left per frame until it rests at 0.
                    canvas.drawBitmap(getReadyBitmap, scrollX, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (scrollX > 1) {
                    scrollX -= transitionSpeed;
                }

                if (scrollX < 0) scrollX = 0;
            }

            Bitmap pauseBitmap = paused ? pauseOnBitmap : pauseOffBitmap;
            canvas.drawBitmap(pauseBitmap, 10, 10, null);
            Bitmap bmp = soundOn ? soundOnBitmap : soundOffBitmap;
            // Sound button is right-aligned 10 px from the edge, inside the same area as
            // soundButtonRect.
            canvas.drawBitmap(bmp, screenWidth - soundOnBitmap.getWidth() - 10, 10, null);

            // Check for collision with columns
            Rect birdRect = bird.getBounds();
            // A hit only counts once the round has started, against the top or bottom half of
            // either column. It marks game over at once if no lives remain.
            if (started &&
                    (Rect.intersects(columns1.getTopRect(), birdRect) || Rect.intersects(columns1.getBottomRect(), birdRect) ||
                            Rect.intersects(columns2.getTopRect(), birdRect) || Rect.intersects(columns2.getBottomRect(), birdRect))) {
                dead = true;
                outOfLives = lives <= 0;
            }

            // check for passing the columns, then increment score if necessary
            if (!firstColumnPassed && Rect.intersects(columns1.getTopStarRect(), birdRect)) {
                // Column 1 scores on its top star rect and column 2 on its bottom one; each pass
                // flag blocks repeats.
                scoreFirstColumn();
            }

            if (!secondColumnPassed && Rect.intersects(columns2.getBottomStarRect(), birdRect)) {
                scoreSecondColumn();
            }

        } else {
            // The game-over image shows when out of lives; otherwise the continue screen offers
            // restart or quit.
            Bitmap bm = (outOfLives || lives <= 0) ? gameOverBitmap : continueBitmap;
            canvas.drawBitmap(bm, scrollX, 0, null);

            // You are dead. Show final score.
            canvas.drawText("" + score, scoreLeftX + scrollX, centerY - gameOverPaint.ascent(), gameOverPaint);
            // Score and high score move with scrollX so they slide in together with the death
            // screen.
            canvas.drawText("" + score, scoreLeftX + scrollX, centerY - gameOverStrokePaint.ascent(), gameOverStrokePaint);
            canvas.drawText("" + highScore, scoreRightX + scrollX, centerY - gameOverPaint.ascent(), gameOverPaint);
            canvas.drawText("" + highScore, scoreRightX + scrollX, centerY - gameOverStrokePaint.ascent(), gameOverStrokePaint);

            // Runs the death bookkeeping on the first dead frame only.
            if (!deathHandled) onBirdDied();
        }

        // draw ground over columns and bird for a "fly-beneath" effect
        groundLayer1.draw(canvas);
        // Ground goes on after bird and columns, so both pass beneath it.
        groundLayer2.draw(canvas);

        if (livesEnabled == 1) {
            // Heart sits up and left of the ground strip's centre, and the count sits one "0"
            // width right of centre.
            canvas.drawBitmap(livesBitmap, groundRect.centerX() - livesBitmap.getWidth(), groundRect.centerY() - livesBitmap.getHeight(), null);
            canvas.drawText("" + lives, groundRect.centerX() + livesPaint.measureText("0"), groundRect.centerY(), livesPaint);
            canvas.drawText("" + lives, groundRect.centerX() + livesStrokePaint.measureText("0"), groundRect.centerY(), livesStrokePaint);

            // Drawing extra lives time on screen
            canvas.drawText(lifeText + timerText, groundRect.centerX(), groundRect.bottom - 20, timerPaint);
            // The refill text is drawn 20 px above the bottom of the ground strip.
            canvas.drawText(lifeText + timerText, groundRect.centerX(), groundRect.bottom - 20, timerStrokePaint);
        }
    }

    /**
     * Re-sends the current surface size and ground strip to the bird.
     */
    public void updateBounds() {
        bird.init(screenWidth, screenHeight, groundRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN drives the game; move and cancel only feed or release the velocity
        // tracker.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (velocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    // Reset the velocity tracker back to its initial state.
                    velocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                velocityTracker.addMovement(event);

                // Maps the touch from display pixels into the 720x1280 buffer, where all rects are
                // laid out.
                int x = (int) (event.getX() / scaleX);
                int y = (int) (event.getY() / scaleY);

                if (!dead) {
                    // Pause and sound buttons are checked first and return early, so tapping them
                    // never makes the bird jump.
                    if (pauseButtonRect.contains(x, y)) {
                        paused = !paused;
                        return true;
                    }

                    if (soundButtonRect.contains(x, y)) {
                        soundOn = !soundOn;
                        prefs.edit().putBoolean("soundon", soundOn).apply();
                        return true;
                    }

                    if (started) {
                        bird.jump();
                    } else {

                        // A start tap counts only once the get-ready screen has fully slid in.
                        if (scrollX != 0) {
                            return true;
                        }

                        started = true;
                        deathHandled = false;
                        // Parks scrollX off-screen so the death screen can later slide in from the
                        // right.
                        scrollX = screenWidth;
                    }
                } else {

                    if (outOfLives) {
                        // A retry after game over clears score and every flag, but lives are left
                        // unchanged here.
                        if (retryButtonRect.contains(x, y)) {

                            if (scrollX == 0) {
                                dead = false;
                                started = false;
                                deathSoundPlayed = false;
                                deathHandled = false;
                                firstScoreSoundPlayed = false;
                                secondScoreSoundPlayed = false;
                                scrollX = screenWidth;
                                score = 0;

                                deathCount++;

                                // Every third retry shows the ad if one is loaded, then the count
                                // restarts.
                                if (deathCount == 3) {
                                    if (Start.interstitialAd.isLoaded()) {
                                        Start.interstitialAd.show();
                                    }
                                    deathCount = 0;
                                }

                                Log.d("test", "deadscount: " + deathCount);
                            }
                        }

                    } else {

                        // Restart continues with a life left; the score is not cleared, so it
                        // carries into the next round.
                        if (restartRect.contains(x, y) && scrollX == 0) {
                            dead = false;
                            started = false;
                            deathSoundPlayed = false;
                            deathHandled = false;
                            firstScoreSoundPlayed = false;
                            secondScoreSoundPlayed = false;
                            scrollX = screenWidth;
                        } else if (quitRect.contains(x, y) && scrollX == 0) {
                            // Quit turns the continue screen into game over and slides the
                            // game-over screen in from the right.
                            if (soundOn)
                                GameView.soundManager.playSound(getContext(), GameView.soundManager.endGameSound);
                            outOfLives = true;
                            scrollX = screenWidth;
                        }
                    }
                }

                return true;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                // Computes velocity in pixels per second from the collected points.
                velocityTracker.computeCurrentVelocity(1000);
                break;

            case MotionEvent.ACTION_CANCEL:
                // Releases the tracker; the next ACTION_DOWN obtains a new one.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    // Used for pausing and resuming the thread
    public void setRunning(boolean running) {
        // Stops the current loop; when running is true it starts a fresh GameLoop, since a
        // finished Thread cannot be restarted. If there is no thread yet, the call throws and is
        // only logged.
        try {
            thread.setRunning(running);
            if (running) {
                thread = new GameLoop(this, holder);
                thread.setRunning(true);
                thread.start();
            }

        } catch (Exception e) {
            // Thread is not currently running
            Log.d("setRunning", "Thread catching up.");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Lays out everything in surface pixels, the same space touches are mapped into, then
        // loads saved settings and starts the loop once.
        screenWidth = width;
        screenHeight = height;

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        float scorePaintTextSize = getResources().getInteger(R.integer.scoretextsize);
        float scoreStrokesize = getResources().getInteger(R.integer.scorestrokewidth);

        float gameOverPaintSize = getResources().getInteger(R.integer.gameovertextsize);
        float gameOverStrokeSize = getResources().getInteger(R.integer.gameoverstrokewidth);

        float livesPaintSize = getResources().getInteger(R.integer.livestextsize);
        float livesStrokeSize = getResources().getInteger(R.integer.livesstrokewidth);

        float timerPaintSize = getResources().getInteger(R.integer.newlivesintextsize);
        float timerStrokePaintSize = getResources().getInteger(R.integer.newlivesinstrokewidth);

        scoreY = getResources().getInteger(R.integer.scorefromtop);

        // Full-screen images are scaled to the surface here; each call rescales the previous copy.
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, screenWidth, screenHeight, false);
        getReadyBitmap = Bitmap.createScaledBitmap(getReadyBitmap, screenWidth, screenHeight, false);
        gameOverBitmap = Bitmap.createScaledBitmap(gameOverBitmap, screenWidth, screenHeight, false);

        groundRect.set(0, screenHeight - groundHeight, screenWidth, screenHeight);
        // Retry area is 200x200 px, 120 px below the centre.
        retryButtonRect.set(centerX - 100, centerY + 120, centerX + 100, centerY + 320);
        pauseButtonRect.set(0, 0, pauseOnBitmap.getWidth() + 10, pauseOnBitmap.getHeight() + 10);
        soundButtonRect.set(screenWidth - soundOnBitmap.getWidth() - 10, 0, screenWidth, soundOnBitmap.getHeight() + 10);

        bird.init(screenWidth, screenHeight, groundRect);
        groundLayer1.setup(screenWidth, screenHeight, groundRect, 1);
        groundLayer2.setup(screenWidth, screenHeight, groundRect, 2);

        columns1.initialize(screenWidth, screenHeight, 1);
        columns2.initialize(screenWidth, screenHeight, 2);

        scoreLeftX = centerX - 70;
        scoreRightX = centerX + 70;

        continueBitmap = Bitmap.createScaledBitmap(continueBitmap, screenWidth, screenHeight, false);
        // Restart area starts at a fixed x of 120, while quit is measured from the centre.
        restartRect.set(120, centerY + 150, 320, centerY + 370);
        quitRect.set(centerX + 50, centerY + 150, centerX + 250, centerY + 370);

        Typeface ntypeFace = Typeface.createFromAsset(getContext().getAssets(), fontPath);

        scorePaint.setTypeface(ntypeFace);
        scorePaint.setColor(Color.WHITE);
        scorePaint.setAntiAlias(true);
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setTextSize(scorePaintTextSize);

        scoreStrokePaint.setTypeface(ntypeFace);
        scoreStrokePaint.setAntiAlias(true);
        scoreStrokePaint.setStyle(Paint.Style.STROKE);
        scoreStrokePaint.setColor(Color.BLACK);
        scoreStrokePaint.setStrokeWidth(scoreStrokesize);
        scoreStrokePaint.setTextAlign(Paint.Align.CENTER);
        scoreStrokePaint.setTextSize(scorePaintTextSize);

        gameOverPaint.setTypeface(ntypeFace);
        gameOverPaint.setAntiAlias(true);
        gameOverPaint.setColor(Color.WHITE);
        gameOverPaint.setTextAlign(Paint.Align.CENTER);
        gameOverPaint.setTextSize(gameOverPaintSize);

        gameOverStrokePaint.setTypeface(ntypeFace);
        gameOverStrokePaint.setAntiAlias(true);
        gameOverStrokePaint.setStyle(Paint.Style.STROKE);
        gameOverStrokePaint.setColor(Color.BLACK);
        gameOverStrokePaint.setStrokeWidth(gameOverStrokeSize);
        gameOverStrokePaint.setTextAlign(Paint.Align.CENTER);
        gameOverStrokePaint.setTextSize(gameOverPaintSize);

        livesPaint.setTypeface(ntypeFace);
        livesPaint.setAntiAlias(true);
        livesPaint.setColor(Color.WHITE);
        livesPaint.setTextAlign(Paint.Align.CENTER);
        livesPaint.setTextSize(livesPaintSize);

        livesStrokePaint.setTypeface(ntypeFace);
        livesStrokePaint.setAntiAlias(true);
        livesStrokePaint.setStyle(Paint.Style.STROKE);
        livesStrokePaint.setColor(Color.BLACK);
        livesStrokePaint.setStrokeWidth(livesStrokeSize);
        livesStrokePaint.setTextAlign(Paint.Align.CENTER);
        livesStrokePaint.setTextSize(livesPaintSize);

        timerPaint.setTypeface(ntypeFace);
        timerPaint.setAntiAlias(true);
        timerPaint.setColor(Color.WHITE);
        timerPaint.setTextAlign(Paint.Align.CENTER);
        timerPaint.setTextSize(timerPaintSize);

        timerStrokePaint.setTypeface(ntypeFace);
        timerStrokePaint.setAntiAlias(true);
        timerStrokePaint.setStyle(Paint.Style.STROKE);
        timerStrokePaint.setColor(Color.BLACK);
        timerStrokePaint.setStrokeWidth(timerStrokePaintSize);
        timerStrokePaint.setTextAlign(Paint.Align.CENTER);
        timerStrokePaint.setTextSize(timerPaintSize);

        // The get-ready screen slides in again after every surface change.
        scrollX = screenWidth;
        highScore = prefs.getInt("highscore", 0);
        soundOn = prefs.getBoolean("soundon", true);

        // The thread is created here only the first time; later restarts go through setRunning.
        if (thread == null) {
            thread = new GameLoop(this, holder);
            thread.setRunning(true);
            thread.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Static flag, set when any GameView's surface exists; this class never clears it.
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop and waits for it to end, retrying after an interrupt, so no frame is
        // drawn onto a released surface.
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
