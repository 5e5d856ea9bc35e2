/*
 * Exercises the TR row DownloadViewHolder, which fetches MP3 and MP4 files from the stub media
 * server into app folders under the public Music and Movies directories. Each test overrides media
 * paths on StubServers with large, throttled, failing or retry-status responses and clicks the
 * row's buttons. It then judges the outcome by snackbar texts, file bytes on disk, server hit
 * counts and view visibility. Downloads run on their own threads while the main looper is driven
 * by run, or by fast, which also advances Robolectric's clock. snacks collects every snackbar text
 * seen, so a message that was shown only briefly still counts.
 */
package com.melsalin.indirme.views;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melsalin.indirme.R;
import com.melsalin.indirme.TestSupport;
import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.activities.VideoPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DownloadViewHolderTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    @Rule
    public StubServers servers = new StubServers("TR");
    private MainActivity main;
    /**
     * JUnit makes a new instance for each test, so the set starts empty in every test and only
     * grows within one.
     */
    private final Set<String> snacks = new HashSet<>();

    @After
    public void tearDown() {
        MainActivity.instance = null;
    }

    private void start(boolean granted) throws InterruptedException {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main = TestSupport.startMain("TR");
        // Gives the list 500 ms to load its rows before row(n) is called.
        run(500, () -> false);
    }

    /** The n-th song row on screen (ads and the game entry skipped). */
    private DownloadViewHolder row(int n) {
        return TestSupport.row(main, DownloadViewHolder.class, n);
    }

    private static String path(DownloadViewHolder row, String ext) {
        // Same slug rule as the server's media names, with a leading slash; for example, title "A
        // b" gives "/media/a-b.mp3".
        return "/media/" + row.item.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ext;
    }

    private long hits(String path) {
        // StubServers counts hits under the path followed by one space.
        return servers.hits(path + " ");
    }

    private File mp3(DownloadViewHolder row) {
        // Files go into the foldermusics subfolder of Music under the unaltered title, so letters
        // from any script remain in the name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), main.getString(R.string.foldermusics) + "/" + row.item.title + ".mp3");
    }

    private File mp4(DownloadViewHolder row) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), main.getString(R.string.foldervideos) + "/" + row.item.title + ".mp4");
    }

    /** Collects the snackbar texts on screen into snacks; true once text was among them. */
    private boolean snack(String text) {
        // Adds the texts visible right now; texts from earlier calls stay in snacks.
        snacks.addAll(TestSupport.snackbars(main.getWindow().getDecorView()));
        return snacks.contains(text);
    }

    private void waitSnack(String text) throws InterruptedException {
        // Waits up to 8 s; on failure the message lists every snackbar text collected so far.
        assertTrue("snackbar " + text + " among " + snacks, run(8000, () -> snack(text)));
    }

    /** Moves the clock in half seconds (retries wait 10 s) while the tasks' threads work. */
    private static boolean fast(long millis, BooleanSupplier done) throws InterruptedException {
        // millis is a budget of clock time. Each step advances the main looper by 500 ms, then
        // sleeps 20 ms of real time so worker threads can progress. For example, fast(10500, () ->
        // false) idles at t = 0 to 10000, which is 21 steps or 10.5 s.
        for (long t = 0; !done.getAsBoolean(); t += 500) {
            if (t >= millis) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        return true;
    }

    private static MockResponse body(int size) {
        byte[] b = new byte[size];
        // Fills the buffer with a varying pattern, wrapped to a byte, so a truncated or misordered
        // copy fails the byte comparison; for example, i = 3 gives 21.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + i / 251);
        return new MockResponse().setBody(new Buffer().write(b));
    }

    @Test
    public void downloadsMp3AndMp4AndOpensTheVideo() throws Exception {
        start(true);
        DownloadViewHolder a = row(0), b = row(1);
        // 50000 bytes, so the download reports several progress steps before it reaches 100%.
        MockResponse big = body(50000);
        servers.override(path(a, ".mp3"), () -> big);
        List<String> texts = new ArrayList<>();
        // Records every text set on mp3Percent, in order, for the progress checks below.
        a.mp3Percent.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {
            }

            public void onTextChanged(CharSequence s, int st, int bf, int c) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        a.mp3Layout.performClick();
        waitSnack(a.item.title + " - MP3 indirildi.");
        // The file on disk must equal the served body byte for byte.
        assertArrayEquals(big.getBody().readByteArray(), Files.readAllBytes(mp3(a).toPath()));
        // Progress: two digits (1..9 padded) up to "100%"; the "0%" set before the first byte is left out.
        int last = 0;
        // Skips the first recorded text, which is the initial "0%".
        for (String t : texts.subList(1, texts.size())) {
            // Each value must be two digits or "100%", and must not be lower than the one before.
            assertTrue(t, t.matches("\\d\\d%|100%") && Integer.parseInt(t.replace("%", "")) >= last);
            last = Integer.parseInt(t.replace("%", ""));
        }
        // At least one padded single-digit value such as "05%" must appear, and the last value
        // must be 100.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("0[1-9]%")) && last == 100);
        assertEquals(View.VISIBLE, a.downloadedMp3Layout.getVisibility());
        assertEquals(View.GONE, a.mp3Percent.getVisibility());

        b.mp4Layout.performClick();
        waitSnack(b.item.title + " - MP4 indirildi.");
        // The MP4 path is not overridden, so the expected bytes come straight from the stub
        // server; substring(1) drops the leading slash because servers.url takes a relative path.
        try (InputStream in = new URL(servers.url(path(b, ".mp4").substring(1))).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(mp4(b).toPath()));
        }
        assertEquals("100%", b.mp4Percent.getText().toString());
        assertEquals(View.VISIBLE, b.downloadedMp4Layout.getVisibility());
        // GONE and INVISIBLE are both accepted; only VISIBLE fails.
        assertNotEquals(View.VISIBLE, b.mp4Layout.getVisibility());
        b.downloadedMp4Layout.performClick();
        // Tapping the downloaded MP4 must open VideoPlayerActivity, with the file's absolute path
        // in "videoUrl".
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(mp4(b).getAbsolutePath(), video.getStringExtra("videoUrl"));

        // A reload finds both files on disk and shows the rows as downloaded.
        RecyclerView list = main.findViewById(R.id.result_list);
        // The old adapter is kept so that a new adapter on the list marks the end of the reload.
        RecyclerView.Adapter<?> old = list.getAdapter();
        main.onRefresh();
        assertTrue(run(8000, () -> list.getAdapter() != old && list.isShown()));
        run(500, () -> false);
        assertEquals(View.VISIBLE, row(0).downloadedMp3Layout.getVisibility());
        // mp3Path on the reloaded item must point at the file found on disk.
        assertEquals(mp3(a).getAbsolutePath(), row(0).item.mp3Path);
        assertEquals(View.VISIBLE, row(1).downloadedMp4Layout.getVisibility());
        assertEquals(mp4(b).getAbsolutePath(), row(1).item.mp4Path);

        // A title in another script keeps its letters in the file name.
        DownloadViewHolder c = row(2);
        // Only the item's title is changed, and the file name must keep the Cyrillic letters.
        c.item.title = "Ночной поезд";
        c.mp3Layout.performClick();
        waitSnack(c.item.title + " - MP3 indirildi.");
        assertTrue(mp3(c).exists());
    }

    @Test
    public void cancelsAndRefusesASecondDownloadOfTheRow() throws Exception {
        start(true);
        DownloadViewHolder a = row(0), b = row(1);
        for (String p : new String[]{path(a, ".mp3"), path(b, ".mp4")}) {
            // A fresh 1,000,000-byte body for each request, sent 4096 bytes every 20 ms. That is
            // about 245 chunks, close to 5 s, which leaves time to click cancel mid-download.
            servers.override(p, () -> body(1000000).throttleBody(4096, 20, TimeUnit.MILLISECONDS));
        }
        a.mp3Layout.performClick();
        // A value from 01% to 99% shows the MP3 is still in flight.
        assertTrue(run(5000, () -> a.mp3Percent.getText().toString().matches("(0[1-9]|[1-9]\\d)%")));
        // A second download in the same row is refused with the mp3wait snackbar, and the MP4 path
        // is never fetched.
        a.mp4Layout.performClick();
        waitSnack(main.getString(R.string.mp3wait));
        assertEquals(0, hits(path(a, ".mp4")));
        a.cancelMp3.performClick();
        waitSnack(a.item.title + " - MP3 indirmesi iptal edildi.");
        assertEquals(View.GONE, a.mp3Percent.getVisibility());
        assertEquals(View.VISIBLE, a.mp3Layout.getVisibility());

        b.mp4Layout.performClick();
        assertTrue(run(5000, () -> b.mp4Percent.getText().toString().matches("(0[1-9]|[1-9]\\d)%")));
        b.cancelMp4.performClick();
        waitSnack(b.item.title + " - MP4 indirmesi iptal edildi.");
        assertEquals(View.GONE, b.mp4Percent.getVisibility());
        assertEquals(View.VISIBLE, b.mp4Layout.getVisibility());
        // After cancelling, neither the final files nor their ".part" files may remain.
        assertFalse(mp3(a).exists());
        assertFalse(mp4(b).exists());
        assertFalse(new File(mp3(a) + ".part").exists());
        assertFalse(new File(mp4(b) + ".part").exists());
    }

    @Test
    public void stopCodesEndAtOnce() throws Exception {
        start(true);
        // 403, 404 and 503 each go to a different row, i.
        int[] codes = {403, 404, 503};
        for (int i = 0; i < codes.length; i++) {
            DownloadViewHolder r = row(i);
            servers.override(path(r, ".mp3"), codes[i], "no");
            servers.override(path(r, ".mp4"), codes[i], "no");
            r.mp3Layout.performClick();
            waitSnack(r.item.title + " - MP3 indirilemedi.");
            r.mp4Layout.performClick();
            waitSnack(r.item.title + " - MP4 indirilemedi.");
        }
        // Runs the clock past one full retry wait, so any retry would show up as a second hit.
        fast(10500, () -> false);
        for (int i = 0; i < codes.length; i++) {
            DownloadViewHolder r = row(i);
            assertEquals(codes[i] + " mp3", 1, hits(path(r, ".mp3")));
            assertEquals(codes[i] + " mp4", 1, hits(path(r, ".mp4")));
            assertEquals(View.VISIBLE, r.mp3Layout.getVisibility());
            assertEquals(View.VISIBLE, r.mp4Layout.getVisibility());
        }
        // "hazırlanıyor" is the snackbar word that retry codes bring up in the next test, so it
        // must not appear for these codes.
        assertFalse(snacks.toString(), snacks.toString().contains("hazırlanıyor"));
    }

    @Test
    public void retryCodesAreRetriedUpToFiveAttempts() throws Exception {
        start(true);
        DownloadViewHolder a = row(0), b = row(1), c = row(2);
        // 204 and 205 with an empty body count as codes to retry.
        servers.override(path(a, ".mp3"), 204, "");
        servers.override(path(b, ".mp4"), 205, "");
        AtomicInteger calls = new AtomicInteger();
        // Row c gets 201 on the first call and a 3000-byte body after that, so it succeeds on the
        // second attempt, giving 2 hits.
        servers.override(path(c, ".mp3"), () -> calls.incrementAndGet() == 1 ? new MockResponse().setResponseCode(201) : body(3000));
        a.mp3Layout.performClick();
        waitSnack(a.item.title + " - MP3 hazırlanıyor...");
        b.mp4Layout.performClick();
        waitSnack(b.item.title + " - MP4 hazırlanıyor...");
        c.mp3Layout.performClick();
        waitSnack(c.item.title + " - MP3 hazırlanıyor...");
        // 15 s of clock time covers one retry wait before the second attempt.
        assertTrue(fast(15000, () -> snack(c.item.title + " - MP3 indirildi.")));
        assertEquals(2, hits(path(c, ".mp3")));
        assertTrue(mp3(c).exists());
        // a and b give up together (one snackbar replaces the other): their rows' reset shows it.
        assertTrue(fast(45000, () -> a.mp3Layout.getVisibility() == View.VISIBLE && b.mp4Layout.getVisibility() == View.VISIBLE));
        // A further 11 s shows that no sixth attempt follows.
        fast(11000, () -> false);
        assertEquals(5, hits(path(a, ".mp3")));
        assertEquals(5, hits(path(b, ".mp4")));
    }

    @Test
    public void permissionDialogThenGrantResumesTheDownload() throws Exception {
        start(false);
        DownloadViewHolder a = row(0);
        a.mp3Layout.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.permission), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Nothing is fetched while the dialog is open.
        assertEquals(0, hits(path(a, ".mp3")));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // Only WRITE_EXTERNAL_STORAGE is requested, although the shadow then grants both.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The grant result alone resumes the pending MP3, with no second click.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitSnack(a.item.title + " - MP3 indirildi.");
        assertTrue(mp3(a).exists());

        // A denial without rationale shows the permissionsettings toast; once the rationale flag
        // is set, a denial shows permissionneeded instead.
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permissionsettings), ShadowToast.getTextOfLatestToast());
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permissionneeded), ShadowToast.getTextOfLatestToast());
    }
}
