/*
 * Checks the US result row DownloadViewHolder2, whose MP3 button hands the sound to the system
 * DownloadManager. start can grant storage access first; it then opens MainActivity for "US" and
 * picks a DownloadViewHolder2 from the visible list. assertEnqueued reads Robolectric's shadow
 * DownloadManager, which must hold exactly one request, and checks the row's tick. The second test
 * reaches the same request through the permission dialog and the activity's permission callback.
 */
package com.melsalin.indirme.views;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsalin.indirme.R;
import com.melsalin.indirme.TestSupport;
import com.melsalin.indirme.activities.MainActivity;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DownloadViewHolder2Test {
    /**
     * Both storage permissions, granted as a pair whenever a test starts with storage access.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    @Rule
    public StubServers servers = new StubServers("US");
    private MainActivity main;
    private DownloadViewHolder2 row;

    @After
    public void tearDown() {
        MainActivity.instance = null;
    }

    private void start(boolean granted) throws InterruptedException {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main = TestSupport.startMain("US");
        // Waits 500 ms so the list can fill from the stub server before the rows are read.
        run(500, () -> false);
        RecyclerView list = main.findViewById(R.id.result_list);
        // Walks the children from last to first, overwriting row each time, so row ends as the
        // lowest-index DownloadViewHolder2 on screen; it stays null if there is none.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (h instanceof DownloadViewHolder2) row = (DownloadViewHolder2) h;
        }
    }

    /** The sound's audio URL went to DownloadManager with Music/<title>.mp3 as its target, and the row shows the tick, also once redrawn. */
    private void assertEnqueued() throws InterruptedException {
        ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        String title = row.song.title;
        // The expected URL slug lowercases the title and turns each run of other characters into
        // one "-". For example, "Hello World!" becomes media/hello-world-.mp3.
        assertEquals(servers.url("media/" + title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".mp3"),
                shadowOf(request).getUri().toString());
        // The destination is the raw title plus ".mp3", directly in the public Music directory
        // with no subfolder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), title + ".mp3").getPath(),
                shadowOf(request).getDestination().getPath());
        assertEquals(View.VISIBLE, row.tickIcon.getVisibility());
        // After a redraw the tick must still show and mp3Holder must be gone, so the downloaded
        // state has to survive rebinding.
        main.refreshVisibleItems();
        run(200, () -> false);
        assertEquals(View.VISIBLE, row.tickIcon.getVisibility());
        assertEquals(View.GONE, row.mp3Holder.getVisibility());
    }

    @Test
    public void downloadsTheSoundThroughDownloadManager() throws Exception {
        start(true);
        row.mp3Layout.performClick();
        assertEnqueued();
    }

    @Test
    public void permissionDialogThenGrantStartsTheDownload() throws Exception {
        start(false);
        // Without permission, the click must bring up the permission dialog instead of enqueuing
        // anything.
        row.mp3Layout.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request is posted, so the main looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Request code 1 is the code passed back in onRequestPermissionsResult below.
        assertEquals(1, asked.requestCode);
        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Granted in the shadow before the callback, so any permission check the app repeats after
        // the callback passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEnqueued();
    }
}
