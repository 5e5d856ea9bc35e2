/*
 * Exercises smaller screens and helpers one per test: the video player, two activities that close
 * themselves, the notification-cleaning service started when MainActivity pauses, MainFragment's
 * layout, the multi-row radio group and the fling scaling of CustomRecyclerView. Each test builds
 * only what it checks, through Robolectric controllers or plain constructors. Time is advanced
 * either with the shared run helper or by idling the main looper directly.
 */
package com.melsalin.indirme.activities;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melsalin.indirme.R;
import com.melsalin.indirme.components.MultiRowsRadioGroup;
import com.melsalin.indirme.fragments.MainFragment;
import com.melsalin.indirme.helpers.services.NotificationKillerService;
import com.melsalin.indirme.views.CustomRecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 17 (video player) and 18 (small parts). */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * MainActivity keeps instance and isVisible in static fields, which outlive a test; restoring
     * them stops the activity built in one test from affecting the next.
     */
    @After
    public void reset() {
        MainActivity.instance = null;
        MainActivity.isVisible = true;
    }

    @Test
    public void videoPlayerPlaysFileFromExtraAndBackCloses() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        // The player is handed the file's path through the "videoUrl" extra and must reach
        // STATE_READY with playWhenReady set.
        Files.write(video.toPath(), new byte[48000]);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("videoUrl", video.getPath())).setup().get();
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertTrue(run(3000, () -> player.getPlaybackState() == Player.STATE_READY));
        assertTrue(player.getPlayWhenReady());
        activity.findViewById(R.id.back_from_video).performClick();
        assertTrue(activity.isFinishing());

        // A file that can't be read is tried once more, then the player stays stopped.
        VideoPlayerActivity broken = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("videoUrl", video.getPath() + ".missing")).create().get();
        // This activity is only created, not fully set up; the player's errors still arrive while
        // run lets 2 s pass, so both the first failure and the retry's failure reach the listener.
        Player stopped = ((PlayerView) broken.findViewById(R.id.player_view)).getPlayer();
        AtomicInteger errors = new AtomicInteger();
        stopped.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                errors.incrementAndGet();
            }
        });
        run(2000, () -> false);
        assertEquals(2, errors.get());
        assertEquals(Player.STATE_IDLE, stopped.getPlaybackState());
    }

    @Test
    public void notificationAndAdActivitiesCloseThemselves() {
        // notificationToMainActivity finishes during its own setup, without any time passing.
        assertTrue(Robolectric.buildActivity(notificationToMainActivity.class).setup().get().isFinishing());
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        // AdActivity finishes after a delay: it is still open at 900 ms and finishing by 960 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void killerServiceStartedOnPauseClearsPlayerNotificationWhenTaskRemoved() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        while (shadowOf(app).getNextStartedService() != null) ;
        main.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationKillerService.class.getName(), started.getComponent().getClassName());

        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // A notification is posted by hand under MainActivity.notificationId, so the check below
        // shows that removing the task cancels it and the service then stops itself.
        manager.notify(MainActivity.notificationId, new Notification.Builder(app, "player").setContentTitle("song").build());
        NotificationKillerService service = Robolectric.buildService(NotificationKillerService.class, started).create().get();
        service.onTaskRemoved(started);
        assertNull(shadowOf(manager).getNotification(MainActivity.notificationId));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mainFragmentShowsItsLayoutAndRadioGroupKeepsOneSelectionAcrossRows() {
        AdActivity host = Robolectric.buildActivity(AdActivity.class).setup().get();
        MainFragment fragment = new MainFragment();
        // commitNow attaches the fragment at once, so its view and parent can be checked on the
        // next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.getView() instanceof FrameLayout);
        assertEquals(host.findViewById(android.R.id.content), fragment.getView().getParent());

        // The group is taken from the contact layout, whose buttons sit inside row containers;
        // they are collected row by row in layout order.
        MultiRowsRadioGroup group = LayoutInflater.from(host).inflate(R.layout.activity_contact, null).findViewById(R.id.radioGroup);
        List<RadioButton> buttons = new ArrayList<>();
        for (int row = 0; row < group.getChildCount(); row++) {
            ViewGroup rowView = (ViewGroup) group.getChildAt(row);
            for (int i = 0; i < rowView.getChildCount(); i++) buttons.add((RadioButton) rowView.getChildAt(i));
        }
        assertEquals(4, buttons.size());
        // The fourth button starts out checked.
        assertEquals(buttons.get(3).getId(), group.getCheckedRadioButtonId());
        int[] heard = {0};
        group.setOnCheckedChangeListener((g, id) -> heard[0] = id);
        // Picks in different rows in turn; each click must become the group's checked id, be
        // reported to the listener and leave exactly that one button checked.
        for (int pick : new int[]{0, 2, 1}) {
            buttons.get(pick).performClick();
            assertEquals(buttons.get(pick).getId(), group.getCheckedRadioButtonId());
            assertEquals(buttons.get(pick).getId(), heard[0]);
            for (RadioButton b : buttons) assertEquals(b == buttons.get(pick), b.isChecked());
        }
    }

    @Test
    public void customRecyclerViewFlingsVertically12TimesFaster() {
        CustomRecyclerView list = new CustomRecyclerView(app, null);
        int[] got = new int[2];
        list.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                got[0] = velocityX;
                got[1] = velocityY;
                return true;
            }
        });
        list.setLayoutManager(new LinearLayoutManager(app));
        // A vertical fling is scaled by 1.2 before reaching the listener: 1000 becomes 1200, and
        // -1001 becomes -1201, keeping the sign and dropping the fraction.
        assertTrue(list.fling(0, 1000));
        assertEquals(1200, got[1]);
        list.fling(0, -1001);
        assertEquals(-1201, got[1]);
        list.setLayoutManager(new LinearLayoutManager(app, LinearLayoutManager.HORIZONTAL, false));
        // With a horizontal layout manager the horizontal velocity arrives unchanged.
        list.fling(1000, 0);
        assertEquals(1000, got[0]);
    }
}
