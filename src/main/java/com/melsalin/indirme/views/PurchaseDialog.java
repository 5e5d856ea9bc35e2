/*
 * Dialog that shows subscription plans and handles buying and restoring them. onCreate binds the
 * views, wires the restore row, then registers a callback whose map result decides which of the
 * monthly and yearly panels appears and what they show. On success, the restore path and both
 * purchase paths write isAdsRemoved true, show the vip_welcome toast, start splashScreen and
 * finish the host activity. Failures dismiss the dialog and show a toast. Analytics events and
 * preferences go through MainActivity.instance, which must be set while this dialog is open.
 */
package com.melsalin.indirme.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.h;
import com.melsalin.indirme.R;
import com.melsalin.indirme.activities.MainActivity;
import com.melsalin.indirme.activities.splashScreen;
import com.revenuecat.purchases.e;
import com.revenuecat.purchases.j;
import com.revenuecat.purchases.k;
import com.revenuecat.purchases.l;
import com.revenuecat.purchases.m;

import java.util.Map;

public class PurchaseDialog extends Dialog implements
        android.view.View.OnClickListener {

    /**
     * Set to this in onCreate, so the anonymous callbacks and Runnables can reach the dialog
     * through a field; inside those Runnables, this is the Runnable.
     */
    public Dialog dialog;
    public Activity activity;
    LinearLayout monthlyPlanLayout, yearlyPlanLayout, restoreLayout;
    TextView yearlyPriceText, monthlyPriceText, yearlyTitleText, monthlyTitleText, yearlyDescText, monthlyDescText, beforePriceText;
    /**
     * Copied from the constructor's isFinishing argument and read only by the dismiss listener.
     */
    boolean refreshMainOnDismiss = false;
    public PurchaseDialog(Activity a, boolean isFinishing) {
        super(a);
        this.activity = a;
        this.refreshMainOnDismiss = isFinishing;
    }

    /**
     * Cuts at the last "(": "Pro Plan (App)" becomes "Pro Plan " with its trailing space kept. The
     * string must contain "(", because lastIndexOf returns -1 otherwise and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public String stripParentheses(String str) {
        return str.substring(0, str.lastIndexOf("("));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.in_app_purchase_dialog);
        dialog = this;
        monthlyPlanLayout = (LinearLayout) findViewById(R.id.monthly_plan);
        yearlyPlanLayout = (LinearLayout) findViewById(R.id.yearly_plan);
        yearlyPriceText = (TextView) findViewById(R.id.price_yearly);
        monthlyPriceText = (TextView) findViewById(R.id.price_monthly);
        monthlyTitleText = (TextView) findViewById(R.id.txt_paid_title_monthly);
        yearlyTitleText = (TextView) findViewById(R.id.txt_paid_title_yearly);
        yearlyDescText = (TextView) findViewById(R.id.txt_paid_desc_yearly);
        monthlyDescText = (TextView) findViewById(R.id.txt_paid_desc_monthly);
        restoreLayout = (LinearLayout) findViewById(R.id.redeem_restore_bought);
        beforePriceText = (TextView) findViewById(R.id.before_price);

        restoreLayout.setClickable(true);
        restoreLayout.setFocusable(true);
        restoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restore earlier purchases
                com.revenuecat.purchases.l.i().a(new com.revenuecat.purchases.a.c() {
                    @Override
                    public void a(k purchaserInfo) {
                        Bundle bundle_4 = null;
                        // Restore counts as successful when c() contains either "PRO" or
                        // "PROANNUAL", so a holder of either plan gets the same result.
                        if (purchaserInfo.c().contains("PRO") || purchaserInfo.c().contains("PROANNUAL")) {

                            // UI work is posted with runOnUiThread, so it runs on the main thread
                            // whichever thread delivers this callback.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    SharedPreferences prefs = MainActivity.instance.getSharedPreferences(
                                            MainActivity.instance.getString(R.string.app_name), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putBoolean("isAdsRemoved", true);
                                    // commit() writes synchronously, so the flag is stored before
                                    // the activity is finished and splashScreen starts.
                                    edit.commit();
                                    Toast.makeText(activity, activity.getString(R.string.vip_welcome), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(activity, splashScreen.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            });
                            // The event bundle is built after the Runnable is posted, so logging
                            // can happen before the preference write has run.
                            bundle_4 = new Bundle();
                            bundle_4.putBoolean("geri_yüklendi", true);
                        } else {
                            bundle_4 = new Bundle();
                            bundle_4.putBoolean("geri_yüklendi", false);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    Toast.makeText(activity, "Daha önceden bir satın alma işlemi yapmadınız ya da kullanım süreniz dolmuş. Aksi durumda iletişime geçiniz.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // In this callback "hata" is false on both branches; only the error
                        // callback below sets it true.
                        bundle_4.putBoolean("hata", false);
                        MainActivity.instance.analytics.logEvent("geri_yükleme_tıklama", bundle_4);

                    }

                    @Override
                    public void a(m error) {
                        // The error path logs the same event name with "geri_yüklendi" false and
                        // "hata" true, then dismisses, and dismissing fires the dismiss listener.
                        Bundle bundle_4 = new Bundle();
                        bundle_4.putBoolean("geri_yüklendi", false);
                        bundle_4.putBoolean("hata", true);
                        MainActivity.instance.analytics.logEvent("geri_yükleme_tıklama", bundle_4);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(activity, "Geri yükleme işlemi sırasında hata oluştu.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

        //Inflate plans
        l.i().a(new com.revenuecat.purchases.a.b() {
            @Override
            public void a(m error) {
                // On failure the dialog closes, and the plans never get prices or click handlers.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(activity, "Market açılırken bir hata oluştu.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void a(Map<String, e> offeringsMap) {
                // A null map hides both panels. Otherwise each key is checked on its own, so
                // either panel, both or neither can show.
                if (offeringsMap != null) {

                    if (offeringsMap.containsKey("PRO")) {
                        monthlyPlanLayout.setVisibility(View.VISIBLE);
                        e productObject = offeringsMap.get("PRO");
                        // The "PRO" entry is expected to carry a "monthly" item, and the
                        // "PROANNUAL" entry below an "annual" one; the cast to j and the b() call
                        // both depend on that.
                        final j productObject2 = (j) productObject.a().get("monthly");
                        final com.android.billingclient.api.k productInfo = productObject2.b();
                        monthlyDescText.setText(productInfo.e());
                        // The string from d() passes through stripParentheses, so it must contain
                        // a "(".
                        monthlyTitleText.setText(stripParentheses(productInfo.d()));
                        monthlyPriceText.setText(productInfo.b());
                        // Twelve times c(), divided by one million, with two decimals: a c() of
                        // 4990000 gives 59880000, then 59.88. String.format uses the default
                        // locale, so a Turkish device shows "59,88".
                        beforePriceText.setText(String.format("%.2f", 12 * productInfo.c() / 1000000f));
                        // OR-ing adds strike-through and keeps any paint flags that are already
                        // set.
                        beforePriceText.setPaintFlags(beforePriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // The listener captures the final productInfo, so each tap starts a new
                        // call with productInfo.a() and "subs". Repeated taps can start
                        // overlapping calls.
                        monthlyPlanLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                l.i().a(activity, productInfo.a(), "subs", new com.revenuecat.purchases.a.a() {

                                    @Override
                                    public void a(h purchase, k purchaserInfo) {
                                        // Success needs "PRO" in c(); when it is absent, this
                                        // callback does nothing: no event, no toast, and the
                                        // dialog stays open.
                                        if (purchaserInfo.c().contains("PRO")) {
                                            Bundle bundle_4 = new Bundle();
                                            bundle_4.putBoolean("satın_alındı", true);
                                            bundle_4.putBoolean("hata", false);
                                            bundle_4.putBoolean("kullanıcı_iptal_etti", false);
                                            MainActivity.instance.analytics.logEvent("satın_alma_işlemi_aylık", bundle_4);
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(activity, activity.getString(R.string.vip_welcome), Toast.LENGTH_LONG).show();
                                                    SharedPreferences prefs = MainActivity.instance.getSharedPreferences(
                                                            MainActivity.instance.getString(R.string.app_name), Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor edit = prefs.edit();
                                                    edit.putBoolean("isAdsRemoved", true);
                                                    edit.commit();
                                                    Intent intent = new Intent(activity, splashScreen.class);
                                                    activity.startActivity(intent);
                                                    activity.finish();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void a(m error, final Boolean userCancelled) {
                                        Bundle bundle_4 = new Bundle();
                                        bundle_4.putBoolean("satın_alındı", false);
                                        // "hata" is the negation of userCancelled, so exactly one
                                        // of the two flags is true: a cancel logs hata false and
                                        // kullanıcı_iptal_etti true.
                                        bundle_4.putBoolean("hata", !userCancelled);
                                        bundle_4.putBoolean("kullanıcı_iptal_etti", userCancelled);
                                        MainActivity.instance.analytics.logEvent("satın_alma_işlemi_aylık", bundle_4);
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialog.dismiss();
                                                Toast.makeText(activity, userCancelled ? "Satın alma işlemi kullanıcı tarafından iptal edildi." : "Satın alma işlemi sırasında bir hata oluştu.", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } else {
                        // GONE, not INVISIBLE, so the missing plan takes up no space in the
                        // layout.
                        monthlyPlanLayout.setVisibility(View.GONE);
                    }
                    if (offeringsMap.containsKey("PROANNUAL")) {
                        yearlyPlanLayout.setVisibility(View.VISIBLE);
                        e productObject = offeringsMap.get("PROANNUAL");
                        // The yearly panel mirrors the monthly one, with three differences: it
                        // reads "annual", shows no struck-through comparison price, and logs under
                        // its own event name.
                        final j productObject2 = (j) productObject.a().get("annual");
                        final com.android.billingclient.api.k productInfo = productObject2.b();
                        yearlyDescText.setText(productInfo.e());
                        yearlyTitleText.setText(stripParentheses(productInfo.d()));
                        yearlyPriceText.setText(productInfo.b());
                        yearlyPlanLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                l.i().a(activity, productInfo.a(), "subs", new com.revenuecat.purchases.a.a() {
                                    @Override
                                    public void a(h purchase, k purchaserInfo) {
                                        // The yearly purchase succeeds only when c() contains
                                        // "PROANNUAL"; "PRO" alone does not count here, though it
                                        // does for restore.
                                        if (purchaserInfo.c().contains("PROANNUAL")) {
                                            Bundle bundle_4 = new Bundle();
                                            bundle_4.putBoolean("satın_alındı", true);
                                            bundle_4.putBoolean("hata", false);
                                            bundle_4.putBoolean("kullanıcı_iptal_etti", false);
                                            MainActivity.instance.analytics.logEvent("satın_alma_işlemi_yıllık", bundle_4);
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(activity, activity.getString(R.string.vip_welcome), Toast.LENGTH_LONG).show();
                                                    SharedPreferences prefs = MainActivity.instance.getSharedPreferences(
                                                            MainActivity.instance.getString(R.string.app_name), Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor edit = prefs.edit();
                                                    edit.putBoolean("isAdsRemoved", true);
                                                    edit.commit();
                                                    Intent intent = new Intent(activity, splashScreen.class);
                                                    activity.startActivity(intent);
                                                    activity.finish();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void a(m error, final Boolean userCancelled) {
                                        Bundle bundle_4 = new Bundle();
                                        bundle_4.putBoolean("satın_alındı", false);
                                        bundle_4.putBoolean("hata", !userCancelled);
                                        bundle_4.putBoolean("kullanıcı_iptal_etti", userCancelled);
                                        MainActivity.instance.analytics.logEvent("satın_alma_işlemi_yıllık", bundle_4);
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                dialog.dismiss();
                                                Toast.makeText(activity, userCancelled ? "Satın alma işlemi kullanıcı tarafından iptal edildi." : "Satın alma işlemi sırasında bir hata oluştu.", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } else {
                        yearlyPlanLayout.setVisibility(View.GONE);
                    }
                } else {
                    monthlyPlanLayout.setVisibility(View.GONE);
                    yearlyPlanLayout.setVisibility(View.GONE);
                }
            }
        });


        // Every dismissal calls checkConsentStatus() when refreshMainOnDismiss is set, and that
        // includes the error paths and Back. The success paths finish the activity without calling
        // dismiss(). The listener's dialog parameter hides the field of the same name.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (refreshMainOnDismiss) {
                    MainActivity.instance.checkConsentStatus();
                }
            }
        });
    }
}
