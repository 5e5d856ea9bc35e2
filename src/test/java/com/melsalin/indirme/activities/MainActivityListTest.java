/*
 * Robolectric tests of MainActivity's list screen against StubServers: they open the screen as the
 * splash leaves it, wait with TestSupport.run while network and ad work runs on real threads, and
 * check adapters, rows, native ad slots, paging, search, suggestions and error snackbars.
 * settled() is the shared wait: the list is shown and its first item is a UnifiedNativeAd, and any
 * snackbar seen on the way is noted in snack. Hit counts read before an action and compared after
 * it show how many requests that action made. Picasso's provider is registered before each test
 * and entitlements are cleared after it.
 */
package com.melsalin.indirme.activities;

import static com.melsalin.indirme.TestSupport.prefs;
import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.jalmevik.b1appybird.Start;
import com.melsalin.indirme.R;
import com.melsalin.indirme.TestSupport;
import com.melsalin.indirme.adapters.BannerContentAdapter;
import com.melsalin.indirme.adapters.ContentAdapter;
import com.melsalin.indirme.models.DownloadEntry;
import com.melsalin.indirme.models.MediaEntry;
import com.melsalin.indirme.views.DownloadViewHolder;
import com.melsalin.indirme.views.DownloadViewHolder2;
import com.revenuecat.purchases.l;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityListTest {
    @Rule
    public StubServers servers = new StubServers("TR");
    /**
     * Replaced by each open or buildActivity call; helpers below always read the latest screen.
     */
    private MainActivity main;
    /**
     * Last snackbar text seen; it is only overwritten when a snackbar is present, so tests set it
     * to null before waiting for a new one.
     */
    private String snack;

    @Before
    public void setUp() {
        TestSupport.setupPicasso();
    }

    @After
    public void tearDown() {
        // Removes the PRO entitlement some tests set, so the next test starts with ads enabled.
        l.setEntitlementsForTest(Collections.emptyMap());
    }

    /** Opens the main screen as the splash leaves it (consent answered) and waits for the list with its native ads. */
    private void open(String country) throws InterruptedException {
        // startMain returns once rows show, but native ads can land later, hence the second wait.
        main = TestSupport.startMain(country);
        assertTrue(settled());
    }

    private boolean listShown() {
        RecyclerView list = main.resultList;
        return list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }

    private List<Object> items() {
        RecyclerView.Adapter<?> a = main.resultList.getAdapter();
        // The adapter type depends on the listing; both expose items, and the tests index items by
        // adapter position.
        return a instanceof ContentAdapter ? ((ContentAdapter) a).items : ((BannerContentAdapter) a).items;
    }

    /** Notes the snackbar's text if one shows. */
    private boolean snackbar() {
        // Only the first snackbar_text under the decor view is read.
        TextView t = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (t != null) snack = t.getText().toString();
        return t != null;
    }

    /** Runs until the list is shown with its native ads placed, noting any snackbar on the way. */
    private boolean settled() throws InterruptedException {
        return run(5000, () -> {
            snackbar();
            // The ad check separates rows being shown from ads being placed, since the list can
            // appear before the ads arrive.
            return listShown() && items().get(0) instanceof UnifiedNativeAd;
        });
    }

    /** The consent stand-in's stored answer. */
    private static SharedPreferences consent() {
        // Tests write consent_status PERSONALIZED here to start with consent already answered, and
        // clear the file to start with no answer.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    private ViewGroup adContainer() {
        return main.findViewById(R.id.adContainer);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
        // SwipeRefreshLayout offers no getter for its listener, so it is read by reflection to
        // trigger a refresh without a gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(main.findViewById(R.id.simpleSwipeRefreshLayout));
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private void search(String text) {
        main.searchInput.setText(text);
        main.findViewById(R.id.btSearch).performClick();
    }

    private RecyclerView.ViewHolder row(int position) throws InterruptedException {
        // Scrolling and then idling 200 ms lets layout bind the row;
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        main.resultList.scrollToPosition(position);
        run(200, () -> false);
        return main.resultList.findViewHolderForAdapterPosition(position);
    }

    /** A search reply of ten tracks. */
    private static String tracks() {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Ten entries, "Track 0" to "Track 9", all with time 03:00; with the two native ads a
            // page shows as 12 items.
            data.append(i == 0 ? "" : ",").append("{\"title\":\"Track ").append(i).append("\",\"time\":\"03:00\"}");
        }
        return "{\"data\":[" + data + "]}";
    }

    private static String listing(String soundsCCodes, boolean searchOn, String data) {
        return "{\"searchAvailableCCodes\":\"TR,AZ\",\"searchJs\":\"\",\"searchOn\":" + searchOn
                + ",\"soundsCCodes\":\"" + soundsCCodes + "\",\"data\":[" + data + "]}";
    }

    @Test
    public void startShowsDrawerIconAdsCardAndListAfterConsent() throws Exception {
        open("TR");
        assertNotNull(((Toolbar) main.findViewById(R.id.my_toolbar)).getNavigationIcon());
        assertEquals(View.VISIBLE, visibility(R.id.remove_ads_actionbar));
        assertEquals(View.VISIBLE, visibility(R.id.ikincisatir));
        // After consent the toolbar has its drawer icon, the remove-ads action and second card
        // line are visible, and the revoke-consent menu item is offered.
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_revoke_consent).isVisible());
    }

    @Test
    public void adModeOneAdsRemovedOrNoConsentAnswerLoadListAtOnce() throws Exception {
        // With the ads preference set to "1" the list loads without waiting for any consent form.
        prefs().edit().putString("ccode", "TR").putString("ads", "1").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("adMode 1: list at once", run(2000, this::listShown));
        prefs().edit().putString("ads", "2").commit();
        // A PRO entitlement ending one day ahead (86400000 ms) makes the user ad-free: no consent
        // form, the card shows vip_mode and its second line is gone.
        l.setEntitlementsForTest(Collections.singletonMap("PRO", new Date(System.currentTimeMillis() + 86400000L)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("ads removed: list at once", run(2000, this::listShown));
        assertNull("no consent form", ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.vip_mode), ((TextView) main.findViewById(R.id.ilksatir)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.ikincisatir));

        // The purchase check marks the user ad-free after onCreate asked for consent, before the answer.
        l.setEntitlementsForTest(Collections.emptyMap());
        consent().edit().putString("consent_status", "PERSONALIZED").commit();
        // Only create() runs first, so isAdsRemoved can be set between the consent request made in
        // onCreate and the rest of the lifecycle.
        ActivityController<MainActivity> late = Robolectric.buildActivity(MainActivity.class).create();
        main = late.get();
        main.isAdsRemoved = true;
        late.start().postCreate(null).resume().visible();
        assertTrue("ads removed before the consent answer: list", run(2000, this::listShown));

        // Without a network the consent update fails: the list loads all the same, without ads.
        consent().edit().clear().commit();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the consent update fail; the list must still load, and without a
        // native ad at the top.
        shadowOf(cm).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("no consent answer: list", run(2000, this::listShown));
        assertNull("no consent form", ShadowDialog.getLatestDialog());
        assertFalse(items().get(0) instanceof UnifiedNativeAd);
    }

    @Test
    public void nativeAdsLandingOnAShownListLeaveEveryRowOnItsEntry() throws Exception {
        main = TestSupport.startMain("TR");
        // startMain returns before the ads land. Scrolling to the end first makes the ads arrive
        // into a list with bound rows; the loop then checks that every bound row has its
        // position's view type and, for song rows, holds the very entry at that position.
        assertFalse("the ads are on their way", items().get(0) instanceof UnifiedNativeAd);
        main.resultList.scrollToPosition(items().size() - 1);
        assertTrue(settled());
        main.resultList.scrollToPosition(0);
        run(300, () -> false);
        RecyclerView list = main.resultList;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            int at = row.getAdapterPosition();
            assertEquals("type at " + at, list.getAdapter().getItemViewType(at), row.getItemViewType());
            if (row instanceof DownloadViewHolder) assertSame("entry at " + at, items().get(at), ((DownloadViewHolder) row).item);
        }
    }

    @Test
    public void songsCountryShowsSongRowsWithMiniGameNinth() throws Exception {
        open("TR");
        assertTrue(main.resultList.getAdapter() instanceof ContentAdapter);
        // The stub songs listing gives 26 items; row 8, the ninth, has view type 2 and its button2
        // starts the Start activity.
        assertEquals(26, items().size());
        assertEquals("Night Train to Nowhere", ((DownloadViewHolder) row(1)).songName.getText().toString());
        RecyclerView.ViewHolder game = row(8);
        assertEquals(2, game.getItemViewType());
        game.itemView.findViewById(R.id.button2).performClick();
        assertEquals(Start.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundsJsListsChooseRowsAndSearchBarAndReloadsAskAgain() throws Exception {
        open("TR");
        assertEquals(View.VISIBLE, visibility(R.id.search_layout));
        // The title button and the refresh each fetch sounds.js once, hence two more hits.
        long sounds = servers.hits("/static/sounds.js");
        main.findViewById(R.id.titlebutton).performClick();
        assertTrue(settled());
        refreshListener().onRefresh();
        assertTrue(settled());
        assertEquals(sounds + 2, servers.hits("/static/sounds.js"));
        // A listing whose countries include TR turns the list into BannerContentAdapter with "Door
        // Bell" after the ad at 0; a listing without TR goes back to ContentAdapter.
        servers.override("/static/sounds.js", 200, listing("US,TR", true, "{\"title\":\"Door Bell\",\"time\":\"00:05\"}"));
        refreshListener().onRefresh();
        assertTrue(settled());
        assertTrue(main.resultList.getAdapter() instanceof BannerContentAdapter);
        assertEquals("Door Bell", ((DownloadViewHolder2) row(1)).songName.getText().toString());
        assertEquals(View.GONE, visibility(R.id.search_layout));
        servers.override("/static/sounds.js", 200, listing("US,GB", false, ""));
        refreshListener().onRefresh();
        assertTrue(settled());
        assertTrue(main.resultList.getAdapter() instanceof ContentAdapter);
        assertEquals(View.GONE, visibility(R.id.search_layout));
    }

    @Test
    public void badListJsonShowsErrorAndReloads() throws Exception {
        // sounds.js answers bad JSON once, then songs.js once.
        servers.override("/static/sounds.js", () -> {
            servers.clearOverrides();
            servers.override("/static/songs.js", () -> {
                servers.clearOverrides();
                return new MockResponse().setBody("<html>busy</html>");
            });
            return new MockResponse().setBody("<html>busy</html>");
        });
        open("TR");
        assertEquals(main.getString(R.string.errorunkown), snack);
        assertEquals(3, servers.hits("/static/sounds.js"));
        assertEquals(2, servers.hits("/static/songs.js"));
        assertEquals(26, items().size());
    }

    @Test
    public void failedListRequestsEndWithStoppedSpinnersAndUnreadableOnesReloadOnce() throws Exception {
        open("TR");
        SwipeRefreshLayout swipe = main.findViewById(R.id.simpleSwipeRefreshLayout);
        String error = main.getString(R.string.errorunkown);
        Supplier<MockResponse> cut = () -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        Supplier<MockResponse> busy = () -> new MockResponse().setBody("<html>busy</html>");
        // sounds.js: a network failure, then unreadable replies; songs.js: unreadable replies.
        for (String[] c : new String[][]{{"/static/sounds.js", "cut"}, {"/static/sounds.js", "busy"}, {"/static/songs.js", "busy"}}) {
            servers.clearOverrides();
            servers.override(c[0], c[1].equals("cut") ? cut : busy);
            long sounds = servers.hits("/static/sounds.js"), songs = servers.hits("/static/songs.js");
            snack = null;
            swipe.setRefreshing(true);
            refreshListener().onRefresh();
            assertTrue(c[0] + " " + c[1], run(3000, () -> snackbar() && error.equals(snack) && !swipe.isRefreshing()));
            run(1000, () -> false);
            assertEquals(View.INVISIBLE, visibility(R.id.waitProgress));
            assertTrue(main.resultList.isShown());
            if (c[1].equals("busy")) {
                // An unreadable reply costs two hits: the failed request plus one reload. songs.js
                // gains two only in the round where it is the failing path.
                assertEquals("one reload", sounds + 2, servers.hits("/static/sounds.js"));
                assertEquals(c[0].endsWith("songs.js") ? songs + 2 : songs, servers.hits("/static/songs.js"));
            }
        }
        // A next page that fails on the network stops its spinner and lets paging ask again.
        servers.clearOverrides();
        AtomicInteger searches = new AtomicInteger();
        // The first search call returns ten tracks (12 items with ads) and every later call cuts
        // the connection, so scrolling to position 11 makes the page-2 request fail.
        servers.override("/static/search.js", () -> searches.getAndIncrement() == 0 ? new MockResponse().setBody(tracks()) : cut.get());
        search("track");
        assertTrue(run(5000, () -> listShown() && items().size() == 12));
        // Waits for earlier error snackbars to leave, so the next snack comes from the page
        // failure.
        assertTrue("earlier messages gone", run(6000, () -> !snackbar()));
        main.resultList.scrollToPosition(11);
        assertTrue(run(3000, () -> searches.get() > 1 && snackbar() && error.equals(snack)));
        // After the failed page the loading flag is off and the footer spinner gone, so paging can
        // ask again.
        assertFalse(main.isLoadingMore);
        assertEquals(View.GONE, visibility(R.id.loading_progress));
    }

    @Test
    public void searchCleansQueryAndShortInputsReloadSounds() throws Exception {
        open("TR");
        search("a b!");
        assertTrue(run(5000, () -> listShown() && items().size() == 5));
        // "a b!" is sent as query a+b: the "!" is dropped and the space encoded. Four entries
        // follow the ad at 0, each title containing both letters.
        assertEquals(1, servers.hits("/static/search.js?query=a+b&page=1 "));
        for (Object o : items().subList(1, 5)) {
            assertTrue(((DownloadEntry) o).title.toLowerCase().contains("a") && ((DownloadEntry) o).title.toLowerCase().contains("b"));
        }
        long sounds = servers.hits("/static/sounds.js");
        // Empty or blank input does not search; each one reloads sounds.js, giving three more hits
        // and the usual 26 items.
        for (String blank : new String[]{"", " ", "  "}) {
            search(blank);
            assertTrue(settled());
        }
        assertEquals(sounds + 3, servers.hits("/static/sounds.js"));
        assertEquals(1, servers.hits("/static/search.js"));
        assertEquals(26, items().size());
    }

    @Test
    public void scrollingLoadsPagesUpToFiveNumberedAfterNativeAds() throws Exception {
        servers.override("/static/search.js", 200, tracks());
        open("TR");
        search("track");
        for (int p = 1; p <= 5; p++) {
            // Each page adds ten tracks and the two ads stay, so page p shows 10 * p + 2 items:
            // 12, 22, up to 52 after page 5.
            final int size = 10 * p + 2;
            assertTrue("page " + p, run(5000, () -> listShown() && items().size() == size && items().get(0) instanceof UnifiedNativeAd));
            main.resultList.scrollToPosition(size - 1);
        }
        run(1000, () -> false);
        for (int p = 1; p <= 5; p++) {
            assertEquals(1, servers.hits("/static/search.js?query=track&page=" + p + " "));
        }
        // Scrolling to the end of page 5 asks for nothing more, so five is the page limit.
        assertEquals(0, servers.hits("page=6"));
        List<Object> items = items();
        assertEquals(52, items.size());
        for (int i = 0; i < items.size(); i++) {
            if (i == 0 || i == 6) {
                assertTrue(items.get(i) instanceof UnifiedNativeAd);
            } else {
                // An entry's position equals its index in items, so the numbering counts the ad
                // slots too: index 7 holds position 7.
                assertEquals("position " + i, i, ((DownloadEntry) items.get(i)).position);
            }
        }
    }

    @Test
    public void typingAsksSuggestionsAndPickingOneSearchesIt() throws Exception {
        open("TR");
        AutoCompleteTextView input = main.searchInput;
        input.setText("n");
        // Only "ni" reaches /complete/search; the one-letter "n" asks nothing.
        input.setText("ni");
        assertTrue(run(3000, () -> input.getAdapter() != null));
        assertEquals("one character asks nothing", 1, servers.hits("/complete/search"));
        assertEquals(1, servers.hits("GET http://suggestqueries.google.com/complete/search?hl=en&ds=yt&q=ni&output=firefox "));
        assertEquals("Midnight Harbor", input.getAdapter().getItem(1));
        // Picking suggestion 1 searches its text, giving the ad plus one entry.
        input.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertTrue(run(5000, () -> listShown() && items().size() == 2));
        assertEquals(1, servers.hits("/static/search.js?query=Midnight+Harbor&page=1 "));
        assertEquals("Midnight Harbor", ((DownloadEntry) items().get(1)).title);
    }

    @Test
    public void suggestionReplyOfOtherShapeKeepsOldList() throws Exception {
        open("TR");
        main.searchInput.setText("ni");
        assertTrue(run(3000, () -> main.searchInput.getAdapter() != null));
        ListAdapter old = main.searchInput.getAdapter();
        // A JSON object in place of a suggestion reply is ignored, so the old adapter object stays
        // on the input.
        servers.override("/complete/search", 200, "{\"a\":1}");
        main.searchInput.setText("xy");
        assertTrue(run(3000, () -> servers.hits("q=xy") == 1));
        run(1000, () -> false);
        assertSame(old, main.searchInput.getAdapter());
    }

    @Test
    public void consentGivenShowsInterstitialAfterFiveSecondsThenBannerNativeAdsAndNoSlowSnackbar() throws Exception {
        consent().edit().putString("consent_status", "PERSONALIZED").commit();
        prefs().edit().putString("ccode", "US").commit();
        long t0 = SystemClock.uptimeMillis();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With consent answered and country US, nothing shows for 4900 ms; the interstitial and
        // the banner container follow within another second, at least 5100 ms of clock after
        // start.
        assertFalse(run(4900, () -> adContainer().getChildCount() > 0 || listShown()));
        assertTrue(run(1000, () -> adContainer().getChildCount() > 0));
        assertTrue(SystemClock.uptimeMillis() - t0 >= 5100);
        assertFalse("the high interstitial was shown", main.interstitialHigh.isLoaded());
        AdView banner = (AdView) adContainer().getChildAt(0);
        // The list comes after the banner is visible: 16 items, with ads at 0 and 6 and each
        // MediaEntry numbered by its index.
        assertTrue(run(3000, () -> banner.getVisibility() == View.VISIBLE && listShown() && items().size() == 16));
        List<Object> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (i == 0 || i == 6) {
                assertTrue(items.get(i) instanceof UnifiedNativeAd);
            } else {
                assertEquals("position " + i, i, ((MediaEntry) items.get(i)).position);
            }
        }
        String slow = main.getString(R.string.slow_internet_wait);
        // Waits out the rest of 10500 ms from start to show that the slow-internet snackbar stays
        // away once an ad has loaded.
        assertFalse("no slow-internet snackbar once an ad has loaded",
                run(10500 - (SystemClock.uptimeMillis() - t0), () -> snackbar() && slow.equals(snack)));
    }
}
