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

    public final class BitmapCallback {

        private final int notificationTag;

        private BitmapCallback(int notificationTag) {
            this.notificationTag = notificationTag;
        }

        public void onBitmap(final Bitmap bitmap) {
            if (bitmap != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null && notificationTag == currentNotificationTag && isNotificationStarted) {
                            updateNotification(bitmap);
                        }
                    }
                });
            }
        }
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter mediaDescriptionAdapter;
    private final NotificationManager notificationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if ((wasPlayWhenReady != playWhenReady && playbackState != Player.STATE_IDLE)
                    || lastPlaybackState != playbackState) {
                startOrUpdateNotification();
            }
            wasPlayWhenReady = playWhenReady;
            lastPlaybackState = playbackState;
        }
    };
    private Player player;
    private NotificationListener notificationListener;
    private boolean ongoing = true;
    private boolean isNotificationStarted;
    private boolean wasPlayWhenReady;
    private int lastPlaybackState;
    private int currentNotificationTag;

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

    public final void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
            if (player == null) {
                stopNotification();
            }
        }
        this.player = player;
        if (player != null) {
            wasPlayWhenReady = player.getPlayWhenReady();
            lastPlaybackState = player.getPlaybackState();
            player.addListener(playerListener);
            if (lastPlaybackState != Player.STATE_IDLE) {
                startOrUpdateNotification();
            }
        }
    }

    public final void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public final void setOngoing(boolean ongoing) {
        if (this.ongoing != ongoing) {
            this.ongoing = ongoing;
            if (isNotificationStarted) {
                startOrUpdateNotification();
            }
        }
    }

    public final void setFastForwardIncrementMs(long fastForwardMs) {
        // The stand-in's notification has no transport actions, so there is no button to hide.
    }

    private void startOrUpdateNotification() {
        if (player != null) {
            Notification notification = updateNotification(null);
            if (!isNotificationStarted) {
                isNotificationStarted = true;
                if (notificationListener != null) {
                    notificationListener.onNotificationStarted(notificationId, notification);
                }
            }
        }
    }

    private Notification updateNotification(Bitmap largeIcon) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        if (largeIcon == null) {
            largeIcon = mediaDescriptionAdapter.getCurrentLargeIcon(player, new BitmapCallback(++currentNotificationTag));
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
        return notification;
    }

    private void stopNotification() {
        if (isNotificationStarted) {
            notificationManager.cancel(notificationId);
            isNotificationStarted = false;
            if (notificationListener != null) {
                notificationListener.onNotificationCancelled(notificationId);
            }
        }
    }
}
