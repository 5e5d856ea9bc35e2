/*
 * Shows its layout and closes itself at once in onCreate, so opening it leaves nothing of its own
 * on screen.
 */
package com.melsalin.indirme.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melsalin.indirme.R;

public class notificationToMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_to_main);
        finish();
    }
}
