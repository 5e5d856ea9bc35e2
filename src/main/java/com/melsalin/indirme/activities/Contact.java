/*
 * Collects a name, e-mail address and message and validates them, fetches mail server settings
 * from the app's API, then sends the message through EmailSender on a background thread. Tapping
 * the send button runs validateAndSend, which calls fetchMailConfig. Its network callback switches
 * to the UI thread for submitForm, which starts a worker thread for sendMail, and sendMail
 * switches back to the UI thread to report success or failure. mailSendInfo is written by the
 * network callback and read by submitForm and sendMail, and notSent decides whether onDestroy logs
 * a leave-without-sending event.
 */
package com.melsalin.indirme.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.melsalin.indirme.R;
import com.melsalin.indirme.components.FontedBoldTextView;
import com.melsalin.indirme.components.FontedDemiBoldEditText;
import com.melsalin.indirme.components.MultiRowsRadioGroup;
import com.melsalin.indirme.constants.Constants;
import com.melsalin.indirme.helpers.EmailSender;
import com.melsalin.indirme.helpers.HttpClientFactory;
import com.melsalin.indirme.helpers.RequestBuilder;
import com.melsalin.indirme.models.FluentStrings;
import com.melsalin.indirme.models.MailSendInfo;
import com.revenuecat.purchases.l;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Contact extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;
    FontedDemiBoldEditText nameField;
    FontedDemiBoldEditText emailField;
    FontedDemiBoldEditText messageField;
    AVLoadingIndicatorView progressIndicator;
    FontedBoldTextView loadingLabel;
    RelativeLayout sendButton;
    MultiRowsRadioGroup radioGroup;
    AppCompatRadioButton copyrightRadio;
    /**
     * Set to this in onCreate and used where callbacks and helpers need the activity.
     */
    Contact self;
    /**
     * Mail server settings parsed in fetchMailConfig. It is null until a reply arrives or when
     * parsing fails, and submitForm checks it before any send.
     */
    MailSendInfo mailSendInfo;
    String subject = "Diğer";
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Stays true until submitForm runs, so onDestroy can tell whether the user left before any
     * send was attempted. It turns false even when the send later fails.
     */
    boolean notSent = true;

    /**
     * Upper-cases only the first character and leaves the rest unchanged, so "samsung" becomes
     * "Samsung". Null or empty input gives "".
     */
    private String capitalizeFirst(String input) {

        if (input == null || input.length() == 0) {

            return "";

        }

        char first = input.charAt(0);

        if (Character.isUpperCase(first)) {

            return input;

        } else {

            return Character.toUpperCase(first) + input.substring(1);

        }

    }

    /**
     * Takes the label of the newly checked button as the mail subject. A checkedId of -1, sent
     * when the group is cleared, finds no view and leaves subject unchanged.
     */
    private void onSubjectChecked(RadioGroup group, int checkedId) {
        CompoundButton radioButton = group.findViewById(checkedId);
        if (radioButton != null) {
            if (radioButton.isChecked()) {
                subject = radioButton.getText().toString();
            }
        }
    }

    /**
     * Runs on the worker thread started by submitForm, so every UI change goes through
     * runOnUiThread. Success is shown as soon as the EmailSender constructor returns. Any
     * exception on the way, including a failed package lookup, logs a failure event and shows the
     * error toast.
     */
    private void sendMail(FluentStrings fs) {
        try {
            runOnUiThread(() -> {
                showProgress();
            });
            // The system-wide locale is printed by its English display name, for example "Turkish
            // (Turkey)", whatever language the app itself uses.
            Locale locale = Resources.getSystem().getConfiguration().locale;
            String versionName = self.getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            // The "realIP" value comes from the preferences file named after the app. When nothing
            // was stored, "NAN" appears in the mail.
            SharedPreferences prefs = getSharedPreferences(self.getString(R.string.app_name),
                    Context.MODE_PRIVATE);
            // The mail title joins the app name, the subject and l.i().a_4 with " - ". The body
            // lists the user's three fields plus device, locale, IP and version details, and the
            // user's own address is passed again as the last argument.
            EmailSender emailSender = new EmailSender(
                    mailSendInfo.host, mailSendInfo.port, mailSendInfo.sender, mailSendInfo.senderpass, mailSendInfo.receiver,
                    getString(R.string.app_name) + " - " + subject + " - " + l.i().a_4,
                    "Name : " + fs.getFirst() + "\nE-mail : " + fs.getSecond() + "" +
                            "\nPhone Model : " + getDeviceModel() +
                            "\nLang : " + locale.getDisplayName(new Locale("en")) +
                            "\nIP : " + prefs.getString("realIP", "NAN") +
                            "\nAndroid Version : " + Build.VERSION.RELEASE +
                            "\nApp Version : " + versionName +
                            "\nRevenueCat ID : " + l.i().a_4 +
                            "\nDescription  : " + fs.getThird(), fs.getSecond());
            runOnUiThread(() -> {
                showSendSuccess();
            });
        } catch (Exception e) {
            // Failures are logged under the same event name as successes and are told apart by the
            // "gönderebildi" and "hata" flags.
            Bundle eventProperties = new Bundle();
            eventProperties.putBoolean("gönderebildi", false);
            eventProperties.putBoolean("hata", true);
            firebaseAnalytics.logEvent("iletişim_gönder", eventProperties);
            e.printStackTrace();
            runOnUiThread(() -> {
                showSendError();
            });
        }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Returns true while the active network is connected or connecting. With no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeInfoNetwork = conMgr.getActiveNetworkInfo();
        return activeInfoNetwork != null && activeInfoNetwork.isConnectedOrConnecting();
    }

    /**
     * Reverses showProgress so the user can correct the form and tap send again.
     */
    private void showSendError() {
        progressIndicator.setVisibility(View.GONE);
        loadingLabel.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
        Toast.makeText(this, getString(R.string.contact_err), Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the success event and closes the form, so the progress state never needs resetting.
     */
    private void showSendSuccess() {
        Toast.makeText(this, getString(R.string.contact_ok), Toast.LENGTH_SHORT).show();
        Bundle eventProperties = new Bundle();
        eventProperties.putBoolean("gönderebildi", true);
        eventProperties.putBoolean("hata", false);
        firebaseAnalytics.logEvent("iletişim_gönder", eventProperties);
        finish();
    }

    /**
     * Swaps the button label for the spinner and disables the button, so a second tap cannot start
     * another send while one is running.
     */
    private void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.GONE);
        sendButton.setEnabled(false);
    }

    void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        radioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            onSubjectChecked(radioGroup, i);
        });
    }

    /**
     * Marks an empty field by turning its hint into a red "cannot be empty" message and moving
     * focus to it.
     */
    void showEmptyError(AppCompatEditText field) {
        field.setHint(getString(R.string.cannot_be_empty));
        field.setHintTextColor(Color.RED);
        field.requestFocus();
    }

    /**
     * Checks the fields top to bottom and reports only the first problem: an empty name, an empty
     * e-mail, an invalid e-mail or an empty message. Only when all four checks pass and a network
     * is present does it fetch the mail settings.
     */
    void validateAndSend() {
        FontedDemiBoldEditText focusEdit = null;
        if (nameField.getText().toString().length() == 0) {
            focusEdit = nameField;
        } else if (emailField.getText().toString().length() == 0) {
            focusEdit = emailField;
        } else if (!isValidEmail(emailField.getText().toString())) {
            // An invalid address is cleared so that the red hint stating the reason becomes
            // visible. This path returns without moving focus.
            emailField.setHint(getString(R.string.not_valid_email));
            emailField.setHintTextColor(Color.RED);
            emailField.setText("");
            return;
        } else if (messageField.getText().toString().length() == 0) {
            focusEdit = messageField;
        }
        if (focusEdit != null) {
            showEmptyError(focusEdit);
        } else if (!isNetworkAvailable()) {
            Toast.makeText(self, R.string.noNetwork, Toast.LENGTH_LONG).show();
        } else {
            fetchMailConfig();
        }
    }

    /**
     * Requests the mail settings asynchronously. OkHttp calls these callbacks on a background
     * thread, which is why both branches go through runOnUiThread.
     */
    public void fetchMailConfig() {
        OkHttpClient httpClient = HttpClientFactory.createClient();
        JsonObject jsonObject = new JsonObject();
        // An empty JSON object is handed to RequestBuilder as the body, together with the GET
        // method.
        Request request = RequestBuilder.buildApiRequest("static/sendmail.js",
                RequestBody.create(Constants.JSON_MEDIA_TYPE, jsonObject.toString()), Constants.METHOD.GET);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("", "Error: " + e.getMessage());
                // A network failure only shows the error toast. The send button was never disabled
                // on this path, so re-enabling it changes nothing.
                runOnUiThread(() -> showSendError());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whatever the HTTP status was, so a non-JSON reply ends in the
                // catch below.
                String body = response.body().string();
                Gson parser = new Gson();
                try {
                    mailSendInfo = parser.fromJson(body, MailSendInfo.class);
                } catch (JsonParseException e) {
                    // An error page holds no mail settings; submitForm reports that.
                    mailSendInfo = null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitForm();
                    }
                });
            }
        });
    }

    /**
     * Switches to the progress state, then either starts sendMail on a new thread with the form's
     * contents or shows the error when no settings with a host arrived.
     */
    void submitForm() {
        notSent = false;
        loadingLabel.setVisibility(View.GONE);
        progressIndicator.setVisibility(View.VISIBLE);
        sendButton.setEnabled(false);
        // The field texts are copied here on the UI thread, so the worker thread never reads the
        // views.
        FluentStrings fs = new FluentStrings()
                .setFirst(nameField.getText().toString())
                .setSecond(emailField.getText().toString())
                .setThird(messageField.getText().toString());
        if (mailSendInfo != null && mailSendInfo.host != null) {
            new Thread(() -> {
                sendMail(fs);
            }).start();
        } else {
            // Without a mail server to send through, the form comes back with the error toast.
            showSendError();
        }
    }

    /**
     * Builds a readable model name without repeating the maker, comparing case-insensitively.
     * Manufacturer "samsung" with model "SM-G991B" gives "Samsung SM-G991B", while "Nokia" with
     * "Nokia 7.2" gives "Nokia 7.2" because the model already starts with the maker.
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the send button uses this activity as its listener, and any other id is ignored.
        switch (view.getId()) {
            case R.id.bottom:
                validateAndSend();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        toolbar = findViewById(R.id.my_toolbar);
        nameField = findViewById(R.id.nameText);
        emailField = findViewById(R.id.epostaText);
        messageField = findViewById(R.id.contentText);
        progressIndicator = findViewById(R.id.crmProgress);
        loadingLabel = findViewById(R.id.crmLabel);
        sendButton = findViewById(R.id.bottom);
        radioGroup = findViewById(R.id.radioGroup);
        copyrightRadio = findViewById(R.id.telif);
        sendButton.setOnClickListener(this);
        self = this;
        Intent intent = getIntent();
        String copyright = intent.getStringExtra("telif");
        if (copyright != null) {
            copyrightRadio.setChecked(true);
            subject = "Telif Bildirimi";
        }
        setupToolbar();
    }

    /**
     * Logs the leave-without-sending event when the activity closes before submitForm ever ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notSent) {
            Bundle eventProperties = new Bundle();
            eventProperties.putBoolean("göndermeden_çıktı", true);
            firebaseAnalytics.logEvent("iletişim_göndermeden_çıkanlar", eventProperties);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the form, and the item is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
