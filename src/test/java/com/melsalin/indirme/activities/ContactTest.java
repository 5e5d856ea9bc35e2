/*
 * Robolectric tests drive the Contact form end to end: each test opens the activity, fills its
 * three text fields, clicks the send control and then checks the toast, whether the activity
 * finishes, and what the StubServers rule recorded. Sending runs on real threads, so send() waits
 * with TestSupport.run, which advances the main looper clock until a toast exists. Valid input
 * yields one MIME message whose subject follows the chosen radio. Invalid fields, no network or
 * unusable mail settings served at /static/sendmail.js produce no mail and leave the form open.
 */
package com.melsalin.indirme.activities;

import static com.melsalin.indirme.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.melsalin.indirme.R;
import com.revenuecat.purchases.l;

import java.util.Arrays;
import java.util.function.Supplier;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * A new rule is built for each test with country "TR"; assertions read its received mail,
     * request log and per-path overrides.
     */
    @Rule
    public StubServers servers = new StubServers("TR");

    private static Contact open(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, so the views exist
        // and are laid out before fill and the clicks.
        return Robolectric.buildActivity(Contact.class, intent).setup().get();
    }

    private static void fill(Contact c, String name, String mail, String text) {
        ((EditText) c.findViewById(R.id.nameText)).setText(name);
        ((EditText) c.findViewById(R.id.epostaText)).setText(mail);
        ((EditText) c.findViewById(R.id.contentText)).setText(text);
    }

    /** The subject radio at row, column of the group ("Diğer" is 1, 1). */
    private static RadioButton radio(Contact c, int row, int col) {
        // radioGroup holds its rows as nested ViewGroups: the row index picks a child of the group
        // and the column picks a button inside it. Both are zero-based, so (1, 1) is the second
        // button of the second row.
        return (RadioButton) ((ViewGroup) ((ViewGroup) c.findViewById(R.id.radioGroup)).getChildAt(row)).getChildAt(col);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks send and waits for the toast; returns its text. */
    private static String send(Contact c) throws InterruptedException {
        c.findViewById(R.id.bottom).performClick();
        // Stops at the first toast; if none appears within 8000 ms of clock the text read below is
        // null, and the caller's assertEquals fails.
        run(8000, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private MimeMessage onlyMail() throws Exception {
        // waitForMail(1, 5000) only waits for a first message; the length check then catches a
        // second send.
        assertTrue("mail arrived", servers.waitForMail(1, 5000));
        assertEquals(1, servers.mail().length);
        return servers.mail()[0];
    }

    @Test
    public void sendsMailWithChosenSubjectAndDeviceLinesThenCloses() throws Exception {
        Contact c = open(new Intent());
        // The two buttons sit in different rows, so the check after the click shows the form keeps
        // a single selection across rows.
        RadioButton other = radio(c, 1, 1), bug = radio(c, 0, 1);
        bug.performClick();
        assertTrue(bug.isChecked());
        assertFalse("one selection across rows", other.isChecked());
        fill(c, "Ali Veli", "ali@example.com", "Merhaba, bir hata var.");
        // A successful send shows contact_ok and finishes the activity, so both are checked before
        // the mail is read.
        assertEquals(str(R.string.contact_ok), send(c));
        assertTrue(c.isFinishing());
        MimeMessage m = onlyMail();
        assertEquals("Indirme - Hata Bildirimi - " + l.i().a_4, m.getSubject());
        assertEquals(StubServers.RECEIVER, ((InternetAddress) m.getAllRecipients()[0]).getAddress());
        assertEquals(StubServers.SENDER, ((InternetAddress) m.getFrom()[0]).getAddress());
        assertEquals("ali@example.com", ((InternetAddress) m.getReplyTo()[0]).getAddress());
        // CRLF is turned into LF so "App Version : 5.1\n" can match with its line end, pinning the
        // exact version instead of a prefix such as 5.10.
        String body = ((String) m.getContent()).replace("\r\n", "\n");
        // Phone model and language are matched on their labels only, as their values come from the
        // runtime; the Android version is compared with Build.VERSION.RELEASE.
        for (String line : new String[]{"Name : Ali Veli", "E-mail : ali@example.com", "Phone Model : ", "Lang : ",
                "Android Version : " + Build.VERSION.RELEASE, "App Version : 5.1\n", "RevenueCat ID : " + l.i().a_4, "Description  : Merhaba, bir hata var."}) {
            assertTrue(line + " in\n" + body, body.contains(line));
        }
    }

    @Test
    public void telifExtraPreselectsCopyrightSubject() throws Exception {
        // The "telif" extra with value "1" checks the telif radio at start instead of (1, 1), and
        // the subject then reads "Telif Bildirimi".
        Contact c = open(new Intent().putExtra("telif", "1"));
        assertTrue(((RadioButton) c.findViewById(R.id.telif)).isChecked());
        assertFalse(radio(c, 1, 1).isChecked());
        fill(c, "Ali", "ali@example.com", "Bu içerik bana ait.");
        assertEquals(str(R.string.contact_ok), send(c));
        assertEquals("Indirme - Telif Bildirimi - " + l.i().a_4, onlyMail().getSubject());
    }

    @Test
    public void invalidFieldsShowRedHintAndSendNothing() throws Exception {
        // Cases pair with fields by index: empty name, empty e-mail, empty text, and "ali@" as a
        // malformed address. Only case 3 expects not_valid_email; the others expect
        // cannot_be_empty.
        String[][] cases = {{"", "ali@example.com", "msg"}, {"Ali", "", "msg"}, {"Ali", "ali@example.com", ""}, {"Ali", "ali@", "msg"}};
        int[] fields = {R.id.nameText, R.id.epostaText, R.id.contentText, R.id.epostaText};
        for (int i = 0; i < cases.length; i++) {
            Contact c = open(new Intent());
            fill(c, cases[i][0], cases[i][1], cases[i][2]);
            c.findViewById(R.id.bottom).performClick();
            EditText field = c.findViewById(fields[i]);
            assertEquals("case " + i, str(i == 3 ? R.string.not_valid_email : R.string.cannot_be_empty), field.getHint().toString());
            assertEquals("case " + i, Color.RED, field.getCurrentHintTextColor());
            // The rejected field is emptied, so the red hint shows where the text was.
            assertEquals("case " + i, "", field.getText().toString());
            assertFalse(c.isFinishing());
        }
        // Gives any background send 300 ms of clock to surface before asserting that nothing was
        // toasted, requested or mailed.
        run(300, () -> false);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(servers.requests().isEmpty());
        assertEquals(0, servers.mail().length);
    }

    @Test
    public void offlineShowsNoNetworkToast() throws Exception {
        Contact c = open(new Intent());
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the form reports noNetwork before making any request, so
        // requests() stays empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(c, "Ali", "ali@example.com", "msg");
        assertEquals(str(R.string.noNetwork), send(c));
        assertTrue(servers.requests().isEmpty());
    }

    @Test
    public void smtpOrMailSettingsFailureShowsErrorToastAndKeepsForm() throws Exception {
        // Settings that point at the local SMTP port but carry a wrong password, so the login is
        // refused.
        String wrongPassword = "{\"host\":\"127.0.0.1\",\"port\":\"" + servers.smtpPort()
                + "\",\"sender\":\"" + StubServers.SENDER + "\",\"senderpass\":\"wrong\",\"receiver\":\"" + StubServers.RECEIVER + "\"}";
        // A refused login, an error page, an empty reply, settings without a host.
        for (Supplier<MockResponse> reply : Arrays.<Supplier<MockResponse>>asList(
                () -> new MockResponse().setBody(wrongPassword),
                () -> new MockResponse().setResponseCode(500).setBody("<html>Internal Server Error</html>"),
                () -> new MockResponse().setBody(""),
                () -> new MockResponse().setBody("{}"))) {
            // Reset each round; otherwise send() would return the previous round's contact_err at
            // once.
            ShadowToast.reset();
            servers.override("/static/sendmail.js", reply);
            Contact c = open(new Intent());
            fill(c, "Ali", "ali@example.com", "msg");
            assertEquals(str(R.string.contact_err), send(c));
            assertFalse(c.isFinishing());
            // After a failure the send control stays enabled and crmLabel stays shown, so the user
            // can try again.
            assertTrue(c.findViewById(R.id.bottom).isEnabled());
            assertTrue(c.findViewById(R.id.crmLabel).isShown());
        }
        assertEquals(0, servers.mail().length);
    }
}
