/*
 * Drives the app's main screen. It fetches a sound or song list as JSON with OkHttp and Gson,
 * shows it in a RecyclerView, and streams a chosen entry through an ExoPlayer tied to a media
 * notification, with consent, banner, interstitial and native ads around it. onCreate wires the
 * views and reads preferences, then builds the notification manager before the player. It then
 * either runs checkConsentStatus, whose callback waits five seconds to show an interstitial before
 * loading the list, or loads the list at once. loadSounds reads the sounds along with settings
 * (search switch, search script, country lists) and hands over to loadSongs when countryCode is
 * not in soundsCountryCodes; searchSongs pages through the search script. The static instance and
 * selectedIndex and the two adapters are shared state, read by the notification provider,
 * stopPlayback and refreshVisibleItems under the same country rule, while OkHttp replies arrive
 * off the UI thread and reach views through runOnUiThread.
 */
package com.melsalin.indirme.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melsalin.indirme.NativeAdHolder;
import com.melsalin.indirme.R;
import com.melsalin.indirme.adapters.BannerContentAdapter;
import com.melsalin.indirme.adapters.ContentAdapter;
import com.melsalin.indirme.constants.Constants;
import com.melsalin.indirme.helpers.HttpClientFactory;
import com.melsalin.indirme.helpers.RequestBuilder;
import com.melsalin.indirme.helpers.services.NotificationKillerService;
import com.melsalin.indirme.models.DownloadEntry;
import com.melsalin.indirme.models.MediaEntry;
import com.melsalin.indirme.models.SearchResultModel;
import com.melsalin.indirme.models.SongModel;
import com.melsalin.indirme.models.SongsModel;
import com.melsalin.indirme.views.DownloadViewHolder;
import com.melsalin.indirme.views.DownloadViewHolder2;
import com.melsalin.indirme.views.MessageDialog;
import com.melsalin.indirme.views.PurchaseDialog;
import com.melsalin.indirme.views.RateDialog;
import com.melsalin.indirme.views.RateDialog2;
import com.revenuecat.purchases.m;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * The running activity, assigned at the top of onCreate before loadPreferences and any
     * request. Callbacks, dialogs and the notification provider reach views, analytics and
     * preferences through it rather than through an enclosing reference.
     */
    public static MainActivity instance;
    /**
     * Row index of the entry tied to playback. The notification provider and stopPlayback read it
     * against whichever adapter the country rule selects, and they check it against items.size()
     * before each get.
     */
    public static int selectedIndex;
    /**
     * True between onResume and onPause. The exit, purchase, VIP and message dialogs are shown
     * only while it holds, so a reply that arrives in the background shows no dialog.
     */
    public static boolean isVisible = true;
    /**
     * Id handed to PlayerNotificationManager.createWithNotificationChannel in onCreate for the
     * playback notification.
     */
    public static int notificationId = 2481;
    SwipeRefreshLayout swipeRefresh;
    private UnifiedNativeAd nativeAd;
    private AdLoader adLoader;
    private AdLoader secondAdLoader;
    private DrawerLayout drawerLayout;
    public SimpleExoPlayer player;
    public PlayerView playerView;
    private Toolbar toolbar;
    /**
     * Time of the last interstitial load or of the no-interstitial fallback. The 10-second check
     * posted in onCreate compares it with the clock to decide whether to show the slow-connection
     * snackbar.
     */
    private long lastAdLoadTime;

    public FirebaseAnalytics analytics;
    PlayerNotificationManager notificationManager;
    TextView titleButton;
    AutoCompleteTextView searchInput;
    TextView searchButton;
    ProgressBar waitProgress;
    LinearLayout firstLayout;
    TextView hintText;
    private ProgressBar loadingProgress;
    CardView removeAdsCard;

    public TextView songNameView;
    /**
     * Suggestions from the last reply that parsed in searchSuggestions. The dropdown's item click
     * reads it by position and falls back to index 0 when the position is past its end.
     */
    public String[] suggestions;
    /**
     * Read in onRequestPermissionsResult to pick the task resumed after a storage grant: true
     * starts an Mp3DownloadTask, false an Mp4DownloadTask.
     */
    public boolean hasPendingRequest;
    /**
     * Client for the suggestion, search, sounds and songs requests. Its callbacks run on OkHttp's
     * own threads, which is why their view work is wrapped in runOnUiThread.
     */
    public OkHttpClient httpClient;
    public OkHttpClient backupHttpClient;
    public RecyclerView resultList;
    /**
     * View holders whose download waited for the storage permission. onRequestPermissionsResult
     * takes the entry from the one that matches the country rule and restarts its download.
     */
    public DownloadViewHolder songDownloadView;
    public DownloadViewHolder2 soundDownloadView;
    public ContentAdapter songAdapter;
    public BannerContentAdapter soundAdapter;
    /**
     * Last bitmap delivered by loadThumbnailBitmap. getCurrentLargeIcon returns it at once while a
     * newer one may still be loading, so the notification can briefly show the previous thumbnail.
     */
    public Bitmap currentThumbnail;
    // Picasso holds its targets weakly, so the thumbnail's target is kept here while it loads.
    private Target thumbnailTarget;
    public NavigationView navigationView;
    public String className = this.getClass().getSimpleName();

    RateDialog exitDialog;
    boolean isPlaying = false;

    public boolean gdprResult;

    /**
     * Filled from the sounds reply's searchOn flag. Together with the country rule it decides
     * whether the search bar shows, and onCreate hides the bar while it is still false.
     */
    boolean searchEnabled = false;
    /**
     * Base URL for searchSongs, taken from the sounds reply's searchJs. It stays empty until a
     * sounds reply has parsed, and searchSongs appends "?query=…&page=…" to it.
     */
    String searchScript = "";
    /**
     * Guards paging: the scroll listener starts the next searchSongs page only while this is false
     * and sets it before the request. A successful page or endListRequest clears it, so one page
     * request is in flight at a time.
     */
    public boolean isLoadingMore = false;
    /**
     * Set true in the consent callback once ads may load. The sounds, songs and first search page
     * request native ads only while it is true.
     */
    boolean adsEnabled = false;
    // Set when an unreadable sounds or songs reply has been answered with a reload; a second one
    // in a row ends the request instead. Cleared once a list shows.
    boolean soundsReloaded = false;
    boolean songsReloaded = false;

    private TextView closeButton;
    /**
     * Native ads gathered by one loadNativeAds call from its two loaders, one each at most. The
     * list is cleared when the call starts, and the insert methods place all of its ads.
     */
    private List<UnifiedNativeAd> nativeAds=new ArrayList<>();
    public static int spareCounter;
    /**
     * 2 when the "ads" preference is "2", which is also its default, and 1 for any other stored
     * value. Ads, the consent check and the remove-ads shake run only in mode 2.
     */
    public int adMode=2;
    /**
     * Read from the "ccode" preference with "TR" as default. It is tested with String.contains
     * against the comma-separated country lists, so matching is by substring: "TR" matches
     * "TR,AZ".
     */
    public String countryCode="TR";
    /**
     * Country lists replaced by each parsed sounds reply. A countryCode found in
     * soundsCountryCodes gets the sounds list and no search bar, and one that is missing gets the
     * song list. Example: soundsCountryCodes "US" and countryCode "TR" send loadSounds on to
     * loadSongs.
     */
    public String searchCountryCodes="TR,AZ";
    public String soundsCountryCodes="US";

    /**
     * Set when the remove-ads card is tapped while ads are on. The shake loop started in onCreate
     * checks it and stops rescheduling once it is true.
     */
    public boolean removeAdsShown=false;
    /**
     * True once the purchase callback in loadPreferences finds "PRO" or "PROANNUAL". It stops the
     * ad loads and switches the remove-ads card to the VIP look and the expiry-date dialog.
     */
    public boolean isAdsRemoved =false;

    public int pendingAdCount=0;

    /**
     * Both flags are cleared by resetAdBlockerFlag. adBlockerDetectedBefore is also read back from
     * the preference of the same name in loadPreferences.
     */
    public boolean adBlockerDetected=false;

    public boolean adBlockerDetectedBefore=false;
    /**
     * Uses the focused view's window token to close the soft keyboard. When nothing has focus, a
     * throwaway View stands in so getWindowToken is not called on null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // A newly built View is attached to no window, so its token is null in this case.
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }
    /**
     * Created fresh on each pass through the consent callback's ads branch. Five seconds later
     * interstitialHigh is shown if it has loaded, and otherwise interstitialNormal is tried.
     */
    public InterstitialAd interstitialNormal;
    public InterstitialAd interstitialHigh;
    /**
     * Assigned in onCreate only on the ads path, where isAdsRemoved is false and adMode is 2. Each
     * ad request built in this class reads getConsentStatus from it to decide on the npa extra.
     */
    public ConsentInformation consentInformation;
    ConsentForm consentForm;
    /**
     * Binds a loaded native ad: it writes the headline and call-to-action text into the holder's
     * views, then hands the ad to the UnifiedNativeAdView so clicks and impressions are tracked.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        adView.setNativeAd(nativeAd);
    }
    /**
     * Starts two native-ad loaders, one on Constants.interstitialAdId and one on
     * Constants.rewardedAdId, each asking for one ad. When both have settled, whichever ads
     * arrived are inserted into the sounds list (isSounds true) or the song list. Failures only
     * log and clear the ad-blocker flag.
     */
    private void loadNativeAds(boolean isSounds) {

        // Ads left over from an earlier list are dropped here, so the insert methods count only
        // this call's ads when they shift positions.
        nativeAds.clear();
        AdLoader.Builder builder = new AdLoader.Builder(this, Constants.interstitialAdId);
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        resetAdBlockerFlag(-100);
                        nativeAds.add(unifiedNativeAd);
                        // Insertion runs here when the list reaches 2, or with 1 once the other
                        // loader has finished without an ad. In the failure callbacks it runs when
                        // exactly 1 ad is present.
                        if(nativeAds.size()==2 || !secondAdLoader.isLoading()) {
                            if (isSounds)
                                insertNativeAdsIntoSounds();
                            else
                                insertNativeAdsIntoSongs();
                        }
                    }

                }).withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Bundle bundle = new Bundle();
                bundle.putInt("hangisi", 1);
                instance.analytics.logEvent("native_clicked", bundle);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                resetAdBlockerFlag(1);
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                        + " load another.");
                if(nativeAds.size()==1) {
                    if (isSounds)
                        insertNativeAdsIntoSounds();
                    else
                        insertNativeAdsIntoSongs();
                }
            }
        }).build();
        // The second loader's callback checks this captured reference rather than the adLoader
        // field, because loadNativeBannerAd later overwrites that field with its own loader.
        final AdLoader firstAdLoader = adLoader;
        AdLoader.Builder builder2 = new AdLoader.Builder(this, Constants.rewardedAdId);
        secondAdLoader = builder2.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        resetAdBlockerFlag(-100);
                        nativeAds.add(unifiedNativeAd);
                        // Mirrors the first loader's rule: insert when both ads are present, or
                        // with one ad once the first loader has stopped loading.
                        if(nativeAds.size()==2 || !firstAdLoader.isLoading()) {
                            if (isSounds)
                                insertNativeAdsIntoSounds();
                            else
                                insertNativeAdsIntoSongs();
                        }

                    }

                }).withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Bundle bundle = new Bundle();
                bundle.putInt("hangisi", 2);
                instance.analytics.logEvent("native_clicked", bundle);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                resetAdBlockerFlag(1);
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                        + " load another.");
                if(nativeAds.size()==1) {
                    if (isSounds)
                        insertNativeAdsIntoSounds();
                    else
                        insertNativeAdsIntoSongs();
                }
            }
        }).build();

        // When consentInformation.getConsentStatus() equals NON_PERSONALIZED, every request
        // carries the AdMob extra npa=1, so this applies to both loaders.
        Bundle extras = new Bundle();
        if (consentInformation.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
            extras.putString("npa", "1");
        }
        // The 1 asks each loader for a single ad, so one call yields two ads at most.
        adLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build(), 1);
        secondAdLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build(), 1);
    }
    /**
     * Places the gathered ads into the BannerContentAdapter at rows 0, 6, 12 and so on, then
     * shifts each MediaEntry's stored position to its new row. The adapter on resultList must
     * still be the BannerContentAdapter when an ad arrives, as the cast requires.
     */
    private void insertNativeAdsIntoSounds()
    {
        if (nativeAds.size() <= 0)
        {
            return;
        }
        // The offset advances by 6 for every ad, even one that is skipped. An ad is placed only
        // when the list holds at least offset items, so a short list takes fewer ads.
        int offset = 0;
        if (nativeAds.size() > 0) {
            // Place the ads every six rows
            for (UnifiedNativeAd nativeAd : nativeAds) {
                // Example: with 3 sounds and 2 ads, the first ad goes in at 0 and the list grows
                // to 4. The second offset is 6, which is past 4, so that ad is left out.
                if (((BannerContentAdapter) resultList.getAdapter()).items.size() >= offset) {
                    ((BannerContentAdapter) resultList.getAdapter()).items.add(offset, nativeAd);
                }
                offset = offset + 6;
            }
            // The list learns of the inserted rows; a range-changed notice alone leaves it out of step.
            resultList.getAdapter().notifyDataSetChanged();
            // Shift the stored positions of the entries that now follow an ad
            for(int i=0;i<((BannerContentAdapter) resultList.getAdapter()).items.size();i++)
            {
                // Index 0 holds the first ad and is skipped. Example with one ad and 8 sounds: the
                // list becomes [ad, s0..s7]. Indices 1–5 get +1 in the first branch, and 6–8 get
                // +nativeAds.size(), which is also 1, so every sound ends up at its row.
                if(i!=0) {
                    if (i < 6) {
                        if (((BannerContentAdapter) resultList.getAdapter()).items.get(i) instanceof MediaEntry) {
                            MediaEntry item = (MediaEntry) ((BannerContentAdapter) resultList.getAdapter()).items.get(i);
                            item.position = item.position + 1;
                        }
                    } else {
                        if (((BannerContentAdapter) resultList.getAdapter()).items.get(i) instanceof MediaEntry) {
                            MediaEntry item = (MediaEntry) ((BannerContentAdapter) resultList.getAdapter()).items.get(i);
                            item.position = item.position + nativeAds.size();
                        }
                    }
                }
            }
            // Rebinds the rows on screen so each holder reads the shifted positions.
            refreshVisibleItems();
        }
    }
    /**
     * Same placement and shift as insertNativeAdsIntoSounds, applied to the ContentAdapter and its
     * DownloadEntry rows. The adapter on resultList must be the ContentAdapter when the ad
     * arrives.
     */
    private void insertNativeAdsIntoSongs()
    {
        if (nativeAds.size() <= 0)
        {
            return;
        }
        int offset = 0;
        if (nativeAds.size() > 0) {
            // Place the ads every six rows
            for (UnifiedNativeAd nativeAd : nativeAds) {
                // Ads go to rows 0, 6, 12…; one whose offset lies past the current size is
                // skipped, while the offset still advances.
                if (((ContentAdapter) resultList.getAdapter()).items.size() >= offset) {
                    ((ContentAdapter) resultList.getAdapter()).items.add(offset, nativeAd);
                }
                offset = offset + 6;
            }
            // The list learns of the inserted rows; a range-changed notice alone leaves it out of step.
            resultList.getAdapter().notifyDataSetChanged();
            // Shift the stored positions of the entries that now follow an ad
            for(int i=0;i<((ContentAdapter) resultList.getAdapter()).items.size();i++)
            {
                // Afterwards each entry's position equals its list position. Example with 10
                // songs and 2 ads: the list becomes [ad, s0..s4, ad, s5..s9]. s0..s4 sit at 1..5
                // and get +1. s5 sits at 7 and gets +2 (5 + 2 = 7). The ads themselves are skipped
                // by their type, and with a single ad index 6 holds s5, which gets +1.
                if(i!=0) {
                    if (i < 6) {
                        if (((ContentAdapter) resultList.getAdapter()).items.get(i) instanceof DownloadEntry) {
                            DownloadEntry item = (DownloadEntry) ((ContentAdapter) resultList.getAdapter()).items.get(i);
                            item.position = item.position + 1;
                        }
                    } else {
                        if (((ContentAdapter) resultList.getAdapter()).items.get(i) instanceof DownloadEntry) {
                            DownloadEntry item = (DownloadEntry) ((ContentAdapter) resultList.getAdapter()).items.get(i);
                            item.position = item.position + nativeAds.size();
                        }
                    }
                }
            }
            // Refreshes the visible rows after the position shift above.
            refreshVisibleItems();
        }
    }
    /**
     * Last step of the banner fallback chain: it loads one native ad on Constants.interstitialAdId
     * and inflates native_banner_admob into adContainer to show it. It overwrites the adLoader
     * field, which its own load callback checks.
     */
    private void loadNativeBannerAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, Constants.interstitialAdId);
        adLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        resetAdBlockerFlag(-100);
                        // Kept in the field so the ad stays referenced while its view shows it.
                        nativeAd = unifiedNativeAd;
                        // The view is built only once the loader reports it is done, so a load
                        // that is still running adds nothing yet.
                        if (!adLoader.isLoading()) {
                            LayoutInflater inflater = LayoutInflater.from(MainActivity.instance);
                            // Inflate View
                            View containerShimmerLayout= inflater.inflate(R.layout.native_banner_admob,findViewById(R.id.adContainer), true);
                            populateAdView(nativeAd, new NativeAdHolder(containerShimmerLayout).getAdView());
                        }
                    }

                }).withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Bundle bundle = new Bundle();
                bundle.putBoolean("clicked", true);
                instance.analytics.logEvent("native_banner_clicked", bundle);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failure here ends the chain: no banner of any kind is added after this.
                resetAdBlockerFlag(1);
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                        + " load another.");

            }
        }).build();
        Bundle extras = new Bundle();
        if (consentInformation.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
            extras.putString("npa", "1");
        }
        adLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build(), 1);
    }

    /**
     * WRITE_EXTERNAL_STORAGE check. The list builders probe the Movies and Music folders for
     * already saved files only when it passes; otherwise every entry gets empty paths.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Time of the last back press that did not exit; onBackPressed compares it with the clock to
     * detect a second press within 2800 ms.
     */
    private long lastBackPressTime;



    /**
     * Fallback chain: the first banner unit is added hidden and loaded. On failure it is replaced
     * by fallbackAd, using Constants.nativeAdId. If that fails too, a native banner is tried 3
     * seconds later. Each call adds new views to adContainer.
     */
    public void loadBannerAd() {
        // The npa extra below is set from the same consent status rule used by the native loaders,
        // and the one request is reused for the fallback unit.
        Log.d("Test","demolog loadbanner function");

        Bundle extras = new Bundle();
        if (consentInformation.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
            extras.putString("npa", "1");
        }

        final LinearLayout container=findViewById(R.id.adContainer);
        final AdView fallbackAd=new AdView(instance);
        final AdView adView = new AdView(instance);
        fallbackAd.setAdSize(AdSize.SMART_BANNER);
        adView.setAdSize(AdSize.SMART_BANNER);
        fallbackAd.setAdUnitId(Constants.nativeAdId);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        final LinearLayout.LayoutParams adParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The banner is added but kept GONE, so it takes no space until onAdLoaded makes it
        // VISIBLE.
        container.addView(adView,adParams2);
        adView.setVisibility(View.GONE);
        final AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        // With ads removed, the view still sits in the container but never loads, so it stays
        // hidden.
        if (!isAdsRemoved)
            adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Bundle bundle = new Bundle();
                bundle.putBoolean("tıklandı", true);
                instance.analytics.logEvent("banner_tıklama", bundle);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Fall back to the second banner unit
                adView.setVisibility(View.GONE);
                // The failed primary is taken out before the fallback goes in, so the container
                // holds one banner from this call rather than two.
                container.removeView(adView);
                container.addView(fallbackAd,adParams2);
                fallbackAd.setVisibility(View.GONE);
                // Loads with the same adRequest, so the fallback keeps the primary's consent
                // extras.
                fallbackAd.loadAd(adRequest);
                fallbackAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("tıklandı", true);
                        instance.analytics.logEvent("banner_tıklama", bundle);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Clears the ad-blocker flag on this failure as well, then waits 3000 ms
                        // before trying the native banner.
                        resetAdBlockerFlag(1);
                        fallbackAd.setVisibility(View.GONE);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadNativeBannerAd();
                            }
                        }, 3000);
                    }
                    @Override
                    public void onAdLoaded() {
                        resetAdBlockerFlag(-100);
                        fallbackAd.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onAdLoaded() {
                // Shows the banner only after it has loaded, so a failed request never takes
                // layout space.
                resetAdBlockerFlag(-100);
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears adBlockerDetected and writes adBlockerDetectedBefore as false in the app-name
     * preferences on every call, whichever value success carries.
     */
    public void resetAdBlockerFlag(int success) {
        MainActivity activity = MainActivity.instance;
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply() queues the write to disk, so the call returns without waiting for it.
        editor.putBoolean("adBlockerDetectedBefore", false);
        editor.apply();
        adBlockerDetected=false;
    }
    /**
     * Fetches autocomplete suggestions for the typed text and hands them to the search field's
     * dropdown. The query is URL-encoded as UTF-8, and the raw text is used if that encoding is
     * reported missing.
     */
    public void searchSuggestions(String query){

        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedQuery = query;
        }
        JsonObject json = new JsonObject();
        // The reply is a JSON array whose element 1 holds the suggestion strings, which is what
        // the parser below reads.
        Request request = RequestBuilder.buildUrlRequest("http://suggestqueries.google.com/complete/search?hl=en&ds=yt&q="+encodedQuery+"&output=firefox", RequestBody.create(Constants.JSON_MEDIA_TYPE, json.toString()), Constants.METHOD.GET);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "Error: " + e.getMessage());
            }



            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's thread, and parsing and adapter work move to the UI
                // thread. Example: a reply of [q, ["a b", "a c"]] gives suggestions {"a b", "a
                // c"}.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    boolean success=true;

                    public void run()
                    {
                        try {
                            JSONArray reader = new JSONArray(body);
                            JSONArray responseArray=reader.getJSONArray(1);
                            suggestions=new String[responseArray.length()];
                            for (int i = 0; i < responseArray.length(); i++) {
                                String suggestion=responseArray.getString(i);
                                suggestions[i]=suggestion;
                            }

                        } catch (JSONException e) {
                            success=false;
                            e.printStackTrace();
                        }

                        if(success){
                            // An empty suggestion array leaves the previous adapter in place. A
                            // failed parse changes no adapter either.
                            if (suggestions.length>0) {
                                ArrayAdapter adapter = new ArrayAdapter<String>(instance.getApplicationContext(),
                                        R.layout.search_item_simple,suggestions);
                                searchInput.setAdapter(adapter);
                                // The dropdown is refreshed only when it is already open, so a
                                // late reply does not pop it up after the user has moved on.
                                if(searchInput.isPopupShowing())
                                    searchInput.showDropDown();
                            }
                        }
                    }
                });
            }
        });


    }

    /**
     * Runs one page of a search against searchScript. Page 1 replaces the list with a new
     * ContentAdapter, later pages append to it, and a scroll listener chains pages up to 5. A
     * parse failure falls back to loadSounds.
     */
    public void searchSongs(String query, int page) {

        instance.runOnUiThread(new Runnable() {
            public void run()
            {
                hintText.setVisibility(View.INVISIBLE);
                // Only the first page hides the list behind the full-screen spinner; later pages
                // keep the list visible and use loadingProgress instead.
                if(page==1) {
                    resultList.setVisibility(View.INVISIBLE);
                    waitProgress.setVisibility(View.VISIBLE);
                }
            }
        });

        JsonObject json = new JsonObject();
        RequestBody body = RequestBody.create(Constants.JSON_MEDIA_TYPE, json.toString());
        // The query is not encoded here. The callers have already stripped it to letters, digits
        // and a few symbols and turned spaces into '+'.
        Request request = RequestBuilder.buildUrlRequest(searchScript+"?query="+query+"&page="+page, body, Constants.METHOD.GET);

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "Error: " + e.getMessage());
                endListRequest(getString(R.string.errorunkown));
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {

                boolean success = true;
                List<Object> songs = new ArrayList<>();
                try {
                    String body = response.body().string().replace("\n", "");
                    Gson gson = new Gson();
                    SearchResultModel songsModel = gson.fromJson(body, SearchResultModel.class);
                    SongModel[] returnedSongs = songsModel.data;
                    // Later pages number their entries after everything already in the adapter,
                    // ads included, so positions keep matching rows. Example: page 1 with 10 songs
                    // and 2 ads holds 12 items, and page 2's entries get positions 12 onward,
                    // where addAll puts them.
                    int prefixCount=0;
                    if(page ==1)
                    {
                        prefixCount=0;
                    }else{
                        prefixCount=songAdapter.items.size();
                    }
                    for (int index = 0; index < returnedSongs.length; index++) {
                        String title = returnedSongs[index].title;
                        String url = returnedSongs[index].audio;
                        String thumbnail = returnedSongs[index].thumbnail;
                        String durationString = returnedSongs[index].time;
                        String videoUrl = returnedSongs[index].video;
                        String videoPath = "";
                        String musicPath = "";
                        // Marks entries already on disk: each title maps to a file name in the
                        // Movies and Music folders, and a path is kept only if that file exists.
                        // mkdirs creates the folders as a side effect.
                        if (hasStoragePermission()) {
                            File folder = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES), getString(R.string.foldervideos));
                            if (!folder.exists())
                                folder.mkdirs();

                            // The regex keeps letters, digits, '-', '_', spaces and parentheses.
                            // Example: "Song: A/B" becomes "Song AB.mp4".
                            File videoFile = new File(folder, title.replaceAll("[^\\p{L}\\p{N}\\-_ ()]", "") + ".mp4");
                            videoPath = videoFile.exists() ? videoFile.getAbsolutePath() : "";
                            
                            File browseFolder = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MUSIC), getString(R.string.foldermusics));
                            if (!browseFolder.exists())
                                browseFolder.mkdirs();
                            File mp3File = new File(browseFolder, title.replaceAll("[^\\p{L}\\p{N}\\-_ ()]", "") + ".mp3");
                            musicPath = mp3File.exists() ? mp3File.getAbsolutePath() : "";
                        }
                        // The stored position is the row index before ads;
                        // insertNativeAdsIntoSongs shifts it once ads are placed.
                        DownloadEntry song = new DownloadEntry(title, thumbnail, durationString, url, videoUrl, index+prefixCount, musicPath, videoPath);
                        songs.add(song);
                    }
                    // Only the first page asks for native ads, so paging adds no more ad rows.
                    if(page==1&&!isAdsRemoved&&adMode==2&&adsEnabled)
                        loadNativeAds(false);
                } catch (Exception e) {
                    // A page that cannot be parsed shows an error and reloads the default list
                    // through loadSounds, which also clears the search text.
                    success = false;
                    instance.runOnUiThread(new Runnable() {
                        public void run() {

                            instance.showSnackbar(getString(R.string.errorunkown));
                            searchInput.dismissDropDown();
                        }
                    });
                    loadSounds();
                }
                if (success) {

                    instance.runOnUiThread(new Runnable() {

                        public void run() {
                            // Clearing isLoadingMore here lets the scroll listener ask for the
                            // following page.
                            isLoadingMore=false;
                            swipeRefresh.setRefreshing(false);
                            resultList.setVisibility(View.VISIBLE);
                            // Page 1 gets a new layout manager, a divider and adapter; later pages
                            // add to songAdapter.items in place and notify the whole set.
                            if(page==1) {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                                resultList.setLayoutManager(layoutManager);
                                DividerItemDecoration itemDecorator = new DividerItemDecoration(resultList.getContext(), DividerItemDecoration.VERTICAL);
                                itemDecorator.setDrawable(instance.getResources().getDrawable(R.drawable.dividerrv));
                                resultList.addItemDecoration(itemDecorator);
                                songAdapter = new ContentAdapter(instance, R.layout.song_list_item, songs, instance);
                                resultList.setAdapter(songAdapter);
                            }else{
                                songAdapter.items.addAll(songs);
                                songAdapter.notifyDataSetChanged();
                            }
                            waitProgress.setVisibility(View.INVISIBLE);
                            // Listeners from earlier pages are removed first, so only the one
                            // added below can trigger the next page.
                            resultList.clearOnScrollListeners();
                            loadingProgress.setVisibility(View.GONE);
                            findViewById(R.id.loading_text).setVisibility(View.GONE);
                            searchInput.dismissDropDown();
                            // After pages 1 to 4 a listener is added that can ask for the next
                            // page. After page 5 none is added, so paging ends there.
                            if(page<5)
                                resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(RecyclerView rv, int dx, int dy) {
                                        super.onScrolled(rv, dx, dy);
                                        RecyclerView.LayoutManager layoutManager = resultList.getLayoutManager();
                                        // Example: 22 items with 8 rows visible trigger when the
                                        // first visible row reaches 12 (22 - 8 - 2). The
                                        // songs.size() > 8 test counts only this page's results,
                                        // so a page of 8 or fewer stops further paging.
                                        int totalItemCount = layoutManager != null ? layoutManager.getItemCount() : 0;
                                        int childCount = layoutManager != null ? layoutManager.getChildCount() : 0;

                                        int firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                                        // Load the next page when the list end comes near
                                        if (!isLoadingMore && (songs.size() > 8) &&(totalItemCount - (childCount) - 2 <= firstVisibleItem)) {
                                            isLoadingMore = true;
                                            loadingProgress.setVisibility(View.VISIBLE);
                                            searchSongs(query, page + 1);
                                        }
                                    }

                                });
                        }
                    });
                }
            }
        });
    }
    /**
     * Builds an ExoPlayer source for the URL and starts it on the UI thread, showing the title and
     * refreshing rows. It hands the player to the notification manager 100 ms later.
     */
    public void playStream(String title, String url) {
        Uri uri = Uri.parse(url);

        // 8000 ms connect and read timeouts; the final true permits redirects between http and
        // https.
        DefaultHttpDataSourceFactory httpFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(MainActivity.instance, "yourApplicationName"),
                null,
                8000,
                8000,
                true);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(MainActivity.instance, null, httpFactory);

        ExtractorMediaSource.Factory videoSourceFactory = new ExtractorMediaSource.Factory(dataSourceFactory);

        // The source is built on the calling thread, and only the player calls are moved to the UI
        // thread.
        final MediaSource videoSource = videoSourceFactory.createMediaSource(uri);
        instance.runOnUiThread(new Runnable() {
            public void run()
            {
                // prepare replaces whatever was loaded, so a new stream stops the previous one.
                player.prepare(videoSource);
                isPlaying = true;
                player.setPlayWhenReady(true);
                instance.songNameView.setText(title);
                instance.refreshVisibleItems();
            }
        });
        // Posted after the prepare runnable, so the notification's title and icon lookups run once
        // the new source and selectedIndex are in place.
        new android.os.Handler(MainActivity.this.getMainLooper()).postDelayed(
        new Runnable() {
            public void run() {
                notificationManager.setPlayer(player);
            }
        },
        100);

    }


    /**
     * Handles the drawer items for share, privacy, contact, rate and consent revocation. Each logs
     * an analytics event first where it has one, and the drawer is closed after any item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Shares a Play Store link built from the package name as plain text.
        if (id == R.id.nav_share) {
            Bundle bundle = new Bundle(); //Bundle adında bir veri paketi oluşturuyoruz
            bundle.putBoolean("paylaş", true);
            instance.analytics.logEvent("paylaş_sol_menü", bundle);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            share.setType("text/plain");
            startActivity(share);
        } else if (id == R.id.nav_privacy) {
            // The intent is built from the class of this PrivacyActivity object; the object itself
            // is not started.
            PrivacyActivity privacyActivity = new PrivacyActivity(1);
            Intent intent = new Intent(getApplicationContext(), privacyActivity.getClass());
            startActivity(intent);
        }
        else if (id == R.id.nav_contact) {
            Bundle bundle = new Bundle(); //Bundle adında bir veri paketi oluşturuyoruz
            bundle.putBoolean("iletişim", true);
            instance.analytics.logEvent("iletişim_sol_menü", bundle);
            Intent intent = new Intent(getApplicationContext(), Contact.class);
            startActivity(intent);
        } else if (id == R.id.nav_rateus) {
            Bundle bundle = new Bundle(); //Bundle adında bir veri paketi oluşturuyoruz
            bundle.putBoolean("puanver", true);
            instance.analytics.logEvent("puan_ver_sol_menü", bundle);
            // The market: URI needs a store app. Without one, startActivity throws
            // ActivityNotFoundException and the web URL below is opened instead.
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
            }
        }else if (id == R.id.nav_revoke_consent) {

            Bundle bundle = new Bundle(); //Bundle adında bir veri paketi oluşturuyoruz
            bundle.putBoolean("consent", true);
            instance.analytics.logEvent("rıza_onayı_değiştirme_sol_menü", bundle);
            // Resetting to UNKNOWN makes the check below show the form again when
            // consentInformation.isRequestLocationInEeaOrUnknown() is true.
            consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
            // Runs the whole consent check again, which may show the form and reload the ads and
            // the list.
            instance.checkConsentStatus();


        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning false leaves no drawer item marked as selected.
        return false;
    }

    /**
     * Stops and hides the player and detaches the notification. It clears the playing flag on
     * every entry of the list the country rule selects, then refreshes the visible rows so their
     * play state redraws.
     */
    public void stopPlayback()
    {
        // The detach is posted to the main looper, so when called on the UI thread it runs after
        // the stop and the flag resets below.
        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {

        notificationManager.setPlayer(null);
            }
            }, 1);



        if(player!=null) {
            player.stop();
        }
        playerView.setVisibility(View.GONE);
        if (player!=null) {
            player.setPlayWhenReady(false);
        }
        instance.playerView.setVisibility(View.GONE);
        instance.player.stop();

        // The list to reset follows the same country rule as loading.
        if(soundsCountryCodes.contains(countryCode)) {
            for (int i = 0; i < soundAdapter.items.size(); i++) {
                if(i<soundAdapter.items.size()){
                    if (soundAdapter.items.get(i) instanceof MediaEntry) {
                        MediaEntry item=(MediaEntry) soundAdapter.items.get(i);
                        item.playing = false;
                    }
                }
            }
        }else{
            for (int i = 0; i < songAdapter.items.size(); i++) {
                if(i<songAdapter.items.size()){
                    if (songAdapter.items.get(i) instanceof DownloadEntry) {
                        DownloadEntry item=(DownloadEntry) songAdapter.items.get(i);
                        item.playing = false;
                    }
                }
            }
        }
        // The sounds entry at selectedIndex is also cleared when soundAdapter exists, with null
        // and bounds checks, whichever list the country rule chose above.
        if (soundAdapter!=null) {
            if (soundAdapter.items != null) {
                if (soundAdapter.items.size() > selectedIndex) {
                    if (soundAdapter.items.get(selectedIndex) instanceof MediaEntry) {
                        MediaEntry item = (MediaEntry) soundAdapter.items.get(selectedIndex);
                        item.playing = false;
                    }
                }
            }
        }
        instance.refreshVisibleItems();
    }

    /**
     * Ends a list request that failed: the spinners stop, the list in place shows again, paging may
     * ask again, and a message, when given, says so.
     */
    private void endListRequest(final String message) {
        runOnUiThread(() -> {
            isLoadingMore = false;
            swipeRefresh.setRefreshing(false);
            waitProgress.setVisibility(View.INVISIBLE);
            loadingProgress.setVisibility(View.GONE);
            findViewById(R.id.loading_text).setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            // A null message ends quietly. The parse-failure paths pass null because they have
            // already shown their own snackbar.
            if (message != null)
                showSnackbar(message);
        });
    }

    public void showSnackbar(String message) {
        // Anchored to player_view. The "" + concatenation turns a null message into the text
        // "null" instead of failing.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.player_view), "" + message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    // Shows the text in a MessageDialog built like the VIP info dialog.
    public void showMessage(String message) {
        MessageDialog dlg = new MessageDialog(instance, "", message, 0, getString(R.string.anladim), 4, "-");
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The dialog is built either way but shown only while the activity is visible.
        if (isVisible)
            dlg.show();
    }
    /**
     * Asks the consent SDK for the current status and acts on the reply. Ads may proceed when a
     * status has been chosen or the location is outside the EEA, which loads interstitials, then
     * the list and banner. UNKNOWN inside the EEA shows the consent form, and a failed update
     * loads the list without ads.
     */
    public void checkConsentStatus(){

        String[] publisherIds = { "YOUR_PUBLISHER_ID" };
        // The listener's callbacks may arrive off the UI thread, so menu and ad work below is
        // wrapped in runOnUiThread.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                instance.runOnUiThread(new Runnable() {
                    public void run() {
                        // The revoke-consent menu item is shown exactly when
                        // consentInformation.isRequestLocationInEeaOrUnknown() is true. The same
                        // value decides below whether ads may load without a form.
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            instance.navigationView.getMenu().findItem(R.id.nav_revoke_consent).setVisible(true);
                        } else {
                            instance.navigationView.getMenu().findItem(R.id.nav_revoke_consent).setVisible(false);
                        }
                    }
                });

                // Read once here so the branch decision does not change if the SDK's answer
                // changes while the UI work runs.
                final boolean inEea=consentInformation.isRequestLocationInEeaOrUnknown();
                // Ads proceed without a form when the user has chosen either status, or when
                // consentInformation.isRequestLocationInEeaOrUnknown() is false. Only UNKNOWN
                // combined with it true reaches the form below.
                if (consentStatus.equals(ConsentStatus.NON_PERSONALIZED) || consentStatus.equals(ConsentStatus.PERSONALIZED) || !inEea) {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            // Both interstitials are created again on each pass, so a repeat check
                            // after the consent form replaces the earlier ones.
                            interstitialNormal = new InterstitialAd(instance);
                            interstitialHigh = new InterstitialAd(instance);
                            interstitialNormal.setAdUnitId(Constants.bannerAdId);
                            interstitialHigh.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                            // Checked again at this point because isAdsRemoved is set from an
                            // asynchronous purchase check and may have turned true since onCreate.
                            if (!isAdsRemoved) {
                                final Bundle adBundle = new Bundle();
                                if (consentInformation.getConsentStatus().equals(ConsentStatus.NON_PERSONALIZED)) {
                                    adBundle.putString("npa", "1");
                                }
                                // Both loads are posted to the main looper with a 1 ms delay
                                // instead of running inside this runnable.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        interstitialHigh.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adBundle).build());
                                        interstitialNormal.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adBundle).build());
                                    }
                                }, 1);


                                // Opening either interstitial loads the banner 100 ms later,
                                // unless ads have been removed by then. Failures do nothing here
                                // and are handled by the five-second check.
                                interstitialHigh.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        // A load moves lastAdLoadTime forward, which keeps the
                                        // slow-connection snackbar in onCreate from showing.
                                        resetAdBlockerFlag(-100);
                                        lastAdLoadTime = System.currentTimeMillis();
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        if (!isAdsRemoved)
                                            new Handler(Looper.getMainLooper()).postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            Log.d("Test", "demolog onAdOpened inthigh loadbanner");
                                                            loadBannerAd();
                                                        }
                                                    },
                                                    100);

                                    }
                                });
                                interstitialNormal.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        resetAdBlockerFlag(-100);

                                        lastAdLoadTime = System.currentTimeMillis();
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        if (!isAdsRemoved)
                                            new Handler(Looper.getMainLooper()).postDelayed(
                                                    new Runnable() {
                                                        public void run() {
                                                            Log.d("Test", "demolog onAdOpened intnormal loadbanner");

                                                            loadBannerAd();
                                                        }
                                                    },
                                                    100);

                                    }
                                });
                                // Show whichever interstitial is ready after five seconds
                                new Handler(Looper.getMainLooper()).postDelayed(
                                        new Runnable() {
                                            public void run() {

                                                instance.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // interstitialHigh wins when both are ready. When
                                                        // one is shown, the list still loads at once and the
                                                        // banner waits for onAdOpened; when neither is
                                                        // ready, the branch below loads the list and the
                                                        // banner itself.
                                                        if (interstitialHigh.isLoaded()) {
                                                            Log.d("Test", "demolog interstitialAdHigh.isLoaded");
                                                            interstitialHigh.show();
                                                        } else if (interstitialNormal.isLoaded()) {
                                                            Log.d("Test", "demolog interstitialAd.isLoaded");
                                                            interstitialNormal.show();
                                                        } else {
                                                            Log.d("Test", "demolog isLoaded else");
                                                            // No interstitial is ready after five seconds. This
                                                            // path also clears the ad-blocker flag and counts as
                                                            // an ad time for the slow-connection check.
                                                            resetAdBlockerFlag(1);
                                                            lastAdLoadTime = System.currentTimeMillis();

                                                            // The search bar is hidden here; loadSounds shows it
                                                            // again if the reply enables search for this
                                                            // country.
                                                            findViewById(R.id.search_layout).setVisibility(View.GONE);
                                                            loadSounds();
                                                            loadBannerAd();
                                                            return;

                                                        }
                                                        findViewById(R.id.search_layout).setVisibility(View.GONE);
                                                        loadSounds();

                                                    }
                                                });


                                            }
                                        },
                                        5000);


                            } else {
                                // Ads were removed while the consent answer was on its way, so
                                // the list loads without them.
                                loadSounds();
                            }
                        }
                    });
                    // Set on the callback thread right after the UI runnable is queued, well
                    // before the five-second load, so that load finds it true and may request
                    // native ads.
                    adsEnabled=true;

                } else {
                    // A malformed URL leaves url null and the form is still built with it.
                    String strUrl = "http://privacypolicy.example/policy.html";
                    URL url = null;
                    try {
                        url = new URL(strUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    // The form offers personalized, non-personalized and ad-free choices, and its
                    // close callback decides what follows.
                    consentForm = new ConsentForm.Builder(MainActivity.instance, url)
                            .withListener(
                                    new ConsentFormListener() {
                                        @Override
                                        public void onConsentFormLoaded() {

                                            // Shown as soon as it has loaded; errors and the
                                            // opened event are not acted on.
                                            consentForm.show();
                                        }

                                        @Override
                                        public void onConsentFormError(String errorDescription) {

                                        }

                                        @Override
                                        public void onConsentFormOpened() {

                                        }

                                        @Override
                                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                            // Choosing ad-free opens the purchase dialog while the
                                            // activity is visible. Any other choice runs the check
                                            // again, which now finds a chosen status and takes the
                                            // ads branch.
                                            if (userPrefersAdFree) {
                                                PurchaseDialog purchaseDialog= new PurchaseDialog(instance, true);
                                                if (purchaseDialog.getWindow() != null) {
                                                    purchaseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                }
                                                if(isVisible)
                                                    purchaseDialog.show();

                                            }else {
                                                checkConsentStatus();
                                            }
                                        }
                                    })
                            .withPersonalizedAdsOption()
                            .withNonPersonalizedAdsOption()
                            .withAdFreeOption()
                            .build();
                    consentForm.load();
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Without a consent answer no ads are enabled, but the list still loads.
                loadSounds();
            }
        });

    }
    /**
     * The bitmap arrives asynchronously. A caller reading currentThumbnail right after this call
     * gets the value stored earlier; the callback hands the new one to the notification.
     */
    public void loadThumbnailBitmap(String thumbnail, final PlayerNotificationManager.BitmapCallback callback){
        Picasso.get().load(thumbnail).into(thumbnailTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                instance.currentThumbnail = bitmap;
                // The callback runs only on success. A failed load leaves currentThumbnail and the
                // notification icon as they were.
                callback.onBitmap(bitmap);

            }

            @Override
            public void onPrepareLoad(Drawable errorDrawable) {

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

        });
    }
    /**
     * Rebinds the visible rows of the current list, plus the row above them and up to two rows
     * below, on the UI thread. soundAdapter is used whenever it is non-null, and songAdapter
     * otherwise.
     */
    public void refreshVisibleItems(){
        // Any exception thrown while posting is swallowed, so the method never fails for its
        // caller.
        try {
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    if (soundAdapter != null) {
                        if (resultList != null) {
                            RecyclerView.LayoutManager manager = resultList.getLayoutManager();
                            if (manager != null) {
                                int childCount = manager != null ? manager.getChildCount() : 0;

                                // Example: first visible row 5 with 6 rows on screen and 20 items.
                                // The start drops to 4, and 20 ≥ 4 + 6 + 2 gives updateCount 2, so
                                // rows 4 through 11 are rebound.
                                int firstVisibleItem = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                                if (firstVisibleItem > 0)
                                    firstVisibleItem--;
                                // Also refresh up to two rows past the visible ones
                                int updateCount = 0;
                                if (soundAdapter.items.size() >= firstVisibleItem + childCount + 2) {
                                    updateCount = 2;
                                } else if (soundAdapter.items.size() >= firstVisibleItem + childCount + 1) {
                                    updateCount = 1;
                                }
                                // The count is childCount plus the extra rows, and the size checks
                                // keep the range inside the list.
                                soundAdapter.notifyItemRangeChanged(firstVisibleItem, childCount + updateCount);
                            }
                        }
                    } else {
                        // Same range rule applied to songAdapter when no sounds adapter exists.
                        if (resultList != null) {
                            RecyclerView.LayoutManager manager = resultList.getLayoutManager();
                            if (manager != null) {
                                int childCount = manager != null ? manager.getChildCount() : 0;

                                int firstVisibleItem = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                                if (firstVisibleItem > 0)
                                    firstVisibleItem--;
                                int updateCount = 0;
                                if (songAdapter.items.size() >= firstVisibleItem + childCount + 2) {
                                    updateCount = 2;
                                } else if (songAdapter.items.size() >= firstVisibleItem + childCount + 1) {
                                    updateCount = 1;
                                }
                                songAdapter.notifyItemRangeChanged(firstVisibleItem, childCount + updateCount);
                            }
                        }
                    }
                }
            });
        } catch(Exception e){}

    }
    /**
     * Fetches static/sounds.js. Its reply carries the sound list and the search and country
     * settings, stored in the fields before anything else. A country outside soundsCountryCodes is
     * handed to loadSongs; otherwise a new BannerContentAdapter replaces the list. A reply that
     * cannot be read reloads once and then gives up.
     */
    public void loadSounds() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                // Clearing the search text also means the text watcher asks for no suggestions,
                // since the length drops below 2.
                searchInput.setText("");
                hintText.setVisibility(View.INVISIBLE);
                resultList.setVisibility(View.INVISIBLE);
                waitProgress.setVisibility(View.VISIBLE);
            }
        });
        JsonObject json = new JsonObject();
        Request request = RequestBuilder.buildApiRequest("static/sounds.js", RequestBody.create(Constants.JSON_MEDIA_TYPE, json.toString()), Constants.METHOD.GET);
        Log.d("DEMO LOG", "Request URL: " + request.url().toString());
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "Error: " + e.getMessage());
                endListRequest(getString(R.string.errorunkown));
            }



            @Override
            public void onResponse(Call call, Response response) throws IOException {

                boolean success = true;
                List<Object> sounds = new ArrayList<>();
                try {
                    String body = response.body().string().replace("\n", "");
                    Log.d("", "json");
                    Log.d("", ">" + body);
                    Gson gson = new Gson();
                    Log.d("", "" + body.toString());
                    SongsModel songsModel = gson.fromJson(body, SongsModel.class);
                    SongModel[] returnedSounds = songsModel.data;
                    // The settings are stored before the country test, so a reply that routes to
                    // loadSongs still updates searchScript and the country lists.
                    searchEnabled=songsModel.searchOn;
                    searchScript=songsModel.searchJs;
                    searchCountryCodes=songsModel.searchAvailableCCodes;
                    soundsCountryCodes=songsModel.soundsCCodes;
                    Log.d("DEMO LOG", "soundsCCodes soundsCCodes: " + soundsCountryCodes);
                    Log.d("DEMO LOG", "soundsCCodes cCode: " + countryCode);
                    Log.d("DEMO LOG", "soundsCCodes soundsCCodes: " + soundsCountryCodes);
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            // The search bar shows only when search is on and the country is not a
                            // sounds country; searchCountryCodes is not consulted here.
                            if(!searchEnabled||soundsCountryCodes.contains(countryCode)) {
                                findViewById(R.id.search_layout).setVisibility(View.GONE);
                            }else{
                                findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Countries without sounds get the song list instead
                    if (!soundsCountryCodes.contains(countryCode)) {
                        // The return skips the success block below, so loadSongs alone builds the
                        // list for this request.
                        loadSongs();
                        return;
                    }else{
                        for (int index = 0; index < returnedSounds.length; index++) {
                            String title = returnedSounds[index].title;
                            String url = returnedSounds[index].audio;
                            String thumbnail = returnedSounds[index].thumbnail;
                            String durationString = returnedSounds[index].time;
                            // Sounds keep their reply index as position until native ads shift
                            // them.
                            MediaEntry sound = new MediaEntry(url, title, thumbnail, durationString, index);
                            sounds.add(sound);
                        }

                        if(!isAdsRemoved&&adMode==2&&adsEnabled)
                            loadNativeAds(true);
                    }
                } catch (Exception e) {
                    success = false;
                    instance.runOnUiThread(new Runnable() {
                        public void run() {

                            instance.showSnackbar(getString(R.string.errorunkown));
                        }
                    });
                    // A parse failure reloads once; a second one in a row ends the request.
                    if (soundsReloaded) {
                        // Second unreadable reply in a row: the spinners stop and the old list
                        // shows again, with no third request.
                        endListRequest(null);
                    } else {
                        soundsReloaded = true;
                        loadSounds();
                    }

                }
                if (success) {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            // A list that displays resets both reload flags, so a later failure
                            // gets its one retry again.
                            soundsReloaded = songsReloaded = false;
                            swipeRefresh.setRefreshing(false);
                            resultList.setVisibility(View.VISIBLE);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                            // A new adapter and layout manager replace whatever list was showing,
                            // search results included.
                            soundAdapter = new BannerContentAdapter(instance, R.layout.sound_list_item, sounds, instance);
                            resultList.setLayoutManager(layoutManager);
                            resultList.setAdapter(soundAdapter);
                            DividerItemDecoration itemDecorator = new DividerItemDecoration(resultList.getContext(), DividerItemDecoration.VERTICAL);
                            itemDecorator.setDrawable(instance.getResources().getDrawable(R.drawable.dividerrv));
                            resultList.addItemDecoration(itemDecorator);
                            waitProgress.setVisibility(View.INVISIBLE);
                            resultList.clearOnScrollListeners();
                                loadingProgress.setVisibility(View.GONE);
                            findViewById(R.id.loading_text).setVisibility(View.GONE);

                        }
                    });
                }
            }
        });
    }
    /**
     * Fetches static/songs.js and shows it as a new ContentAdapter of DownloadEntry rows, marking
     * songs already saved on disk. It mirrors loadSounds but reads no settings, and it is reached
     * when the country is not a sounds country.
     */
    public void loadSongs() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                searchInput.setText("");
                hintText.setVisibility(View.INVISIBLE);
                resultList.setVisibility(View.INVISIBLE);
                waitProgress.setVisibility(View.VISIBLE);
            }
        });
        JsonObject json = new JsonObject();
        Request request = RequestBuilder.buildApiRequest("static/songs.js", RequestBody.create(Constants.JSON_MEDIA_TYPE, json.toString()), Constants.METHOD.GET);
        Log.d("DEMO LOG", "Request URL: " + request.url().toString());
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "Error: " + e.getMessage());
                endListRequest(getString(R.string.errorunkown));
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {

                boolean success = true;
                List<Object> songs = new ArrayList<>();
                try {
                    String body = response.body().string().replace("\n", "");
                    Log.d("", "jsonm");
                    Log.d("", ">" + body);
                    Gson gson = new Gson();
                    Log.d("", "" + body.toString());
                    SongsModel songsModel = gson.fromJson(body, SongsModel.class);
                    SongModel[] returnedSongs = songsModel.data;
                    // Same disk probe as searchSongs. Positions start at 0 because this always
                    // builds a fresh list.
                    for (int index = 0; index < returnedSongs.length; index++) {
                        String title = returnedSongs[index].title;
                        String url = returnedSongs[index].audio;
                        String thumbnail = returnedSongs[index].thumbnail;
                        String durationString = returnedSongs[index].time;
                        String videoUrl = returnedSongs[index].video;
                        String videoPath = "";
                        String musicPath = "";
                        if (hasStoragePermission()) {
                            File folder = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES), getString(R.string.foldervideos));
                            if (!folder.exists())
                                folder.mkdirs();

                            File videoFile = new File(folder, title.replaceAll("[^\\p{L}\\p{N}\\-_ ()]", "") + ".mp4");
                            videoPath = videoFile.exists() ? videoFile.getAbsolutePath() : "";

                            File browseFolder = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MUSIC), getString(R.string.foldermusics));
                            if (!browseFolder.exists())
                                browseFolder.mkdirs();
                            File mp3File = new File(browseFolder, title.replaceAll("[^\\p{L}\\p{N}\\-_ ()]", "") + ".mp3");
                            musicPath = mp3File.exists() ? mp3File.getAbsolutePath() : "";
                        }
                        DownloadEntry song = new DownloadEntry(title, thumbnail, durationString, url, videoUrl, index, musicPath, videoPath);
                        songs.add(song);
                    }
                    // Native ads are requested before the list is shown; they are inserted when
                    // they load.
                    if(!isAdsRemoved&&adMode==2&&adsEnabled)
                        loadNativeAds(false);
                } catch (Exception e) {
                    success = false;
                    instance.runOnUiThread(new Runnable() {
                        public void run() {

                            instance.showSnackbar(getString(R.string.errorunkown));
                        }
                    });
                    // A parse failure here switches to the sounds request, which may route back to
                    // songs depending on the country lists. A second one in a row ends the request.
                    if (songsReloaded) {
                        // Only the second failure in a row ends the request; the first goes to
                        // loadSounds with the flag set.
                        endListRequest(null);
                    } else {
                        songsReloaded = true;
                        loadSounds();
                    }

                }
                if (success) {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            // Both reload flags are cleared once a list shows.
                            soundsReloaded = songsReloaded = false;
                            swipeRefresh.setRefreshing(false);
                            resultList.setVisibility(View.VISIBLE);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(instance);
                            songAdapter = new ContentAdapter(instance, R.layout.song_list_item, songs, instance);
                            resultList.setLayoutManager(layoutManager);
                            resultList.setAdapter(songAdapter);
                            DividerItemDecoration itemDecorator = new DividerItemDecoration(resultList.getContext(), DividerItemDecoration.VERTICAL);
                            itemDecorator.setDrawable(instance.getResources().getDrawable(R.drawable.dividerrv));
                            resultList.addItemDecoration(itemDecorator);
                            waitProgress.setVisibility(View.INVISIBLE);
                            resultList.clearOnScrollListeners();
                            loadingProgress.setVisibility(View.GONE);
                            findViewById(R.id.loading_text).setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the SimpleExoPlayer with an adaptive track selector, binds it to playerView and
     * attaches it to the notification manager. The listener keeps the player view and the
     * notification in step with the playback state.
     */
    void setupPlayer() {
        //Initialize the player

        DefaultBandwidthMeter bandwidthMeter=new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // Called from onCreate after notificationManager exists, because the last step of this
        // method hands the player to it.
        player = ExoPlayerFactory.newSimpleInstance(instance, trackSelector);

        playerView.setPlayer(player);

        player.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Playback that reaches its end hides the view and runs the full stopPlayback
                // reset.
                if (playbackState == Player.STATE_ENDED) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            playerView.setVisibility(View.GONE);

                        stopPlayback();
                        }
                    });

                } else if (playbackState == Player.STATE_READY) {
                    // While paused the notification is not ongoing, so the user can swipe it away;
                    // while playing it stays.
                    notificationManager.setOngoing(playWhenReady);
                    player.setPlayWhenReady(playWhenReady);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            playerView.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (playbackState == Player.STATE_BUFFERING) {
                    // The player view is shown from buffering onward, so it appears before audio
                    // starts.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            playerView.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

                // Only source errors, such as an unreachable stream, stop playback; other error
                // types are left as they are.
                if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            playerView.setVisibility(View.GONE);

                            stopPlayback();
                        }
                    });

                }
            }
        });
        notificationManager.setPlayer(player);
    }


    /**
     * Reads ad mode, consent result, country and the ad-blocker flag from the preferences named
     * after the app. It then starts a purchase lookup whose callback may set isAdsRemoved later.
     */
    public void loadPreferences() {
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), 0);
        adBlockerDetectedBefore=prefs.getBoolean("adBlockerDetectedBefore",false);
        // Any stored value other than "2" selects mode 1, which disables ads.
        String ads=prefs.getString("ads","2");
        if (ads.equals("2"))
            adMode=2;
        else
            adMode=1;



        gdprResult= prefs.getBoolean("result_gdpr", false);
        // Without a stored "ccode" the country is "TR", which the default lists treat as a search
        // country and not a sounds country.
        countryCode=prefs.getString("ccode","TR");

        final String prefVal = "isAdsRemoved";

        com.revenuecat.purchases.l.i().b(new com.revenuecat.purchases.a.c() {

            @Override
            public void a(com.revenuecat.purchases.k purchaserInfo) {
                // When purchaserInfo.c() contains "PRO" or "PROANNUAL", isAdsRemoved becomes true
                // and "isAdsRemoved" is stored as true. Otherwise only the stored value is reset
                // to false and the field keeps its value. A null argument changes nothing.
                if (purchaserInfo != null) {
                    if (purchaserInfo.c().contains("PRO")) {
                        isAdsRemoved =true;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(prefVal, true);
                        editor.apply();
                    } else if (purchaserInfo.c().contains("PROANNUAL")) {
                        isAdsRemoved =true;

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(prefVal, true);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(prefVal, false);
                        editor.apply();
                    }

                }

            }

            // The error callback does nothing, so on error isAdsRemoved stays false for this
            // launch.
            @Override
            public void a(m error) {


            }
        });
    }
    /**
     * Counts successful downloads in preferences and offers the rating dialog at set counts while
     * the user has not rated.
     */
    public void incrementDownloadCountAndPrompt() {

        MainActivity activity = MainActivity.instance;
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = MainActivity.instance.getSharedPreferences(MainActivity.instance.getString(R.string.app_name), MODE_PRIVATE).edit();
        int downloadCount=prefs.getInt("downloadCount",0);
        boolean isRated=prefs.getBoolean("rated_already",false);
        // Example: counts 3, 23 and 43 give downloadCount % 20 == 3 and show the dialog; counts 1,
        // 2, 4 and 20 do not.
        downloadCount++;
        editor.putInt("downloadCount",downloadCount);
        editor.apply();
        // Ask for a rating on the 3rd download and every 20 downloads after that
        if(!isRated&&downloadCount%20==3){
            // The dialog is posted to the UI thread, so the method can be called from a download's
            // worker thread.
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    RateDialog2 rateDialog=new RateDialog2(instance);
                    Window window = rateDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.setGravity(Gravity.CENTER);
                    }
                    rateDialog.show();
                }
            });
        }
    }

    /**
     * While "dontShowAgain" is false, back shows the exit dialog and nothing else. After that, a
     * second press within 2800 ms exits, and a first press shows the tap-again snackbar 800 ms
     * later.
     */
    @Override
    public void onBackPressed() {

        final SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        boolean dontShowAgain = prefs.getBoolean("dontShowAgain", false);
        if (!dontShowAgain) {
            if (exitDialog.getWindow() != null) {
                exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            if(isVisible)
                exitDialog.show();
            return;
        }

        // Example: a press at t = 0 stores 0; a press at t = 2000 satisfies 0 + 2800 > 2000 and
        // exits, while one at t = 3000 starts the wait over.
        if (lastBackPressTime + 2800 > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        } else {
            final Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            showSnackbar(getString(R.string.exit_tap));

                        }
                    });
                }
            }, 800);
        }
        // Only presses that did not exit reach this line, so the window is measured from the
        // previous non-exiting press.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Dispatches the title button and the remove-ads card; other view ids fall through with no
     * action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title button reloads the default list, and loadSounds routes it to songs for
            // countries without sounds.
            case R.id.titlebutton:
                Bundle bundle = new Bundle();
                bundle.putBoolean("tıkladı", true);
                instance.analytics.logEvent("title_butona_tıklama", bundle);
                loadSounds();
                break;
            // Without the purchase the card opens the purchase dialog and stops the shake loop.
            // With it, the card looks up the expiry date and shows it in a VIP dialog.
            case R.id.remove_ads_actionbar:
                if (!isAdsRemoved) {
                    Bundle bnd = new Bundle();
                    bnd.putBoolean("satın_alma_sayfası_gösterildi", true);
                    bnd.putBoolean("kalan_süre_sayfası", false);
                    instance.analytics.logEvent("reklam_istemiyorum_butonu_tıklama", bnd);
                    removeAdsShown=true;
                    PurchaseDialog purchaseDialog = new PurchaseDialog(instance, false);
                    if (purchaseDialog.getWindow() != null) {
                        purchaseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    }
                    if (isVisible)
                        purchaseDialog.show();

                } else {

                    Bundle bnd = new Bundle();
                    bnd.putBoolean("satın_alma_sayfası", false);
                    bnd.putBoolean("kalan_süre_sayfası", true);
                    instance.analytics.logEvent("reklam_istemiyorum_butonu_tıklama", bnd);
                    com.revenuecat.purchases.l.i().b(new com.revenuecat.purchases.a.c() {

                        @Override
                        public void a(com.revenuecat.purchases.k purchaserInfo) {
                            if (purchaserInfo != null) {
                                if (purchaserInfo.c().contains("PRO")) {
                                    // The expiry is the Date held under the same key in
                                    // purchaserInfo.d(), shown as dd/MM/yyyy HH:mm in the device's
                                    // default time zone. "PRO" is tested first, so it wins if both
                                    // keys are present.
                                    Date expDate=((Date)purchaserInfo.d().get("PRO"));
                                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                    TimeZone tz = TimeZone.getDefault();
                                    formatter.setTimeZone(tz);
                                    String dateStr = formatter.format(expDate);
                                    MessageDialog dlg = new MessageDialog(instance, "" , instance.getString(R.string.vip_info) + dateStr.toString(), 0, instance.getString(R.string.anladim), 4, instance.getString(R.string.vip_about));
                                    if (dlg.getWindow() != null) {
                                        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    }
                                    if (!isVisible)
                                        return;
                                    dlg.show();
                                } else if (purchaserInfo.c().contains("PROANNUAL")) {
                                    Date expDate=((Date)purchaserInfo.d().get("PROANNUAL"));
                                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                    TimeZone tz = TimeZone.getDefault();
                                    formatter.setTimeZone(tz);
                                    String dateStr = formatter.format(expDate);
                                    MessageDialog dlg = new MessageDialog(instance, "" , instance.getString(R.string.vip_info) + dateStr.toString(), 0, instance.getString(R.string.anladim), 4, instance.getString(R.string.vip_about));
                                    if (dlg.getWindow() != null) {
                                        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    }
                                    if (!isVisible)
                                        return;
                                    dlg.show();
                            }
                                else {
                                    // Neither key present: no dialog is shown.
                                    return;
                                }

                            }

                        }

                        // Errors from the lookup show a toast on the UI thread.
                        @Override
                        public void a(m error) {
                            instance.runOnUiThread(new Runnable() {
                                public void run(){
                                Toast.makeText(instance, R.string.error_sub_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });

                }
                break;

        }

    }

    /**
     * Builds the screen in a fixed order: instance and preferences first, then views and
     * listeners, the notification manager, the player, and finally either the consent check or a
     * direct list load. Later steps depend on the earlier ones being in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before loadPreferences because the purchase callback and resetAdBlockerFlag read
        // preferences through instance.
        instance = this;
        analytics = FirebaseAnalytics.getInstance(this);
        loadingProgress=findViewById(R.id.loading_progress);
        loadingProgress.clearAnimation();
        loadingProgress.setVisibility(View.GONE);
        removeAdsCard=findViewById(R.id.remove_ads_actionbar);
        removeAdsCard.setOnClickListener(this);
        loadPreferences();

        // The clients exist before any path below can start a request.
        httpClient = HttpClientFactory.createClient();
        backupHttpClient = HttpClientFactory.createLightClient();
        resultList = findViewById(R.id.result_list);
        // With no item animator, the many notifyItemRangeChanged calls rebind rows in place
        // without change animations.
        resultList.setItemAnimator(null);
        waitProgress = findViewById(R.id.waitProgress);
        firstLayout = findViewById(R.id.firstLayout);
        hintText = findViewById(R.id.hintText);
        hintText.setVisibility(View.VISIBLE);
        waitProgress.setVisibility(View.VISIBLE);
        titleButton=findViewById(R.id.titlebutton);
        titleButton.setOnClickListener(instance);
        // loadSounds, which the ads-off path below calls at once, clears the search field.
        searchInput=findViewById( R.id.etSearch);
        // searchEnabled is still false at this point, so the search bar starts hidden until a
        // sounds reply turns it on.
        if(!searchEnabled)
            findViewById(R.id.search_layout).setVisibility(View.GONE);
        resultList.setVisibility(View.INVISIBLE);
        swipeRefresh = findViewById(R.id.simpleSwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(instance);
        // Built once and reused by each back press that shows the exit dialog.
        exitDialog = new RateDialog(instance);

        playerView = findViewById(R.id.player_view);
        playerView.setVisibility(View.GONE);

        closeButton = findViewById(R.id.close_tv);
        songNameView = findViewById(R.id.exo_player_song_name);
        closeButton.setClickable(true);
        drawerLayout = findViewById(R.id.drawer_layout);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });
        navigationView=findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(instance);

        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Before Android P the drawer icon is scaled from the bitmap by screen density: width 150
        // × xdpi / 720 and height 300 × ydpi / 1280. Example: xdpi 360 and ydpi 320 give a 75 × 75
        // pixel icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            DisplayMetrics displayMetrics = instance.getResources().getDisplayMetrics();
            Drawable d = getResources().getDrawable(R.drawable.drawermenu);
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            Drawable dr = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (150 * (displayMetrics.xdpi / 720)), (int) (300 * (displayMetrics.ydpi / 1280)), true));

            actionBar.setHomeAsUpIndicator(dr);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.baseline_menu_white_48);
        }
        if (adMode==2&&adsEnabled)
            loadBannerAd();
        // Ad users see the remove-ads card as it is; VIP users see it reworked with the happy
        // emoji, the VIP text and no second line, and the consent menu item is hidden.
        if (!isAdsRemoved) {
            removeAdsCard.setVisibility(View.VISIBLE);
        }
        else{
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    instance.navigationView.getMenu().findItem(R.id.nav_revoke_consent).setVisible(false);
                    ((ImageView)removeAdsCard.findViewById(R.id.emoji)).setImageResource(R.drawable.happy);
                    ((TextView)removeAdsCard.findViewById(R.id.ilksatir)).setText(instance.getString(R.string.vip_mode));
                    removeAdsCard.findViewById(R.id.ikincisatir).setVisibility(View.GONE);
                    removeAdsCard.setVisibility(View.VISIBLE);
                }
            });

        }
        // createWithNotificationChannel registers the app-name channel and the notification under
        // notificationId. PlayerNotificationProvider supplies its title, icon and tap intent.
        notificationManager =
                PlayerNotificationManager.createWithNotificationChannel(
                        this,
                        getString(R.string.app_name),
                        R.string.app_name,
                        notificationId,
                        new PlayerNotificationProvider());

        // A zero fast-forward increment removes the fast-forward action from the notification.
        notificationManager.setFastForwardIncrementMs(0);
        notificationManager.setOngoing(true);
        notificationManager.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationStarted(int notificationId, Notification notification) {
            }

            @Override
            public void onNotificationCancelled(int notificationId) {
            }
        });
        // Must come after notificationManager is built, since setupPlayer ends by handing the
        // player to it.
        setupPlayer();
        player.setPlayWhenReady(true);
        // Ads path: consent first, whose callback loads the list after its five-second
        // interstitial wait. Otherwise the search bar is hidden and the list loads at once.
        if(!isAdsRemoved&&adMode==2) {
            consentInformation = ConsentInformation.getInstance(instance);
            final Animation shake = AnimationUtils.loadAnimation(instance, R.anim.shake);
            final Handler handler = new Handler(Looper.getMainLooper());
            // Shake the remove-ads card every ten seconds until it has been tapped
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The loop reschedules itself only while the card is visible and untapped;
                    // once either condition fails, it stops for good.
                    if(removeAdsCard.getVisibility()==View.VISIBLE&&!removeAdsShown){
                        removeAdsCard.startAnimation(shake);
                        handler.postDelayed(this, 10000);
                    }
                }
            }, 10000);
            checkConsentStatus();
        }else{
            findViewById(R.id.search_layout).setVisibility(View.GONE);
            loadSounds();
        }
        // Starting point for the slow-connection check: an interstitial load or the
        // no-interstitial fallback moves this time forward.
        lastAdLoadTime = System.currentTimeMillis();
        new Handler(MainActivity.this.getMainLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        instance.runOnUiThread(new Runnable() {
                            public void run() {

                                // Example: onCreate at t = 0 and no later update, so at t ≈ 10000
                                // the test 9950 < 10000 holds and the snackbar shows if ads are
                                // active. An interstitial load at t = 3000 gives 12950, and no
                                // snackbar shows.
                                if (lastAdLoadTime +9950 < System.currentTimeMillis()) {
                                    if (!isAdsRemoved&&adMode==2&&adsEnabled) {
                                        instance.showSnackbar(getString(R.string.slow_internet_wait));
                                    }
                                }
                            }
                        });
                    }
                },
                10000);
        searchButton= findViewById(R.id.btSearch);
        searchButton.setClickable(true);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Keeps ASCII letters, digits, '-', '_', the Turkish letters listed, spaces, '+',
               // '?' and '=', then turns spaces into '+'. Example: "a b!" becomes "a+b".
               final String query=searchInput.getText().toString().replaceAll("[^a-zA-Z0-9\\-_şıüöğçİŞĞÜÇÖ +?=]", "").replace(" ", "+");
                // Empty input or one or two spaces becomes "", "+" or "++" and reloads the default
                // list instead of searching.
                if (query.equals("")||query.equals("+")||query.equals("++")){
                            loadSounds();
                }else
                searchSongs(query,1);
                hideKeyboard(instance);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action runs the same search as the button and also closes
                // the suggestion dropdown; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String query=v.getText().toString().replaceAll("[^a-zA-Z0-9\\-_şıüöğçİŞĞÜÇÖ +?=]", "").replace(" ", "+");
                    if (query.equals("")||query.equals("+")||query.equals("++")){
                        loadSounds();
                    }else
                        searchSongs(query,1);
                    hideKeyboard(instance);
                    searchInput.dismissDropDown();
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Each change leaving at least 2 characters sends a suggestion request, including
                // text set by a suggestion click.
                if (searchInput.getText().length()>1)
                    searchSuggestions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // A position past the suggestion array falls back to the first suggestion; any
                    // exception, such as a missing array, is swallowed and nothing is searched.
                    if(suggestions.length>position)
                           searchInput.setText(suggestions[position]);
                    else
                            searchInput.setText(suggestions[0]);

                    final String query=searchInput.getText().toString().replaceAll("[^a-zA-Z0-9\\-_şıüöğçİŞĞÜÇÖ +?=]", "").replace(" ", "+");

                    searchSongs(query,1);
                    hideKeyboard(instance);
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Supplies the media notification's icon, title, text and tap intent. Each entry is looked up
     * at selectedIndex in the adapter picked by the same country rule as the list, with the small
     * logo or an empty title when nothing matches.
     */
    private class PlayerNotificationProvider implements PlayerNotificationManager.MediaDescriptionAdapter {



        @Override
        public Bitmap getCurrentLargeIcon(Player player, final PlayerNotificationManager.BitmapCallback callback) {

            // Sounds country with a valid index: a MediaEntry row returns the current thumbnail
            // and starts loading its own. An ad row at that index gets the logo.
            if(soundsCountryCodes.contains(countryCode) && soundAdapter!=null && soundAdapter.items!=null
                    && soundAdapter.items.size()>selectedIndex)
            {
                if (soundAdapter.items.get(selectedIndex) instanceof MediaEntry) {
                    MediaEntry song = (MediaEntry) soundAdapter.items.get(selectedIndex);
                    loadThumbnailBitmap(song.thumbnail, callback);
                    return instance.currentThumbnail;
                }
                Resources res = getResources();
                Drawable images = res.getDrawable(R.drawable.logosmall);
                Bitmap thumbnail = ((BitmapDrawable) images).getBitmap();
                return thumbnail;
            }
            // Song path, also reached by a sounds country with no usable sounds list when
            // songAdapter has a row at the index.
            if (songAdapter!=null && songAdapter.items!=null && songAdapter.items.size()>selectedIndex){
                if(songAdapter.items.get(selectedIndex) instanceof DownloadEntry) {
                    DownloadEntry songEntry=(DownloadEntry)songAdapter.items.get(selectedIndex);
                    loadThumbnailBitmap(songEntry.thumbnail, callback);
                    return instance.currentThumbnail;
                }
                Resources res = getResources();
                Drawable images = res.getDrawable(R.drawable.logosmall);
                Bitmap thumbnail = ((BitmapDrawable) images).getBitmap();
                return thumbnail;
            }
            // No list holds selectedIndex, so the logo is used.
            Resources res = getResources();
            Drawable images = res.getDrawable(R.drawable.logosmall);
            Bitmap thumbnail = ((BitmapDrawable) images).getBitmap();
            return thumbnail;
        }

        @Override
        public String getCurrentContentTitle(Player player) {
            // Any missing adapter, items list, index or entry type yields an empty title rather
            // than an exception.
            if(soundsCountryCodes.contains(countryCode))
            {
                if(soundAdapter!=null){
                    if(soundAdapter.items!=null){
                        if(soundAdapter.items.size()>selectedIndex){
                            if (soundAdapter.items.get(selectedIndex) instanceof MediaEntry) {
                                MediaEntry soundEntry=(MediaEntry)soundAdapter.items.get(selectedIndex);
                                return soundEntry.title;
                            }else{
                                return "";
                            }
                        }else{
                            return "";
                        }
                    }else{
                        return "";
                    }
                }else{
                    return "";
                }
            }else{
                if (songAdapter!=null){
                    if(songAdapter.items!=null){
                        if(songAdapter.items.size()>selectedIndex){
                            if(songAdapter.items.get(selectedIndex) instanceof DownloadEntry) {
                                DownloadEntry songEntry=(DownloadEntry)songAdapter.items.get(selectedIndex);
                                return songEntry.title;
                            }else{
                                return "";
                            }
                        }else{
                            return "";
                        }
                    }else{
                        return "";
                    }
                }else{
                    return "";
                }
            }
        }

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            Intent intent = new Intent(instance, notificationToMainActivity.class);
            // Request code 0 and no flags, so the tap opens notificationToMainActivity.
            return PendingIntent.getActivity(instance, 0, intent, 0);
        }

        /**
         * The second line of the notification shows the app name, not the entry.
         */
        @Override
        public String getCurrentContentText(Player player) {
            return getString(R.string.app_name);
        }
    }


    /**
     * No menu is inflated; returning true still lets onOptionsItemSelected receive the home
     * button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The notification is detached before player.release() is called.
        notificationManager.setPlayer(null);
        player.release();
    }

    /**
     * The home button opens the drawer; every item returns true, so no further handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;

        // NotificationKillerService is started each time the activity pauses.
        startService(new Intent(this, NotificationKillerService.class));
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    /**
     * Pull-to-refresh reloads the default list, which loadSounds may route to songs by country.
     */
    @Override
    public void onRefresh() {
        loadSounds();
    }

    /**
     * Handles request code 1, the storage request. On a grant it resumes the download that asked
     * for it; on a denial it shows a toast that depends on whether Android would show a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resume the download that asked for the permission
                if (soundDownloadView != null || songDownloadView != null) {
                    // The stored holder is chosen by the country rule: a sounds country restarts
                    // the sound holder's entry, and any other country runs the song task on the
                    // thread pool.
                    if(instance.soundsCountryCodes.contains(instance.countryCode)) {
                        final MediaEntry entry = instance.soundDownloadView.song;
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundDownloadView.startDownload(entry);
                            }
                        });
                    }else{
                        final DownloadEntry entry = instance.songDownloadView.item;
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // hasPendingRequest tells an MP3 request from an MP4 one.
                                (hasPendingRequest ? new DownloadViewHolder.Mp3DownloadTask(entry, songDownloadView, 0)
                                        : new DownloadViewHolder.Mp4DownloadTask(entry, songDownloadView, 0)).
                                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        });
                    }
                }
            } else {
                // shouldShowRequestPermissionRationale is false after "don't ask again", so that
                // case gets the message pointing to settings, and a plain denial gets the
                // permission-needed message.
                Toast.makeText(instance, ActivityCompat.shouldShowRequestPermissionRationale(instance,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ? instance.getString(R.string.permissionneeded) : instance.getString(R.string.permissionsettings), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks the activity visible again so dialogs can be shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }
}
