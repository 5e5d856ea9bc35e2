/*
 * Checks the remove-ads card in MainActivity's action bar. With no entitlement it opens
 * PurchaseDialog with monthly and yearly offers; with one it opens a MessageDialog showing the
 * expiry. Each test passes a map of names to dates to l.setEntitlementsForTest, and the map is
 * emptied after every test. Buying ends in an error toast. Restore either reports nothing, or
 * saves isAdsRemoved and restarts through splashScreen. Dialogs and toasts are read from
 * Robolectric shadows, so the helpers record the previous dialog or clear toasts before clicking.
 */
package com.melsalin.indirme.views;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.widget.TextView;

import com.melsalin.indirme.R;
import com.melsalin.indirme.TestSupport;
import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.activities.splashScreen;
import com.revenuecat.purchases.l;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {
    @Rule
    public StubServers servers = new StubServers("TR");

    @After
    public void reset() {
        // Emptied so a later test starts with no entitlement.
        l.setEntitlementsForTest(Collections.emptyMap());
    }

    /** Taps the remove-ads card and waits for the dialog it opens (offers filled in for PurchaseDialog). */
    private static Dialog tapCard(MainActivity main, Class<? extends Dialog> kind) throws InterruptedException {
        // The previous dialog is kept so that a newly opened one is recognized even when it has
        // the same type.
        Dialog old = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.remove_ads_actionbar).performClick();
        // The result is ignored; the assert below reports a missing or wrong dialog.
        run(2000, () -> ShadowDialog.getLatestDialog() != old && kind.isInstance(ShadowDialog.getLatestDialog()));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(kind.getSimpleName() + " shown", kind.isInstance(d) && d.isShowing());
        run(200, () -> false);
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Clicks a view of the dialog and returns the toast that follows. */
    private static String click(Dialog d, int id) throws InterruptedException {
        // Cleared so that a toast from an earlier click is not taken for this one.
        ShadowToast.reset();
        d.findViewById(id).performClick();
        // Waits up to 2 s; if no toast appears, null is returned.
        run(2000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsBothOffersAndBuyingEndsInErrorToast() throws Exception {
        MainActivity main = TestSupport.startMain("TR");
        Dialog d = tapCard(main, PurchaseDialog.class);
        assertEquals("Aylık PRO", text(d, R.id.txt_paid_title_monthly).trim());
        assertEquals("Bir ay boyunca reklamsız kullanım", text(d, R.id.txt_paid_desc_monthly));
        assertEquals("₺24,99", text(d, R.id.price_monthly));
        assertEquals("Yıllık PRO", text(d, R.id.txt_paid_title_yearly).trim());
        assertEquals("Bir yıl boyunca reklamsız kullanım", text(d, R.id.txt_paid_desc_yearly));
        assertEquals("₺199,99", text(d, R.id.price_yearly));
        TextView before = d.findViewById(R.id.before_price);
        // The struck price is twelve monthly payments, 12 × 24.99 = 299.88; the comma is swapped
        // because the locale may format it as "299,88".
        assertEquals("299.88", before.getText().toString().replace(',', '.'));
        assertNotEquals(0, before.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        for (int plan : new int[]{R.id.monthly_plan, R.id.yearly_plan}) {
            assertTrue(d.findViewById(plan).isShown());
            // Each plan gives the same error toast and closes the dialog, so the card is reopened
            // after the monthly plan only.
            assertEquals("Satın alma işlemi sırasında bir hata oluştu.", click(d, plan));
            assertFalse(d.isShowing());
            if (plan == R.id.monthly_plan) d = tapCard(main, PurchaseDialog.class);
        }
        // A failed purchase stores nothing and starts no activity.
        assertFalse(main.isAdsRemoved);
        assertFalse(TestSupport.prefs().getBoolean("isAdsRemoved", false));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void restoreFindsNothingThenRestoresEntitlement() throws Exception {
        MainActivity main = TestSupport.startMain("TR");
        Dialog d = tapCard(main, PurchaseDialog.class);
        // With an empty entitlement map, restore answers with this toast and closes the dialog.
        assertTrue(click(d, R.id.redeem_restore_bought).startsWith("Daha önceden bir satın alma işlemi yapmadınız"));
        assertFalse(d.isShowing());
        assertFalse(TestSupport.prefs().getBoolean("isAdsRemoved", false));
        // An entry that expires one day from now (86400000 ms is 24 h).
        l.setEntitlementsForTest(Collections.singletonMap("PROANNUAL", new Date(System.currentTimeMillis() + 86400000L)));
        d = tapCard(main, PurchaseDialog.class);
        // Now restore shows vip_welcome, stores isAdsRemoved, starts splashScreen and finishes
        // main.
        assertEquals(main.getString(R.string.vip_welcome), click(d, R.id.redeem_restore_bought));
        assertTrue(TestSupport.prefs().getBoolean("isAdsRemoved", false));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(splashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void adsRemovedCardShowsExpiryOfEitherEntitlement() throws Exception {
        // Set before the activity is built, so isAdsRemoved is already true when it is created;
        // the activity is built directly, with Picasso and ccode prepared by hand.
        l.setEntitlementsForTest(Collections.singletonMap("PRO", new GregorianCalendar(2031, Calendar.MARCH, 7, 9, 5).getTime()));
        TestSupport.setupPicasso();
        TestSupport.prefs().edit().putString("ccode", "TR").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isAdsRemoved);
        String info = main.getString(R.string.vip_info);
        // The card appends the expiry to vip_info as two-digit day/month/year followed by
        // hours:minutes.
        assertEquals(info + "07/03/2031 09:05", ((MessageDialog) tapCard(main, MessageDialog.class)).messageView.getText().toString());
        // Switching to the other entitlement name still shows its expiry, so each tap reads the
        // current map.
        l.setEntitlementsForTest(Collections.singletonMap("PROANNUAL", new GregorianCalendar(2032, Calendar.DECEMBER, 31, 23, 59).getTime()));
        assertEquals(info + "31/12/2032 23:59", ((MessageDialog) tapCard(main, MessageDialog.class)).messageView.getText().toString());
    }
}
