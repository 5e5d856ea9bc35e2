/*
 * Dialog with back, exit and rate actions, all sent to this class's onClick. Back only closes the
 * dialog. Exit finishes the host activity. Rate logs an analytics event, opens the app's store
 * page and stores dontShowAgain true in preferences named after app_name. onClick calls dismiss()
 * after the switch, so every action, including exit, also closes the dialog.
 */
package com.melsalin.indirme.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melsalin.indirme.R;
import com.melsalin.indirme.activities.MainActivity;

public class RateDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity activity;
    public ImageButton backButton;
    public RateDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    /**
     * Back reaches dismiss() twice, once in its case and once at the end; the second call has no
     * effect on a dialog that is no longer showing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBt:
                dismiss();
                break;
            // Finishing the activity does not close this dialog by itself; the dismiss() after the
            // switch does.
            case R.id.exit:
                activity.finish();
                break;
            case R.id.rate:
                Bundle rateEvent= new Bundle();
                rateEvent.putBoolean("clicked", true);
                MainActivity.instance.analytics.logEvent("puan_ver_çıkış_dialog", rateEvent);
                Toast.makeText(activity.getApplicationContext(), "Bize 5 yıldız verirseniz memnuniyet duyarız.", Toast.LENGTH_LONG).show();
                // The market: scheme opens a store app when one is installed; the catch below
                // falls back to the web store page.
                Uri uri = Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Keeps the store page out of the back stack so that Back returns to the app.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // This fallback has no flags, so the page is added to the normal back stack.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName())));
                }
                // The flag is written whichever store page opened, and whether or not the user
                // leaves a rating; apply() saves it asynchronously.
                SharedPreferences prefs = activity.getSharedPreferences(
                        activity.getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("dontShowAgain", true);
                edit.apply();
                break;
            default:
                break;
        }
        // Runs for every case, including default, so any click closes the dialog.
        dismiss();
    }

    public LinearLayout exitLayout, rateLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        exitLayout = findViewById(R.id.exit);
        rateLayout = findViewById(R.id.rate);
        backButton = findViewById(R.id.backBt);
        // The three views share this as listener, so onClick tells them apart by view id.
        backButton.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
    }
}
