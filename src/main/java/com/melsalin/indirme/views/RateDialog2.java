/*
 * A rating prompt with five stars, a rate button and a later button, all handled by one onClick.
 * The rate button and stars three to five open the app's store page, falling back to the web
 * listing. They then record rated_already in the preferences file named after the app and close
 * the dialog. Stars one and two only show a thanks message and close without recording anything.
 * Later just closes.
 */
package com.melsalin.indirme.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsalin.indirme.R;
import com.melsalin.indirme.activities.MainActivity;

public class RateDialog2 extends Dialog implements View.OnClickListener {

    public MainActivity activity;
    /**
     * Holds this, so dialog.dismiss() below is the same call as dismiss().
     */
    public Dialog dialog = this;

    TextView laterButton, rateText,rateButtonText, titleView;

    RelativeLayout rateButton;
    ImageView star1,star2,star3,star4,star5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        this.rateButton = findViewById(R.id.rate_button);
        this.rateText = findViewById(R.id.rate_text);
        this.titleView = findViewById(R.id.rate_title);
        this.laterButton = findViewById(R.id.rate_later);
        this.rateButtonText = findViewById(R.id.rate_button_text);
        this.rateButton.setClickable(true);
        this.laterButton.setClickable(true);
        this.rateButton.setOnClickListener(this);
        this.laterButton.setOnClickListener(this);
        star1 = findViewById(R.id.star_1);
        star2= findViewById(R.id.star_2);
        star3= findViewById(R.id.star_3);
        star4= findViewById(R.id.star_4);
        star5= findViewById(R.id.star_5);

        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

    }

    public RateDialog2(MainActivity a) {
        super(a, R.style.WideDialog);
        this.activity = a;
    }

    /**
     * Writes to private SharedPreferences named by the app_name string; apply saves in the
     * background, so the click is not blocked.
     */
    private void markRated() {
        SharedPreferences.Editor editor = this.activity.getSharedPreferences(this.activity.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putBoolean("rated_already", true);
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_button:

                // The market scheme opens the store app on this package's listing, with the
                // package name taken from the application context.
                Uri uri = Uri.parse("market://details?id=" + this.activity.getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in its own task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    this.activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // no store app installed, fall back to the web page
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.activity.getApplicationContext().getPackageName())));
                }
                // Runs after either the store app or the browser was started; if the web fallback
                // also throws, this call and dismiss are skipped.
                markRated();
                dismiss();

                break;
            case R.id.rate_later:
                dismiss();

                break;
            case R.id.star_2:
            case R.id.star_1:
                activity.runOnUiThread(
                   new Runnable() {
                        @Override
                        public void run() {
                            activity.showMessage(activity.getString(R.string.thanks_for_rating));
                        }
                    }
                );
                dialog.dismiss();
                break;
            case R.id.star_3:
            case R.id.star_4:
            case R.id.star_5:
                // Uses the same store launch and web fallback as the rate button, so a high star
                // rating is recorded the same way as pressing rate.
                Uri uri2 = Uri.parse("market://details?id=" + this.activity.getApplicationContext().getPackageName());
                Intent goToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
                goToMarket2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    this.activity.startActivity(goToMarket2);
                } catch (ActivityNotFoundException e2) {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.activity.getApplicationContext().getPackageName())));
                }
                markRated();
                dismiss();

                break;
        }
    }


}
