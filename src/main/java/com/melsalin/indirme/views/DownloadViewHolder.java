/*
 * Binds one row to a DownloadEntry and turns its clicks into playback, download and cancel
 * actions. bind fills the row, and onClick either acts on MainActivity.instance directly, starts
 * one of three AsyncTask classes, or asks for storage permission through a dialog. Mp3UrlTask
 * resolves a stream URL for playback, while Mp3DownloadTask and Mp4DownloadTask save files under
 * the public Music and Movies folders and post progress back to the holder on the UI thread. State
 * is shared through flags on the DownloadEntry (playing, resolvingStream, downloadRunning, the
 * cancel requests, the saved paths) and through MainActivity.instance. A failed attempt is retried
 * by a new task instance posted on the main looper after a delay.
 */
package com.melsalin.indirme.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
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
import com.melsalin.indirme.activities.VideoPlayerActivity;
import com.melsalin.indirme.models.DownloadEntry;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One holder serves one row and is its own click listener for every clickable child. The row's
 * entry can change through bind, so the background tasks keep their own entry reference and
 * compare it with item before touching views.
 */
public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by bind. The tasks test item.equals(holder.item) so that progress from a download is not
     * drawn onto a row that now shows another entry.
     */
    public DownloadEntry item;
    public final ImageView songImage;
    public final TextView songName;
    public final TextView duration;
    public final LinearLayout mp3Layout;
    public final LinearLayout mp4Layout;
    public TextView mp3Play;
    public ProgressBar downloadingBar;
    public ProgressBar mp4LoadingBar;
    public ProgressBar playLoadingBar;
    public LinearLayout mp3Container;
    public ImageView mp3Tick;
    public ImageView mp4Tick;
    public TextView mp3Percent;
    public TextView mp4Percent;
    public TextView listenPercent;
    public TextView mp3Stop;
    public RelativeLayout listenLayout;
    public LinearLayout downCard;
    public RelativeLayout downloadedMp3Layout;
    public RelativeLayout downloadedMp4Layout;
    public ImageView cancelMp3;
    public ImageView cancelMp4;
    /**
     * Used for the storage permission check and for the toast when a permission request throws.
     */
    private Context context;
    /**
     * Assigned this at the end of the constructor. It is the holder handed to the tasks and to the
     * permission request.
     */
    private final DownloadViewHolder self;

    public static String TAG = "DownloadVH";

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted. Both download clicks check it before
     * starting a task.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Leaves this holder and the isMp3 choice on MainActivity.instance before the system
     * permission prompt opens, so the activity has them when the result arrives. requestType is
     * the request code passed through unchanged.
     */
    public void requestPermission(String permission, int requestType, DownloadViewHolder downloadViewHolder, boolean isMp3) {
        try{
            MainActivity.instance.songDownloadView = downloadViewHolder;
            MainActivity.instance.hasPendingRequest = isMp3;
            String[] permissions = new String[] {permission};
            ActivityCompat.requestPermissions(MainActivity.instance, permissions, requestType);
        }catch (Exception e){
            Toast.makeText(context, MainActivity.instance.getString(R.string.permissionsettings),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows an explanation first and asks for the permission only after the user confirms. The
     * holder and isMP3 are carried along so the request can record them.
     */
    private void showConfirmDialog(String title, String text, final String permission, final int requestType,
                                   final DownloadViewHolder downloadViewHolder, final boolean isMP3) {
        // The dialog is built on MainActivity.instance rather than the context field, so it needs
        // that activity to be live.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, requestType, downloadViewHolder, isMP3);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dispatches on the clicked view's id. Ids that match no case, such as the row itself or the
     * song image, fall through the switch and do nothing.
     */
    @Override
    public void onClick(View view) {
        String message;
        // The same request code, 1, is used for both the MP3 and the MP4 permission request. The
        // isMP3 argument is what tells them apart.
        int requestCode = 1;
        switch(view.getId()){
            // Play button. Any current playback is stopped and the player hidden first, so only
            // one entry plays at a time.
            case R.id.mp3_play:
                Bundle playEvent = new Bundle();
                playEvent.putBoolean("tıklama",true);
                MainActivity.instance.analytics.logEvent("mp3_çal_tıklama_ensağ",playEvent);
                MainActivity.instance.playerView.setVisibility(View.GONE);
                MainActivity.instance.stopPlayback();
                // The play button is swapped for a spinner until playback starts or the URL task
                // gives up and the rows are refreshed.
                mp3Play.setVisibility(View.INVISIBLE);
                playLoadingBar.setVisibility(View.VISIBLE);
                // Play-when-ready is set before a stream is handed over, so the player starts as
                // soon as playStream loads the new source.
                MainActivity.instance.player.setPlayWhenReady(true);

                // Mp3UrlTask reads playing after every attempt. A stop click clears it, which ends
                // the retry chain and skips playStream.
                item.playing = true;
                // position is narrowed to int, so values outside the int range wrap around.
                MainActivity.selectedIndex = (int) item.position;

                    // When both paths are empty, nothing of this entry is on disk yet, so the
                    // stream URL is resolved over the network. resolvingStream marks it as
                    // pending, and Mp3UrlTask keeps retrying only while it is set.
                    if(item.mp3Path.equals("") && item.mp4Path.equals("")){
                        item.resolvingStream = true;
                        Mp3UrlTask task = new Mp3UrlTask(item, self, 0);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }else{
                        // onClick already runs on the UI thread, and Activity.runOnUiThread runs
                        // the action at once in that case.
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                File lmusic;
                                // The saved MP4 is preferred over the saved MP3 when both are set.
                                if(item.mp4Path.equals("")){
                                    lmusic = new File(item.mp3Path);
                                }else{
                                    lmusic = new File(item.mp4Path);
                                }
                                // Only the file name is URI-encoded, so the directory separators
                                // stay intact. For example, ".../Music/X/My Song.mp3" becomes
                                // ".../Music/X/My%20Song.mp3".
                                String mUri = lmusic.getParent() + "/" + Uri.encode(lmusic.getName());
                                MainActivity.instance.playStream(item.title,mUri);
                                MainActivity.instance.playerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                break;

            // Stop button. The entry's flag is cleared and the button reverts to play before the
            // player itself is stopped.
            case R.id.mp3_stop:
                Bundle stopEvent = new Bundle();
                stopEvent.putBoolean("tıklama",true);
                MainActivity.instance.analytics.logEvent("mp3_çal_stop_tıklama",stopEvent);
                MainActivity.instance.playerView.setVisibility(View.GONE);
                item.playing = false;
                mp3Stop.setVisibility(View.INVISIBLE);
                mp3Play.setVisibility(View.VISIBLE);
                playLoadingBar.setVisibility(View.INVISIBLE);
                // Runs immediately because the click handler is already on the UI thread.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.instance.stopPlayback();
                    }
                });
                break;

            // The task, not this click, clears the percent text and cancel icon and shows the
            // cancelled message. The snackbar here only says cancelling has begun.
            case R.id.cancel_mp3:
                Bundle mp3CancelEvent = new Bundle();
                mp3CancelEvent.putBoolean("cancelled",true);
                MainActivity.instance.analytics.logEvent("mp3_cancelled",mp3CancelEvent);
                // Mp3DownloadTask's read loop checks the request. The row is reset only when
                // that task notices it.
                item.mp3CancelRequested = true;
                MainActivity.instance.showSnackbar(item.title+ MainActivity.instance.getString(R.string.mp3_cancelling));
                break;

            // The MP4 counterpart: the flag is read by Mp4DownloadTask's read loop and by its
            // failure handler.
            case R.id.cancel_mp4:
                Bundle mp4CancelEvent = new Bundle();
                mp4CancelEvent.putBoolean("cancelled",true);
                MainActivity.instance.analytics.logEvent("mp4_cancelled",mp4CancelEvent);
                item.mp4CancelRequested = true;
                MainActivity.instance.showSnackbar(item.title + MainActivity.instance.getString(R.string.mp4_cancelling));
                break;

            // Opens the saved MP4 in VideoPlayerActivity, passing the local file path as the
            // videoUrl extra. Audio playback is stopped first so both never play together.
            case R.id.downloadedPlayMp4:
                // Without a saved MP4 the click does nothing.
                if(!item.mp4Path.equals("")){
                    Bundle watchEvent = new Bundle();
                    watchEvent.putBoolean("izledi",true);
                    MainActivity.instance.analytics.logEvent("mp4_uygulama_içi_izleyenler",watchEvent);
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.stopPlayback();
                            Intent intent = new Intent(MainActivity.instance, VideoPlayerActivity.class);
                            intent.putExtra("videoUrl", item.mp4Path);
                            MainActivity.instance.startActivity(intent);
                        }
                    });

                }
                break;

            // Plays the saved MP3 through the same in-app player as the play button. The row
            // switches to its spinner and the entry becomes the selected index.
            case R.id.downloadedPlayMp3:
                // Without a saved MP3 the click does nothing.
                if(!item.mp3Path.equals("")){
                    // Both nested runOnUiThread calls run at once on the UI thread, so the steps
                    // happen in order within this click.
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.stopPlayback();
                            mp3Play.setVisibility(View.INVISIBLE);
                            playLoadingBar.setVisibility(View.VISIBLE);
                            MainActivity.instance.player.setPlayWhenReady(true);
                            item.playing = true;
                            MainActivity.selectedIndex = (int) item.position;
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    File lmusic = new File(item.mp3Path);
                                    String mUri = lmusic.getParent() + "/" + Uri.encode(lmusic.getName());
                                    // playStream gets the encoded local path built the same way as
                                    // in the play case.
                                    MainActivity.instance.playStream(item.title,mUri);

                                    MainActivity.instance.playerView.setVisibility(View.VISIBLE);
                                    MainActivity.instance.player.setPlayWhenReady(true);
                                }
                            });

                        }
                    });

                }
                break;

            // MP3 download button. With permission it marks the entry as an MP3 download, hides
            // the button behind a spinner and starts attempt 0.
            case R.id.mp3:
                Bundle mp3DownloadEvent = new Bundle();
                mp3DownloadEvent.putBoolean("tıklandı",true);
                MainActivity.instance.analytics.logEvent("mp3_indir_tıklama",mp3DownloadEvent);
                if(hasStoragePermission()){
                    // mp4Downloading is cleared here so the entry records only the MP3 as the
                    // download in progress.
                    item.mp3Downloading = true;
                    item.mp4Downloading = false;
                    mp3Layout.setVisibility(View.INVISIBLE);
                    downloadingBar.setVisibility(View.VISIBLE);
                    // Set before the task starts so an MP4 click made before the task's own reset
                    // is already refused.
                    item.downloadRunning = true;
                    Mp3DownloadTask task = new Mp3DownloadTask(item, self, 0);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                }else{
                    // Without permission the dialog asks first. The true flag marks the pending
                    // request as coming from the MP3 button.
                    showConfirmDialog(MainActivity.instance.getString(R.string.permission),
                            MainActivity.instance.getString(R.string.permissiondetail),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            requestCode, self, true);

                }
                break;
            // MP4 download button. It does the same as the MP3 branch, but starts only when no
            // download of this entry is running.
            case R.id.mp4:
                Bundle mp4DownloadEvent = new Bundle();
                mp4DownloadEvent.putBoolean("tıklama",true);
                MainActivity.instance.analytics.logEvent("mp4_indir_tıklama",mp4DownloadEvent);
                if(hasStoragePermission()){
                    // item.downloadRunning is true while any download of this entry runs. It is
                    // set here, by the MP3 click and by both tasks, so a second download is
                    // refused with the mp3wait message instead of running alongside.
                    if(!item.downloadRunning){

                        mp4Layout.setVisibility(View.INVISIBLE);
                        mp4LoadingBar.setVisibility(View.VISIBLE);
                        item.downloadRunning = true;
                        item.mp4Downloading = true;
                        Mp4DownloadTask task = new Mp4DownloadTask(item, self, 0);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }else{
                        // The refusal reuses the mp3wait message, whichever download is running.
                        MainActivity.instance.showSnackbar(MainActivity.instance.getString(R.string.mp3wait));
                    }

                }else{
                    // The false flag marks the pending permission request as coming from the MP4
                    // button.
                    showConfirmDialog(MainActivity.instance.getString(R.string.permission),
                            MainActivity.instance.getString(R.string.permissiondetail),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            requestCode, self, false);
                }
                break;
        }
    }

    /**
     * Resolves the final streaming URL for an entry's MP3 source, item.audioUrl, and starts
     * playback with it. A retry is a new instance with a higher retryCount.
     */
    public static class Mp3UrlTask extends AsyncTask {

        /**
         * 0 for the first attempt and one higher for each retry. It is forced to 10 on a terminal
         * HTTP status, and 10 is also the last value a retry can reach.
         */
        public int retryCount;
        final DownloadViewHolder holder;
        final DownloadEntry item;
        /**
         * The holder is passed on to retries unchanged. All playback state lives on item and
         * MainActivity.instance.
         */
        public Mp3UrlTask(DownloadEntry item, DownloadViewHolder holder, int retryCount) {
            this.holder = holder;
            this.retryCount = retryCount;
            this.item = item;
        }

        /**
         * Runs on a pool thread from doInBackground. The urls argument is not read, because the
         * address comes from item.audioUrl.
         */
        protected String resolveUrl(String... urls) {
            String res = "";
            boolean succ = true;

            try {
                URL url = new URL(item.audioUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Every request from this task, including the redirected one, carries the app's
                // package name as its Referer.
                urlConnection.addRequestProperty("Referer",
                        MainActivity.instance.getPackageName());
                urlConnection.connect();
                int response = urlConnection.getResponseCode();

                // At most one redirect is followed. The redirected response is classified below
                // like a first response.
                if(response!=HttpURLConnection.HTTP_OK){
                    boolean redirect = false;
                    // Only 302, 301 and 303 count as redirects here. Any other 3xx code falls to
                    // the catch-all status branch.
                    if(response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_SEE_OTHER){
                        redirect = true;
                    }
                    if(redirect){
                        // Location is taken as an absolute URL. A relative value makes new URL
                        // throw, which the catch treats as a failed attempt.
                        String newUrl = urlConnection.getHeaderField("Location");
                        urlConnection = (HttpURLConnection)new URL(newUrl).openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.addRequestProperty("Referer",
                                MainActivity.instance.getPackageName());
                        urlConnection.connect();
                        response = urlConnection.getResponseCode();
                    }
                }

                // 403, 404 and every status of 500 or above set retryCount to 10, so the attempt
                // is final. 201, 204 and 205 throw without changing the count and are retried.
                if(response == HttpURLConnection.HTTP_FORBIDDEN || response>=HttpURLConnection.HTTP_INTERNAL_ERROR
                        || response == HttpURLConnection.HTTP_NOT_FOUND || response == HttpURLConnection.HTTP_NO_CONTENT
                        || response == HttpURLConnection.HTTP_CREATED || response == HttpURLConnection.HTTP_RESET){
                    if(response != HttpURLConnection.HTTP_NO_CONTENT && response != HttpURLConnection.HTTP_RESET
                            && response != HttpURLConnection.HTTP_CREATED){
                        retryCount = 10;
                    }
                    // The exception only carries control to the catch block, which decides between
                    // message, retry and reset from retryCount.
                    throw new Exception();
                }else if(response==HttpURLConnection.HTTP_OK){
                    // getURL() gives the address the connection ended at, so the player gets the
                    // resolved media URL rather than item.audioUrl.
                    res = urlConnection.getURL().toString();
                    urlConnection.disconnect();
                }else{
                    // Any other status, such as a 400 or a second redirect, ends at once too.
                    retryCount = 10;
                    throw new Exception();
                }
            } catch (Exception e) {
                // Only the first failure shows "preparing" and only the terminal one shows
                // "couldn't play". Failures with counts 1 to 9 are silent.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(retryCount==0){
                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp3_preparing));
                        }else if(retryCount==10){
                            // On the terminal failure the row leaves its loading state through
                            // refreshVisibleItems.
                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp3_couldnt_play));
                            item.playing = false;
                            item.resolvingStream = false;
                            MainActivity.instance.refreshVisibleItems();
                        }
                    }
                });

                // resolvingStream is set by the mp3_play click. It is cleared on success, or by the
                // terminal-failure runnable posted above. While it stays true, the entry is still
                // wanted (a stop or another row's play clears playing) and the count is below 10,
                // another attempt starts 4 s later with retryCount+1.
                if(!item.resolvingStream || !item.playing){
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.playing = false;
                            item.resolvingStream = false;
                            MainActivity.instance.refreshVisibleItems();
                        }
                    });
                }else{
                    // Worked chain: attempt 0 fails, and attempts 1 to 10 follow at 4 s intervals,
                    // 11 tries in all. A failing attempt 10 shows the failure message, and a 404
                    // at any count stops the chain at once.
                    if(retryCount<10){
                        // The delay is posted on the main looper, and the next task is started
                        // from there onto the thread pool.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Mp3UrlTask task = new Mp3UrlTask(item, holder, retryCount+1);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        }, 4000);
                    }
                }
                // Marks the attempt as failed so the success block below does not call playStream
                // with the empty res.
                succ = false;
            }

            // A stream is handed over only if the entry is still wanted. A stop click during
            // resolution leaves the resolved URL unused.
            if(succ && item.playing){
                item.playing = true;
                item.resolvingStream = false;

                MainActivity.instance.playStream(item.title,res);

            }

            // The task's result is always null. All effects happen through item and
            // MainActivity.instance.
            return null;
        }

        /**
         * AsyncTask's own onPostExecute does nothing, so this has no effect beyond the call.
         */
        protected void handlePostResult(String result) {
            super.onPostExecute(result);
        }

        protected void handleProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The cast holds because every execute call in this class passes new String[0] as the
         * parameter array.
         */
        @Override
        protected Object doInBackground(Object[] urls) {
            return resolveUrl((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePostResult((String) result);
        }

        /**
         * Progress is not published through AsyncTask here. The percentage views are updated by
         * runnables posted with runOnUiThread.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }
    }

    /**
     * Downloads an entry's MP3 from item.audioUrl into a folder under the public Music
     * directory and shows progress on the holder. A retry is a new instance with a higher
     * retryCount.
     */
    public static class Mp3DownloadTask extends AsyncTask {

        /**
         * Counts attempts from 0. Any failure with 4 is terminal, and a 403, 404 or 5xx status
         * jumps straight to 4.
         */
        public int retryCount;
        final DownloadViewHolder holder;
        final DownloadEntry item;
        /**
         * Checked before each percent update. While true, the row's progress views are left alone.
         */
        public boolean progressHidden = false;
        public Mp3DownloadTask(DownloadEntry item, DownloadViewHolder holder, int retryCount){
            this.holder = holder;
            this.retryCount = retryCount;
            this.item = item;
        }

        /**
         * Runs on a pool thread. The address comes from item.audioUrl, and the saved file's path
         * goes to item.mp3Path only after a complete, uncancelled read.
         */
        protected String downloadMp3(String... urls) {
            try {
                // The flags are reset before every attempt. The MP3 cancel request is cleared on
                // the first attempt, so that an earlier cancel does not stop this download, while
                // a cancel during a retry's wait still does. The MP4 click refuses to start while
                // downloadRunning is true.
                if (retryCount == 0)
                    item.mp3CancelRequested = false;
                item.downloadRunning = true;
                // downloaded stays false until the rename succeeds, so a failed or cancelled
                // attempt never reports a finished file.
                item.downloaded = false;
                URL url = new URL(item.audioUrl);
                Log.d("MUSIC LOG","mp3 url: "+url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.addRequestProperty("Referer",
                        MainActivity.instance.getPackageName());
                urlConnection.connect();
                // The target folder is the public Music directory plus a subfolder named by the
                // foldermusics string. It is created on first use.
                File download_directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), MainActivity.instance.getString(R.string.foldermusics));

                if (!download_directory.exists())
                    download_directory.mkdirs();

                // The first response code is read only after the folder exists, so a folder
                // failure and an HTTP failure both end in the same catch.
                int response = urlConnection.getResponseCode();

                if(response!=HttpURLConnection.HTTP_OK){
                    boolean redirect = false;
                    if(response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM
                            || response == HttpURLConnection.HTTP_SEE_OTHER){
                        redirect = true;
                    }
                    if(redirect){
                        String newUrl = urlConnection.getHeaderField("Location");
                        urlConnection = (HttpURLConnection)new URL(newUrl).openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.addRequestProperty("Referer",
                                MainActivity.instance.getPackageName());
                        urlConnection.connect();
                        response = urlConnection.getResponseCode();
                    }
                }

                // Same classification as Mp3UrlTask, but the terminal count is 4. A 201, 204 or
                // 205 is retried after the usual delay.
                if(response == HttpURLConnection.HTTP_FORBIDDEN || response>=HttpURLConnection.HTTP_INTERNAL_ERROR
                        || response == HttpURLConnection.HTTP_NOT_FOUND || response == HttpURLConnection.HTTP_NO_CONTENT
                        || response == HttpURLConnection.HTTP_CREATED || response == HttpURLConnection.HTTP_RESET){
                    if(response != HttpURLConnection.HTTP_NO_CONTENT && response != HttpURLConnection.HTTP_RESET
                            && response != HttpURLConnection.HTTP_CREATED){
                        retryCount = 4;
                    }
                    throw new Exception();
                }else{
                    // Only a 200 is saved. Any other status, such as a 400 or a second redirect,
                    // ends at once like a 404.
                    InputStream in;

                    if(response==HttpURLConnection.HTTP_OK){
                        in = urlConnection.getInputStream();
                    }else{
                        retryCount = 4;
                        throw new Exception();
                    }

                    // getContentLength returns -1 when the server sends no length, and then the
                    // percent stays at 0 for the whole download.
                    int lenghtOfFile = urlConnection.getContentLength();

                    int nRead;
                    byte[] data = new byte[1024];
                    int total = 0;

                    // Characters other than letters, digits, hyphen, underscore, space and
                    // parentheses are dropped. For example, "AC/DC: Live!" is saved as "ACDC
                    // Live.mp3".
                    File file = new File(download_directory,
                            item.title.replaceAll("[^\\p{L}\\p{N}\\-_ ()]", "") + ".mp3");
                    File partFile = new File(file.getPath() + ".part");
                    // Opening the stream creates or truncates the ".part" file, so a retry starts
                    // the partial file over rather than appending to it.
                    FileOutputStream stream = new FileOutputStream(partFile);
                    // The spinner gives way to "0%" and the cancel icon once the body starts
                    // arriving. The row is only touched if it still shows this entry.
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(item.equals(holder.item)){
                                holder.downloadingBar.setVisibility(View.GONE);
                                holder.mp3Container.setVisibility(View.GONE);
                                holder.mp3Percent.setVisibility(View.VISIBLE);
                                holder.mp3Percent.setText("0%");

                                holder.cancelMp3.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Cancellation is checked once per 1024-byte chunk. The cancel_mp3 click sets
                    // the request, and the loop ends after the current read. The body goes to a
                    // ".part" file as it arrives, so memory holds one chunk, and only a finished
                    // download takes the file's name.
                    while ((nRead = in.read(data)) > 0 && !item.mp3CancelRequested) {
                        stream.write(data, 0, nRead);
                        total += nRead;
                        // These copies are effectively final, so the posted runnable sees the byte
                        // count of this chunk rather than a later one.
                        int totalf = total;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a Content-Length the share is unknown and stays 0.
                                float percentf = lenghtOfFile > 0 ? (float)totalf/lenghtOfFile*100 : 0;
                                int percent = (int) percentf;
                                String str = (percent) + "%";
                                // A single-digit percent is padded with a leading zero so the text
                                // keeps a two-digit width. 0 becomes "00%", while "100%" stays as
                                // it is.
                                if(str.length()<3){
                                    str = "0"+ str;
                                }

                                // The visibility changes are repeated on every chunk so a row
                                // rebound to this entry mid-download shows its progress again.
                                if(item.equals(holder.item) && !progressHidden){
                                    holder.downloadingBar.setVisibility(View.GONE);
                                    holder.mp3Container.setVisibility(View.GONE);
                                    holder.mp3Percent.setVisibility(View.VISIBLE);
                                    holder.cancelMp3.setVisibility(View.VISIBLE);

                                    holder.mp3Percent.setText(str);
                                }
                            }
                        });

                    }

                    // The loop ends either at end of stream or on a cancel request. Only the first
                    // case keeps the file.
                    if(!item.mp3CancelRequested) {

                        stream.close();
                        // A failed rename throws into the catch block, where the attempt is
                        // retried or, at count 4, reported as failed.
                        if (!partFile.renameTo(file))
                            throw new Exception();
                        // The entry is updated on this worker thread before the UI runnable is
                        // posted, so the refresh it triggers already sees the saved path.
                        item.downloadRunning = false;
                        item.downloaded = true;
                        item.mp3Path = file.getAbsolutePath();
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.downloadedMp3Layout.setVisibility(View.VISIBLE);
                                holder.mp3Percent.setVisibility(View.GONE);
                                holder.cancelMp3.setVisibility(View.GONE);

                                MainActivity.instance.refreshVisibleItems();
                                MainActivity.instance.showSnackbar(item.title
                                        + MainActivity.instance.getString(R.string.mp3_downloaded));
                                Bundle downloadedEvent = new Bundle();
                                downloadedEvent.putBoolean("indirme", true);
                                MainActivity.instance.analytics.logEvent("mp3_indirildi", downloadedEvent);
                                // The count is incremented only after a finished, uncancelled MP3.
                                // Cancels and failures do not count.
                                MainActivity.instance.incrementDownloadCountAndPrompt();

                            }
                        });
                        in.close();

                        // The media scanner broadcast makes the new file visible to media apps
                        // without waiting for a full rescan.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);

                        intent.setData(contentUri);
                        MainActivity.instance.sendBroadcast(intent);
                    }else{
                        // The partial file is deleted, and the stream, body and connection are
                        // closed before the row is reset.
                        stream.close();
                        partFile.delete();
                        in.close();
                        urlConnection.disconnect();
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flags are reset inside the UI runnable, so the refresh that
                                // follows shows the MP3 button again.
                                item.downloadRunning = false;
                                item.mp3Downloading = false;
                                item.downloaded = false;
                                holder.mp3Percent.setVisibility(View.GONE);
                                holder.cancelMp3.setVisibility(View.GONE);
                                MainActivity.instance.refreshVisibleItems();
                                MainActivity.instance.showSnackbar(item.title
                                        + MainActivity.instance.getString(R.string.mp3_cancelled));
                            }
                        });
                    }

                }

            } catch (Exception e) {
                // Any exception in the attempt lands here, whether from the network, the file
                // system, a status check or a failed rename.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The "preparing" message shows once, on the first failure. Retries 1 to 3
                        // fail silently, and only count 4 shows "couldn't download" and resets the
                        // row.
                        if(retryCount==0){
                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp3_preparing));
                        }else if(retryCount==4){
                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp3_couldnt_downloaded));
                            item.downloadRunning = false;
                            item.mp3Downloading = false;
                            item.downloaded = false;
                            holder.mp3Percent.setVisibility(View.GONE);
                            holder.cancelMp3.setVisibility(View.GONE);
                            MainActivity.instance.refreshVisibleItems();
                        }
                    }
                });

                // A cancel requested by the time of the failure wins over retrying. The row is
                // reset and the cancel message shown.
                if (item.mp3CancelRequested) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.downloadRunning = false;
                            item.mp3Downloading = false;
                            item.downloaded = false;
                            holder.mp3Percent.setVisibility(View.GONE);
                            holder.cancelMp3.setVisibility(View.GONE);

                            MainActivity.instance.refreshVisibleItems();
                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp3_cancelled));
                        }
                    });
                }else{
                    // Worked chain: attempt 0 fails, and attempts 1 to 4 follow at 10 s intervals,
                    // five tries in all. A 404 at attempt 2 sets the count to 4, so no retry
                    // follows.
                    if(retryCount<4){
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Mp3DownloadTask task = new Mp3DownloadTask(item, holder, retryCount+1);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        }, 10000);
                    }
                }

            }

            // Always null. The result is carried by item's flags and path and by the views.
            return null;
        }

        protected void handlePostResult(String result) {
            super.onPostExecute(result);
        }

        protected void handleProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The cast holds because the parameter array passed to executeOnExecutor is always new
         * String[0].
         */
        @Override
        protected Object doInBackground(Object[] urls) {
            return downloadMp3((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePostResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }
    }

    /**
     * Downloads an entry's MP4 from item.videoUrl into a folder under the public Movies directory
     * and shows progress on the holder. When the server gives no length, the progress is estimated
     * from the entry's duration. A retry is a new instance with a higher retryCount.
     */
    public static class Mp4DownloadTask extends AsyncTask {

        /**
         * Counts attempts from 0 to 4, as in Mp3DownloadTask. A 403, 404 or 5xx status jumps
         * straight to 4.
         */
        public int retryCount;
        final DownloadViewHolder holder;
        final DownloadEntry item;
        /**
         * While true, the percent updates leave the row untouched, except for the "99%" branch,
         * which does not test it.
         */
        public boolean cancelled = false;

        public Mp4DownloadTask(DownloadEntry item, DownloadViewHolder holder, int retryCount){
            this.holder = holder;
            this.retryCount = retryCount;
            this.item = item;
        }

        /**
         * Runs on a pool thread. On success it sets item.mp4Path, which the downloadedPlayMp4
         * click and the play click then use.
         */
        protected String downloadMp4(String... urls) {
            try {
                // This is the MP4 counterpart of the flag reset. The MP4 cancel request is
                // cleared on the first attempt only.
                if (retryCount == 0)
                    item.mp4CancelRequested = false;
                item.downloadRunning = true;
                item.downloaded = false;
                // The first request carries no Referer header. Only the request to a redirect
                // target adds the package name.
                URL url = new URL(item.videoUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // The target folder is the public Movies directory plus a subfolder named by the
                // foldervideos string, created on first use.
                File download_directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), MainActivity.instance.getString(R.string.foldervideos));

                if (!download_directory.exists())
                    download_directory.mkdirs();

                int response = urlConnection.getResponseCode();

                // One 301, 302 or 303 redirect is followed, and the new response code replaces the
                // first one.
                if(response!=HttpURLConnection.HTTP_OK){
                    boolean redirect = false;
                    if(response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM
                            || response == HttpURLConnection.HTTP_SEE_OTHER){
                        redirect = true;
                    }
                    if(redirect){
                        String newUrl = urlConnection.getHeaderField("Location");
                        urlConnection = (HttpURLConnection)new URL(newUrl).openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.addRequestProperty("Referer",
                                MainActivity.instance.getPackageName());
                        urlConnection.connect();
                        response = urlConnection.getResponseCode();
                    }
                }

                // Same outcomes as the MP3 download: 403, 404 and 5xx are final at once, and 201,
                // 204 and 205 are retried.
                if(response == HttpURLConnection.HTTP_FORBIDDEN || response>=HttpURLConnection.HTTP_INTERNAL_ERROR
                        || response == HttpURLConnection.HTTP_NOT_FOUND || response == HttpURLConnection.HTTP_NO_CONTENT
                        || response == HttpURLConnection.HTTP_CREATED || response == HttpURLConnection.HTTP_RESET){
                    if(response != HttpURLConnection.HTTP_NO_CONTENT && response != HttpURLConnection.HTTP_RESET
                            && response != HttpURLConnection.HTTP_CREATED){
                        retryCount = 4;
                    }
                    throw new Exception();
                }else{
                    // Only a 200 is saved; any other status ends at once like a 404.
                    if (response != HttpURLConnection.HTTP_OK) {
                        retryCount = 4;
                        throw new Exception();
                    }
                    // Reached only with a 200, after the check above.
                    InputStream in = urlConnection.getInputStream();

                    int lenghtOfFile = urlConnection.getContentLength();

                    int nRead;
                    byte[] data = new byte[1024];
                    int total = 0;

                    // The same character filter as for MP3 names is applied, with an .mp4
                    // extension.
                    File file = new File(download_directory,
                            item.title.replaceAll("[^\\p{L}\\p{N}\\-_ ()]", "") + ".mp4");
                    File partFile = new File(file.getPath() + ".part");
                    FileOutputStream stream = new FileOutputStream(partFile);
                    // The loading spinner is replaced by the percent and cancel icon as soon as
                    // the body is open.
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(item.equals(holder.item)){
                                holder.mp4LoadingBar.setVisibility(View.GONE);
                                holder.cancelMp4.setVisibility(View.VISIBLE);
                                holder.mp4Percent.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // This works like the MP3 loop. The cancel_mp4 click sets the request, and
                    // that is checked once per chunk. The body goes to the ".part" file, which
                    // takes the file's name only once the loop has finished without a cancel.
                    while ((nRead = in.read(data)) > 0 && !item.mp4CancelRequested) {
                        stream.write(data, 0, nRead);
                        total += nRead;
                        int totalf = total;
                        // The duration is read from the holder's current entry on every chunk. A
                        // value that does not split into two numbers makes parseInt throw, and the
                        // attempt then goes to the catch.
                        String time = holder.item.duration;
                        String[] tokens = time.split(":");
                        // Estimated size from the mm:ss duration, used when the content length is unknown
                        int estimatedSize = (Integer.parseInt(tokens[0])*60
                                 + Integer.parseInt(tokens[1])) * 72000;

                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String str;
                                // With a known length the percent is exact and formatted like the
                                // MP3 one.
                                if(lenghtOfFile>0){
                                    float percentf = (float)totalf/lenghtOfFile*100;
                                    int percent = (int) percentf;
                                    str = (percent) + "%";
                                    if(str.length()<3){
                                        str = "0"+ str;
                                    }
                                    if(item.equals(holder.item) && !cancelled){
                                        holder.mp4LoadingBar.setVisibility(View.GONE);
                                        holder.cancelMp4.setVisibility(View.VISIBLE);
                                        holder.mp4Percent.setVisibility(View.VISIBLE);
                                        holder.mp4Percent.setText(str);
                                    }

                                }else{
                                    // Example: "3:30" gives (3*60+30)*72000 = 15,120,000 bytes.
                                    // 7,560,000 bytes read shows "50%", and once the estimate is
                                    // reached the text holds at "99%" until the download finishes.
                                    if(totalf>=estimatedSize){
                                        if(item.equals(holder.item)){
                                            holder.mp4LoadingBar.setVisibility(View.GONE);
                                            holder.cancelMp4.setVisibility(View.VISIBLE);
                                            holder.mp4Percent.setVisibility(View.VISIBLE);
                                            holder.mp4Percent.setText("99%");

                                        }

                                    }else{
                                        // Below the estimate the share is taken against it.
                                        // 1,512,000 bytes of the 15,120,000 above gives "10%".
                                        float percentf = (float)totalf/estimatedSize*100;
                                        int percent = (int) percentf;
                                        str = (percent) + "%";
                                        if(str.length()<3){
                                            str = "0"+ str;
                                        }
                                        if(item.equals(holder.item) && !cancelled){
                                            holder.mp4LoadingBar.setVisibility(View.GONE);
                                            holder.cancelMp4.setVisibility(View.VISIBLE);
                                            holder.mp4Percent.setVisibility(View.VISIBLE);
                                            holder.mp4Percent.setText(str);
                                        }
                                    }
                                }


                            }
                        });
                    }

                    // Only a loop that reached end of stream without a cancel keeps the file and
                    // renames it into place.
                    if(!item.mp4CancelRequested) {

                        stream.close();
                        if (!partFile.renameTo(file))
                            throw new Exception();
                        // The flags and path are set on the worker thread before the UI runnables
                        // are posted.
                        item.downloadRunning = false;
                        item.downloaded = true;
                        item.mp4Path = file.getAbsolutePath();

                        // The row switches to its downloaded state here. The refresh is posted
                        // separately just after, and the main thread runs both in posting order.
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.mp4LoadingBar.setVisibility(View.INVISIBLE);
                                holder.mp4Tick.setVisibility(View.INVISIBLE);
                                holder.mp4Layout.setVisibility(View.INVISIBLE);
                                holder.mp4Percent.setVisibility(View.GONE);
                                holder.cancelMp4.setVisibility(View.GONE);
                                holder.downloadedMp4Layout.setVisibility(View.VISIBLE);

                                MainActivity.instance.showSnackbar(item.title
                                        + MainActivity.instance.getString(R.string.mp4_downloaded));

                                Bundle downloadedEvent = new Bundle();
                                downloadedEvent.putBoolean("indirme",true);
                                MainActivity.instance.analytics.logEvent("mp4_indirildi",downloadedEvent);
                                MainActivity.instance.incrementDownloadCountAndPrompt();
                            }
                        });

                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.instance.refreshVisibleItems();
                            }
                        });
                        // The body stream is closed after the UI work has been posted. The
                        // connection itself is left to the library.
                        in.close();


                        // The media scanner broadcast makes the new video visible to gallery and
                        // media apps.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);

                        intent.setData(contentUri);
                        MainActivity.instance.sendBroadcast(intent);
                    }else{
                        // On cancel the partial file is removed and every stream and the
                        // connection are closed before the flags are reset on the UI thread.
                        stream.close();
                        partFile.delete();
                        in.close();
                        urlConnection.disconnect();
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                item.mp4Downloading = false;
                                item.downloadRunning = false;
                                item.downloaded = false;
                                holder.mp4LoadingBar.setVisibility(View.INVISIBLE);
                                holder.mp4Tick.setVisibility(View.INVISIBLE);
                                holder.mp4Percent.setVisibility(View.GONE);
                                holder.cancelMp4.setVisibility(View.GONE);
                                MainActivity.instance.showSnackbar(item.title
                                        + MainActivity.instance.getString(R.string.mp4_cancelled));
                                MainActivity.instance.refreshVisibleItems();
                            }
                        });
                    }

                }

            } catch (Exception e) {
                // Any failure of the attempt lands here, including a duration that cannot be
                // parsed and a failed rename.
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // As with MP3, "preparing" is shown once, intermediate failures are
                        // silent, and count 4 shows the final failure and resets the row.
                        if(retryCount==0){
                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp4_preparing));
                        }else if(retryCount==4){
                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp4_couldnt_downloaded));
                            item.mp4Downloading = false;
                            item.downloadRunning = false;
                            item.downloaded = false;
                            holder.mp4LoadingBar.setVisibility(View.INVISIBLE);
                            holder.mp4Tick.setVisibility(View.INVISIBLE);
                            holder.mp4Percent.setVisibility(View.GONE);
                            holder.cancelMp4.setVisibility(View.GONE);
                            MainActivity.instance.refreshVisibleItems();
                        }
                    }
                });


                // A pending cancel takes precedence over retrying and resets the row with the
                // cancelled message.
                if (item.mp4CancelRequested) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.mp4Downloading = false;
                            item.downloadRunning = false;
                            item.downloaded = false;
                            holder.mp4LoadingBar.setVisibility(View.INVISIBLE);
                            holder.mp4Tick.setVisibility(View.INVISIBLE);
                            holder.mp4Percent.setVisibility(View.GONE);
                            holder.cancelMp4.setVisibility(View.GONE);

                            MainActivity.instance.showSnackbar(item.title
                                    + MainActivity.instance.getString(R.string.mp4_cancelled));
                            MainActivity.instance.refreshVisibleItems();
                        }
                    });
                }else{
                    // Retries are scheduled 10 s apart on the main looper, with counts 1 to 4,
                    // five tries in all.
                    if(retryCount<4){
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Mp4DownloadTask task = new Mp4DownloadTask(item, holder, retryCount+1);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        }, 10000);
                    }
                }

            }

            // Always null. All outcomes go through item and the holder's views.
            return null;
        }

        protected void handlePostResult(String result) {
            super.onPostExecute(result);
        }

        protected void handleProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The cast holds because the task is always executed with new String[0].
         */
        @Override
        protected Object doInBackground(Object[] urls) {
            return downloadMp4((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePostResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Integer[]) values);
        }
    }

    /**
     * Looks up every child view of the row layout and attaches this holder as the click listener
     * for the clickable ones. ctx is kept for the permission check and the toast.
     */
    public DownloadViewHolder(Context ctx, View view, Activity act) {

        super(view);
        // Context
        context = ctx;
        // Get references
        songImage = view.findViewById(R.id.songImage);
        // The song image gets this listener, but its id has no case in onClick, so the click does
        // nothing.
        songImage.setOnClickListener(this);

        songName = view.findViewById(R.id.songName);

        // The Calibri font is loaded from the app assets each time a holder is created.
        songName.setTypeface(Typeface.createFromAsset(MainActivity.instance.getAssets(), "fonts/calibri.ttf"));
        duration = view.findViewById(R.id.duration);
        mp3Layout = view.findViewById(R.id.mp3);
        mp4Layout = view.findViewById(R.id.mp4);
        mp3Play = view.findViewById(R.id.mp3_play);
        downloadingBar = view.findViewById(R.id.down_loading_bar);
        mp4LoadingBar = view.findViewById(R.id.mp4_loading_bar);
        playLoadingBar = view.findViewById(R.id.play_loading_bar);
        // Looked up by the same id as mp3Layout, so both fields refer to the same view.
        mp3Container = view.findViewById(R.id.mp3);
        mp3Tick = view.findViewById(R.id.tickmp3);
        mp4Tick = view.findViewById(R.id.tickmp4);
        mp3Percent = view.findViewById(R.id.mp3_percent);
        mp4Percent = view.findViewById(R.id.mp4_percent);
        listenPercent = view.findViewById(R.id.listen_percent);
        mp3Stop = view.findViewById(R.id.mp3_stop);
        listenLayout = view.findViewById(R.id.listen_RLT);
        downCard = view.findViewById(R.id.downCard);
        downloadedMp3Layout = view.findViewById(R.id.downloadedPlayMp3);
        downloadedMp4Layout = view.findViewById(R.id.downloadedPlayMp4);
        // The downloaded play buttons start playback of the saved files through the
        // downloadedPlayMp3 and downloadedPlayMp4 cases.
        downloadedMp4Layout.setOnClickListener(this);
        downloadedMp3Layout.setOnClickListener(this);
        cancelMp3 = view.findViewById(R.id.cancel_mp3);
        cancelMp4 = view.findViewById(R.id.cancel_mp4);
        // The cancel icons only set the entry's cancel request. The running task does the actual
        // stop and reset.
        cancelMp3.setOnClickListener(this);
        cancelMp4.setOnClickListener(this);


        // setClipToOutline exists from API 21, so older devices skip it. Children of the three
        // cards can then draw past the cards' outlines.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.card_view1).setClipToOutline(false);
            view.findViewById(R.id.card_view2).setClipToOutline(false);
            view.findViewById(R.id.card_view3).setClipToOutline(false);
        }

        mp3Stop.setOnClickListener(this);
        // The row root has no case in onClick, so tapping outside the buttons does nothing.
        view.setOnClickListener(this);
        mp3Layout.setOnClickListener(this);
        mp4Layout.setOnClickListener(this);
        mp3Container.setOnClickListener(this);
        mp3Play.setOnClickListener(this);


        // self is set after all listeners are attached. Clicks only arrive once the holder is laid
        // out, so it is set before onClick can read it.
        self = this;
        // Holders whose view type reads above zero are kept out of recycling, so their views are
        // never reused for another entry.
        if (getItemViewType() > 0)
            setIsRecyclable(false);
        else
            setIsRecyclable(true);

    }

    /**
     * Rebinds the row to a new entry. Running tasks keep their old entry and stop drawing on this
     * row once item no longer equals it.
     */
    public void bind(DownloadEntry songInfo){
        item = songInfo;
        // fromHtml runs twice so that doubly escaped titles decode fully. For example, "&amp;#39;"
        // becomes "&#39;" and then "'".
        songName.setText(Html.fromHtml(Html.fromHtml(item.title).toString()));

        // The picture and video area is always shown, while the duration text and downCard start
        // hidden on every bind.
        itemView.findViewById(R.id.song_pic_vid).setVisibility(View.VISIBLE);
        duration.setVisibility(View.GONE);
        downCard.setVisibility(View.GONE);
        // The mm:ss duration is also used for the MP4 size estimate.
        duration.setText(item.duration);

        // Remote artwork is loaded only for country codes in searchCountryCodes.
        // All other countries get the bundled placeholder.
        if(MainActivity.instance.searchCountryCodes.contains(MainActivity.instance.countryCode)){
            // Picasso loads the entry's thumbnail URL into the image view asynchronously.
            Picasso.get().load(item.thumbnail).into(songImage);
        }else{
            // The bundled placeholder also goes through Picasso, so the same request path handles
            // both branches.
            Picasso.get().load(R.drawable.placeholdericon).into(songImage);
        }
    }
}
