package com.melsalin.indirme;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsalin.indirme.activities.MainActivity;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What tests and the start harness share: the clock loop and the provider Robolectric does not create. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Advances the main looper's clock while real threads (OkHttp, Picasso, loaders) work, until done or millis of clock have passed. */
    public static boolean run(long millis, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 50) {
            if (t >= millis) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    /** Robolectric 4.18 does not create the manifest's providers; Picasso.get() needs this one. */
    public static void setupPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.melsalin.indirme.com.squareup.picasso");
    }

    /** The n-th row on screen whose holder is of the given type (others, e.g. ads, skipped). */
    @SuppressWarnings("unchecked")
    public static <T> T row(MainActivity main, Class<T> type, int n) {
        RecyclerView list = main.resultList;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (type.isInstance(holder) && n-- == 0) return (T) holder;
        }
        throw new AssertionError("no row " + type.getSimpleName());
    }

    /** The texts of the snackbars under root. */
    public static List<String> snackbars(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getId() == com.google.android.material.R.id.snackbar_text) texts.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(snackbars(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** The app's preferences file, named after app_name. */
    public static android.content.SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.app_name), 0);
    }

    /**
     * Opens MainActivity as the splash leaves it (country code stored), answers the consent form
     * with its first option and waits until the list shows rows.
     */
    public static MainActivity startMain(String country) throws InterruptedException {
        setupPicasso();
        prefs().edit().putString("ccode", country).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(consent).clickOnItem(0);
        RecyclerView list = main.findViewById(R.id.result_list);
        run(20000, () -> list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return main;
    }
}
