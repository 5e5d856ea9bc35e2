/*
 * Binds one MediaEntry to a list row and handles the row's three actions: streaming the track,
 * downloading it as an MP3, and stopping playback. Each action sets state flags on the bound
 * MediaEntry and changes the row's views directly. The player, analytics, snackbar and permission
 * flow all live on the shared MainActivity.instance, which must exist before any holder is built.
 * A download first checks storage permission; without it, a dialog leads to a permission request
 * that records this holder on the activity.
 */
package com.melsalin.indirme.views;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melsalin.indirme.R;
import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.models.MediaEntry;
import com.squareup.picasso.Picasso;

public class DownloadViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {
    public static String TAG = "DownloadVH";

    public final ImageView songImage;
    public final TextView songName;
    public final TextView durationText;
    public final LinearLayout mp3Layout;
    private final Context context;

    /**
     * Set by bind and read by every click handler, so bind must run before any click reaches this
     * holder.
     */
    public MediaEntry song;

    public DownloadViewHolder2(Context context, View view, Activity activity) {
        super(view);
        this.context = context;
        songImage = view.findViewById(R.id.songImage);
        songName = view.findViewById(R.id.songName);
        // The font is loaded from the activity's assets each time a holder is created.
        songName.setTypeface(Typeface.createFromAsset(MainActivity.instance.getAssets(),"fonts/calibri.ttf"));
        durationText = view.findViewById(R.id.duration);
        mp3Layout = view.findViewById(R.id.mp3);

        playText = view.findViewById(R.id.mp3_play);
        downloadProgress = view.findViewById(R.id.down_loading_bar);
        playProgress = view.findViewById(R.id.play_loading_bar);
        mp3Holder = view.findViewById(R.id.mp3);
        tickIcon = view.findViewById(R.id.tickmp3);

        mp3Percent = view.findViewById(R.id.mp3_percent);
        listenPercent = view.findViewById(R.id.listen_percent);
        stopText = view.findViewById(R.id.mp3_stop);
        listenLayout = view.findViewById(R.id.listen_RLT);
        downCard = view.findViewById(R.id.downCard);
        playMp3Layout = view.findViewById(R.id.downloadedPlayMp3);
        playMp3Layout.setOnClickListener(this);
        // setClipToOutline exists only from API 21, so older devices skip both calls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.card_view1).setClipToOutline(false);
            view.findViewById(R.id.card_view3).setClipToOutline(false);
        }
        stopText.setOnClickListener(this);
        view.setOnClickListener(this);
        mp3Layout.setOnClickListener(this);
        mp3Holder.setOnClickListener( this);
        playText.setOnClickListener( this);
        self=this;
        // Recycling stays on only when the reported view type is zero or less; any positive type
        // keeps this holder from being reused.
        setIsRecyclable(getItemViewType() <= 0);
    }

    public TextView stopText;
    public TextView playText;
    public ProgressBar downloadProgress;
    public LinearLayout downCard;
    public ProgressBar playProgress;
    public LinearLayout mp3Holder;
    public TextView mp3Percent;
    public TextView listenPercent;
    public RelativeLayout listenLayout;
    public RelativeLayout playMp3Layout;
    private final DownloadViewHolder2 self;
    public ImageView tickIcon;

    public void bind(MediaEntry song) {
        this.song = song;
        // Two passes decode double-escaped titles. For example, "&amp;amp;" becomes "&amp;" after
        // the first pass and "&" after the second.
        songName.setText(Html.fromHtml(Html.fromHtml(song.title).toString()));
        durationText.setText(song.duration);
        // Picasso fetches the thumbnail off the main thread and sets it into songImage when it
        // arrives.
        Picasso.get().load(song.thumbnail).into(songImage);
    }

    /**
     * Shows the explanation with only an OK button. Tapping OK calls requestPermission with the
     * same arguments; closing the dialog any other way requests nothing.
     */
    private void showConfirmDialog(String title, String message, final String manifestPermission, final int permissionConstant, final DownloadViewHolder2 self,final boolean isDownloading) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(manifestPermission, permissionConstant, self,isDownloading);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The holder and the isDownloading flag are stored on MainActivity.instance before the system
     * prompt opens, so they are in place when the permission result reaches that activity. Any
     * exception while requesting becomes a long toast pointing to the app's settings.
     */
    public void requestPermission(String permission, int requestCode,DownloadViewHolder2 self,boolean isDownloading) {
        try {
            MainActivity.instance.soundDownloadView = self;
            MainActivity.instance.hasPendingRequest=isDownloading;
            ActivityCompat.requestPermissions(MainActivity.instance,
                    new String[]{permission},
                    requestCode);
        }catch (Exception e){
            Toast.makeText(context, MainActivity.instance.getString(R.string.permissionsettings), Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Queues song.audioUrl with DownloadManager and saves it to the public Music directory under
     * the title plus .mp3, so a title of Intro is saved as Music/Intro.mp3. The row switches to
     * its done state as soon as enqueue returns, while the transfer goes on in the system service.
     */
    public void startDownload(final MediaEntry song) {
        try{
            // Request accepts only http and https URIs; any other scheme throws and goes to the
            // catch below.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(song.audioUrl));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, song.title + ".mp3");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager manager = (DownloadManager) MainActivity.instance.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);

            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    song.downloading=false;
                    song.downloadMark=" ";
                    self.tickIcon.setVisibility(View.VISIBLE);
                    self.downloadProgress.setVisibility(View.INVISIBLE);
                    self.mp3Percent.setVisibility(View.GONE);
                }
            });


        }
        catch (Exception e){
            // On any failure both flags are cleared, the visible rows are refreshed, so they
            // redraw from the MediaEntry state, and a snackbar tells of it.
            song.downloading=false;

            if( song.playing){
                song.playing=false;
            }

            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.instance.refreshVisibleItems();
                    MainActivity.instance.showSnackbar(song.title + MainActivity.instance.getString(R.string.mp3_couldnt_downloaded));
                }
            });
        }

    }


    @Override
    public void onClick(View v) {
        // mp3Layout and mp3Holder are the same R.id.mp3 view, so both registrations lead to one
        // case.
        switch (v.getId()) {
            case R.id.mp3_play:
                    Bundle playEvent = new Bundle();
                    playEvent.putBoolean("tıklama", true);
                    MainActivity.instance.analytics.logEvent("mp3_çal_tıklama_ensağ", playEvent);
                    // The current playback is hidden and stopped before playStream starts the new
                    // track.
                    MainActivity.instance.playerView.setVisibility(View.GONE);
                    MainActivity.instance.stopPlayback();
                    playText.setVisibility(View.INVISIBLE);
                    playProgress.setVisibility(View.VISIBLE);
                    MainActivity.instance.player.setPlayWhenReady(true);
                    song.playing = true;
                    // song.position is narrowed to int.
                    MainActivity.selectedIndex = (int) song.position;
                    playProgress.setVisibility(View.INVISIBLE);
                    MainActivity.instance.playStream(song.title,song.audioUrl);
                break;
            case R.id.mp3:

                    Bundle downloadEvent = new Bundle();
                    downloadEvent.putBoolean("tıklandı", true);
                    MainActivity.instance.analytics.logEvent("mp3_indir_tıklama", downloadEvent);
                    // With permission granted, the flags are set and the spinner replaces the
                    // button before startDownload runs on this UI thread.
                    if (hasStoragePermission()) {
                        song.downloadRequested = true;
                        mp3Layout.setVisibility(View.INVISIBLE);
                        downloadProgress.setVisibility(View.VISIBLE);
                        song.downloading = true;
                        startDownload(song);
                    } else {
                        // Request code 1 and isDownloading true pass through the dialog to
                        // requestPermission.
                        showConfirmDialog(MainActivity.instance.getString(R.string.permission), MainActivity.instance.getString(R.string.permissiondetail), Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, self,true);
                    }
 
                break;

            case R.id.mp3_stop:

                Bundle stopEvent = new Bundle();
                stopEvent.putBoolean("tıklama", true);
                MainActivity.instance.analytics.logEvent("mp3_çal_stop_tıklama", stopEvent);
                MainActivity.instance.playerView.setVisibility(View.GONE);
                song.playing = false;
                stopText.setVisibility(View.INVISIBLE);
                playText.setVisibility(View.VISIBLE);
                playProgress.setVisibility(View.INVISIBLE);
                // onClick already runs on the UI thread, so runOnUiThread runs stopPlayback at
                // once.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.instance.stopPlayback();
                    }
                });

                break;
            default:
                break;
        }
    }


}
