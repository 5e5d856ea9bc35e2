/*
 * Shows a WebView and, when the static mode equals 1, fetches a page address from the app's API
 * and loads it. loadContactPage sends the request, and its callback switches to the UI thread to
 * enable JavaScript and load the returned URL.
 */
package com.melsalin.indirme.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.melsalin.indirme.R;
import com.melsalin.indirme.constants.Constants;
import com.melsalin.indirme.helpers.HttpClientFactory;
import com.melsalin.indirme.helpers.RequestBuilder;
import com.melsalin.indirme.models.contactUrl;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PrivacyActivity extends AppCompatActivity {
    private WebView webView;
    ProgressBar progressBar;
    /**
     * Static, so a value set through PrivacyActivity(int) is seen by the instance the system
     * creates with the no-argument constructor. It keeps whichever value was set last.
     */
    static int mode;

    public PrivacyActivity() {

    }

    /**
     * Sets the shared mode for every later instance rather than configuring this object alone.
     */
    public PrivacyActivity(int m) {
        mode = m;
    }

    public String pageUrl = "";
    OkHttpClient httpClient = HttpClientFactory.createClient();

    public void loadContactPage() {
        JsonObject jsonObject = new JsonObject();
        Request request = RequestBuilder.buildApiRequest("static/contact.js",
                RequestBody.create(Constants.JSON_MEDIA_TYPE, jsonObject.toString()), Constants.METHOD.GET);
        // The failure branch only logs, which leaves the WebView blank.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "Error: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Gson parser = new Gson();
                contactUrl parsed = null;
                try {
                    parsed = parser.fromJson(body, contactUrl.class);
                } catch (JsonParseException e) {
                    Log.e("", "Error: " + e.getMessage());
                }
                // An error page or an empty body names no page, so nothing is loaded.
                final contactUrl url = parsed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // JavaScript is switched on just before the returned page loads, since the
                        // page may depend on it.
                        webView.getSettings().setJavaScriptEnabled(true);
                        if (url != null && url.url != null)
                            webView.loadUrl(url.url);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        progressBar = findViewById(R.id.progressBar4);
        progressBar.setVisibility(View.INVISIBLE);
        webView = findViewById(R.id.webView1);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Any mode other than 1 leaves the WebView empty.
        if (mode == 1) {
            loadContactPage();
        }
    }
}
