/*
 * Tests of the lives refill cycle. A death schedules the AlarmReceiver alarm and starts
 * LivesTimerService. The service broadcasts LIVES_TIMER ticks carrying the lives and an mm:ss
 * countdown, and grants a life once INTERVAL has passed since startTime in preferences. At 5 lives
 * it stops itself, cancels the alarm and posts notice 1337, which opens SplashActivity. waited
 * back-dates the stored times so intervals pass at once, and TestSupport.run polls for ticks that
 * arrive on the service's own schedule.
 */
package com.jalmevik.b1appybird;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melsalin.indirme.R;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LivesTimerServiceTest {
    /**
     * 30 minutes in milliseconds, 1,800,000, which matches the 30:00 countdown.
     */
    private static final long INTERVAL = 30 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Kept so close can restore the default zone after the Kolkata test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GameRig rig;
    private ServiceController<LivesTimerService> service;

    @After
    public void close() throws Exception {
        TimeZone.setDefault(zone);
        if (service != null) service.destroy();
        if (rig != null) rig.close();
    }

    /** Moves the interval's start (and the last refill) back by millis of real time, as if the phone had waited. */
    private void waited(long millis, boolean refillDue) {
        // With millis INTERVAL + 1000, startTime lands 30 min 1 s back. elapsedTime moves with it
        // only when refillDue; otherwise it is set to now.
        long then = System.currentTimeMillis() - millis;
        prefs.edit().putLong("startTime", then).putLong("elapsedTime", refillDue ? then : System.currentTimeMillis()).commit();
    }

    private Intent lastTick() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This is the last broadcast the application sent; an empty list makes get throw.
        return sent.get(sent.size() - 1);
    }

    private String field(String name) {
        try {
            // Reads a private String field of the rig's GameView. Reflection errors become
            // AssertionErrors, so the polling lambdas need no checked exceptions.
            return (String) GameRig.get(rig.view, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deathStartsTheTimerThatGivesTheLifeBackAndStartShowsIt() throws Exception {
        rig = new GameRig();
        rig.play();
        rig.hitColumn();
        assertEquals(4, prefs.getInt("lives", 0));
        // The alarm's PendingIntent must target AlarmReceiver and repeat no less often than once
        // per INTERVAL.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.interval > 0 && alarm.interval <= INTERVAL);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LivesTimerService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start request, so the recorded intent is run through a
        // service controller by hand.
        service = Robolectric.buildService(LivesTimerService.class, started).create().startCommand(0, 1);
        assertTrue("ticks reach Start", run(30000, () -> app.getString(R.string.newlivesin).equals(field("lifeText"))));
        // Just after the death, the countdown reads 30:00 or 29:5x depending on how much time has
        // passed.
        assertTrue(field("timerText"), field("timerText").matches("(29:5\\d|30:00)"));

        // Past one interval, firing the alarm restarts the service through AlarmReceiver. The new
        // start command's tick grants the fifth life and reports full lives.
        waited(INTERVAL + 1000, false);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LivesTimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 2);
        assertTrue("the tick gives the life", run(30000, () -> app.getString(R.string.fulloflife).equals(field("lifeText"))));
        assertEquals(5, prefs.getInt("lives", 0));
        assertEquals(5, Start.lives);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Full lives post notice id 1337, and tapping it opens SplashActivity.
        Notification full = shadowOf(notices).getNotification(1337);
        assertEquals(app.getString(R.string.fulloflifelc), shadowOf(full).getContentTitle());
        assertEquals(app.getString(R.string.startplaying), shadowOf(full).getContentText());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(full.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aLifePerIntervalCountsDownAndStopsWithOneNoticeWhenFull() throws Exception {
        // A zone half an hour off UTC: the countdown is a duration all the same.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Three lives with the broadcast flag already set, as if the service had been running.
        // startTime and elapsedTime are both 31 minutes back.
        prefs.edit().putInt("lives", 3).putBoolean("isBroadcastRunning", true).commit();
        waited(INTERVAL + 60000, true);
        long now = System.currentTimeMillis();
        service = Robolectric.buildService(LivesTimerService.class).create();
        // Restarted as sticky, the service gets no intent; the life it grants goes out at once.
        service.get().onStartCommand(null, 0, 1);
        // 31 minutes is one full interval, so exactly one life is granted. The countdown restarts
        // from now, so the first tick reads 30:00 and later ones read 29:5x.
        assertEquals(4, prefs.getInt("lives", 0));
        assertTrue("countdown restarts", prefs.getLong("startTime", 0) >= now);
        assertEquals("com.envato.b1appybird.LIVES_TIMER", lastTick().getAction());
        assertEquals(4, lastTick().getIntExtra("lives", 0));
        assertEquals("30:00", lastTick().getStringExtra("time"));
        assertTrue(run(30000, () -> lastTick().getIntExtra("lives", 0) == 4
                && lastTick().getStringExtra("time").startsWith("29:5")));

        // A second start command straight away must not grant another life.
        service.startCommand(0, 2);
        assertEquals("no life before the interval", 4, prefs.getInt("lives", 0));

        // Another interval fills lives to 5. The service stops itself, clears isBroadcastRunning,
        // resets elapsedTime to 0 and posts notice 1337.
        waited(INTERVAL + 1000, true);
        service.startCommand(0, 3);
        assertEquals(5, prefs.getInt("lives", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(prefs.getBoolean("isBroadcastRunning", true));
        assertEquals(0, prefs.getLong("elapsedTime", -1));
        assertNotNull(shadowOf(notices).getNotification(1337));
        // Once lives are full, a further start command posts nothing new, so the cancelled notice
        // stays absent.
        notices.cancelAll();
        service.startCommand(0, 4);
        assertNull("one notice per refill", shadowOf(notices).getNotification(1337));
    }
}
