// Stand-in for ExoPlayer's PlayerNotificationManager, used because the ExoPlayer library can't be had here.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;

/**
 * Posts a plain notification with the adapter's title, text, content intent and large icon and a
 * fixed platform play icon; unlike ExoPlayer's, it has no play, pause or skip actions.
 */
public class PlayerNotificationManager {

    public interface MediaDescriptionAdapter {
        String getCurrentContentTitle(Player player);

        PendingIntent createCurrentContentIntent(Player player);

        String getCurrentContentText(Player player);

        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    public interface NotificationListener {
        default void onNotificationStarted(int notificationId, Notification notification) {}

        default void onNotificationCancelled(int notificationId) {}
    }

    /** Hands a large icon that arrives later to the notification while it is shown. */
    public final class BitmapCallback {
        public void onBitmap(final Bitmap bitmap) {
            mainHandler.post(() -> {
                if (shown) {
                    post(bitmap);
                }
            });
        }
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter mediaDescriptionAdapter;
    private final NotificationManager notificationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Every change of the player's state while a notification is wanted brings it up to date.
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState != Player.STATE_IDLE || shown) {
                post(null);
            }
        }
    };
    private Player player;
    private NotificationListener notificationListener;
    private boolean ongoing = true;
    private boolean shown;

    public static PlayerNotificationManager createWithNotificationChannel(Context context, String channelId,
            int channelName, int notificationId, MediaDescriptionAdapter mediaDescriptionAdapter) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(channelName),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        return new PlayerNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter);
    }

    private PlayerNotificationManager(Context context, String channelId, int notificationId,
            MediaDescriptionAdapter mediaDescriptionAdapter) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.mediaDescriptionAdapter = mediaDescriptionAdapter;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** While a player is set and not idle, its notification is shown; null takes it away. */
    public final void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player == null) {
            cancel();
        } else {
            player.addListener(playerListener);
            if (player.getPlaybackState() != Player.STATE_IDLE) {
                post(null);
            }
        }
    }

    public final void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public final void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        if (shown) {
            post(null);
        }
    }

    public final void setFastForwardIncrementMs(long fastForwardMs) {
        // The stand-in's notification has no transport actions, so there is no button to hide.
    }

    /** Builds the notification from the description adapter and posts it. */
    private void post(Bitmap largeIcon) {
        if (player == null) {
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        if (largeIcon == null) {
            largeIcon = mediaDescriptionAdapter.getCurrentLargeIcon(player, new BitmapCallback());
        }
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(mediaDescriptionAdapter.getCurrentContentTitle(player))
                .setContentText(mediaDescriptionAdapter.getCurrentContentText(player))
                .setContentIntent(mediaDescriptionAdapter.createCurrentContentIntent(player))
                .setLargeIcon(largeIcon)
                .setOngoing(ongoing)
                .build();
        notificationManager.notify(notificationId, notification);
        if (!shown) {
            shown = true;
            if (notificationListener != null) {
                notificationListener.onNotificationStarted(notificationId, notification);
            }
        }
    }

    private void cancel() {
        if (shown) {
            notificationManager.cancel(notificationId);
            shown = false;
            if (notificationListener != null) {
                notificationListener.onNotificationCancelled(notificationId);
            }
        }
    }
}
