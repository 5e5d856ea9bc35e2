/*
 * Drives whole flows under Robolectric with native graphics and reports them on standard output.
 * app goes from the launcher activity through the splash to MainActivity, answers the consent
 * dialog with its first item and waits for the result list. game plays six seconds of the
 * mini-game on a FrameHolder with a simple autopilot. show and describe print each screen's
 * visible texts, lists and toolbar titles, and save writes numbered PNGs. StubServers are started
 * before and stopped after each test, and TestSupport.run polls so background work and the main
 * looper can progress between checks.
 */
package com.melsalin.indirme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.melsalin.indirme.TestSupport.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmevik.b1appybird.FrameHolder;
import com.jalmevik.b1appybird.GameView;
import com.jalmevik.b1appybird.Start;
import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.activities.splashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/**
 * Start harness: runs the app (app) or the mini-game (game) against the stand-in servers, prints what each
 * screen shows and writes target/start/*.png. Its name keeps it out of the default test run; start it with
 * mvn -B test -Dtest=StartHarness#app -Dcountry=TR (songs) or US (sounds), or -Dtest=StartHarness#game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHarness {
    /**
     * Taken from the country system property, TR if unset. It is passed to StubServers and tags
     * the app screenshots' file names.
     */
    private static final String COUNTRY = System.getProperty("country", "TR");
    private StubServers servers;
    /**
     * Counts saved images, so file names sort in the order they were taken.
     */
    private int shots;

    @Before
    public void startServers() throws Exception {
        servers = new StubServers(COUNTRY).start();
        TestSupport.setupPicasso();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void app() throws Exception {
        System.out.println("== country " + COUNTRY + ", API " + servers.url(""));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("launcher intent", launch);
        ActivityController<splashScreen> splash = Robolectric.buildActivity(splashScreen.class, launch).setup();
        // The condition is never true, so this just waits the full 300 ms, letting the splash
        // render before it is captured.
        run(300, () -> false);
        show("splash", splash.get());
        // The one-element array lets the lambda store the intent it finds, since locals captured
        // by a lambda must be effectively final.
        Intent[] next = new Intent[1];
        run(15000, () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        assertNotNull("splash went on", next[0]);
        // ccode is read from the preferences file named after the app_name string.
        System.out.println("splash started " + next[0].getComponent().getShortClassName()
                + ", finishing " + splash.get().isFinishing() + ", ccode " + RuntimeEnvironment.getApplication()
                .getSharedPreferences(splash.get().getString(R.string.app_name), 0).getString("ccode", null));

        // Robolectric only records the activity the splash asked for, so MainActivity is built
        // from that intent here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        run(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog consent = ShadowDialog.getLatestDialog();
        show("consent", main);
        assertTrue("consent form", consent instanceof AlertDialog);
        CharSequence[] items = shadowOf((AlertDialog) consent).getItems();
        System.out.println("choosing: " + items[0]);
        // The first consent option is chosen so the flow goes on to the list.
        shadowOf((AlertDialog) consent).clickOnItem(0);

        RecyclerView list = main.findViewById(R.id.result_list);
        // Waits until the list is shown with at least one item, then 2 s more before capturing.
        run(20000, () -> list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        run(2000, () -> false);
        show("list", main);
        assertTrue("list shown", list.isShown() && list.getAdapter().getItemCount() > 0);
        System.out.println("requests: " + servers.requests());
    }

    @Test
    public void game() throws Exception {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        GameView view = (GameView) ((FrameLayout) start.findViewById(R.id.flGameView)).getChildAt(0);
        FrameHolder holder = new FrameHolder(720, 1280);
        // Robolectric's SurfaceView has no real surface: hand the game one that draws into a bitmap and
        // steps the game loop (a real thread) one frame per 16 ms of the Robolectric clock.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        int lastJump = 0;
        // 360 frames at 60 per second make six seconds. Each pass waits for the loop's frame,
        // advances the main looper 16 ms, may tap, and then releases next so the following frame
        // can be drawn.
        for (int frame = 1; frame <= 6 * 60; frame++) {
            assertTrue("game frame " + frame, holder.drawn.tryAcquire(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // At frame 30, half a second in, the get-ready screen has had time to appear and this
            // tap starts the game.
            if (frame == 30) {
                tap(view, 360, 640);
                System.out.println("tap to start: started " + view.started);
            } else if (view.started && !view.dead && frame - lastJump > 10 && needsJump(view)) {
                tap(view, 360, 640);
                lastJump = frame;
            }
            // Prints the state once per simulated second, at frames 60, 120 and so on.
            if (frame % 60 == 0) {
                System.out.println("game " + frame / 60 + " s: score " + view.score + ", lives " + view.lives
                        + ", started " + view.started + ", dead " + view.dead + ", out of lives " + view.outOfLives);
            }
            holder.next.release();
        }
        holder.stop(view);
        System.out.println("== screen game: " + start.getClass().getSimpleName() + ", score " + view.score + ", lives " + view.lives
                + ", dead " + view.dead);
        describe(start.getWindow().getDecorView(), "  ");
        // The game's surface lies under the window: draw the last frame, then the banner over it.
        View decor = start.getWindow().getDecorView(), banner = start.findViewById(R.id.adView1);
        // The game draws on the FrameHolder rather than into the window, so this image is built by
        // hand. First the last frame is scaled into the view's window rectangle, then the banner
        // is drawn at its own window position.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.drawBitmap(holder.frame, null, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
        banner.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        banner.draw(canvas);
        save("game", screen);
    }

    /**
     * Prints the activity's views and renders its decor on white. If the latest dialog is showing,
     * its views and list items are printed, the capture is dimmed with black at alpha 0x99, and
     * the dialog is drawn centred when it has a laid-out width.
     */
    private void show(String name, Activity activity) throws Exception {
        System.out.println("== screen " + name + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        describe(activity.getWindow().getDecorView(), "  ");
        Bitmap screen = draw(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            describe(dialog.getWindow().getDecorView(), "    ");
            if (dialog instanceof AlertDialog) {
                for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) System.out.println("    item: " + item);
            }
            View d = dialog.getWindow().getDecorView();
            Canvas c = new Canvas(screen);
            c.drawColor(0x99000000);
            if (d.getWidth() > 0) {
                c.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
                d.draw(c);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        save(name, screen);
    }

    /**
     * Walks visible views depth first. A RecyclerView prints its adapter's item count (0 without
     * an adapter) and the texts of each attached row. A TextView prints its non-empty text on one
     * line, labelled with its id name. Other groups print a toolbar title and recurse. Lists and
     * text views are not descended further.
     */
    private static void describe(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            System.out.println(indent + "list: " + (list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()) + " items");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                System.out.println(indent + "  row " + i + ":" + row);
            }
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0) System.out.println(indent + idName(v) + ": " + text.toString().replace('\n', ' '));
        } else if (v instanceof ViewGroup) {
            if (v instanceof Toolbar && ((Toolbar) v).getTitle() != null) System.out.println(indent + "toolbar: " + ((Toolbar) v).getTitle());
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    /**
     * Appends every visible non-empty text in the subtree, each after " | ", in depth-first order.
     */
    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String idName(View v) {
        try {
            // Views without an id, and ids that are not resources (the lookup then throws), are
            // labelled text.
            return v.getId() == View.NO_ID ? "text" : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "text";
        }
    }

    private static Bitmap draw(View root) {
        // Each side is at least 1 px because createBitmap rejects a zero size, as for a root that
        // was never laid out.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        root.draw(c);
        return b;
    }

    private void save(String name, Bitmap b) throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        // For example the app test writes 1-splash-TR.png, 2-consent-TR.png and 3-list-TR.png,
        // while the game test writes 1-game.png with no country.
        File file = new File(dir, (++shots) + "-" + name + (name.equals("game") ? "" : "-" + COUNTRY) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    /**
     * Sends only ACTION_DOWN with no matching up event, which is the only action these taps use.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /** Autopilot: jump when the bird sinks towards the lower edge of the next column's gap (or below mid-screen). */
    private static boolean needsJump(GameView view) throws Exception {
        Rect bird = (Rect) call(field(view, "bird"), "getBounds");
        // floor starts at 700 px, below mid-screen. A column whose lower part overlaps the bird,
        // or lies up to 400 px ahead of it, lowers floor to 60 px above that part's top. For
        // example, a top at 600 gives min(700, 540) = 540, so the bird jumps once its bottom
        // passes 540; a top at 900 leaves 700.
        int floor = 700;
        for (String name : new String[]{"columns1", "columns2"}) {
            Rect bottom = (Rect) call(field(view, name), "getBottomRect");
            if (bottom.right > bird.left && bottom.left < bird.right + 400) floor = Math.min(floor, bottom.top - 60);
        }
        return bird.bottom > floor;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared in the owner's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Object call(Object owner, String name) throws Exception {
        // Calls a no-argument method declared in the owner's own class, even a private one, and
        // returns its result.
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }
}
