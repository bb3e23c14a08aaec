/*
 * Robolectric tests for the splash menu's sharing actions: CSV export, e-mail, FTP upload and SMS.
 * Before each test, async tasks are made to run inline, stored competitor data is wiped and four
 * races are sailed, so every test starts from the same four-race result. The FTP tests start an
 * embedded Apache FtpServer on a loopback port, with its home in a temporary folder, and point the
 * app's preferences at it; stopServer shuts it down after each test. Settings are written before
 * the menu click, because the click reads them.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.alvaza.db.CompetitorDataSource;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sharing the result from the main menu: CSV export, e-mail, FTP upload and SMS text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * A fresh FTP home directory for each test, so the empty-folder check after a refused upload
     * sees only that test's files.
     */
    @Rule
    public TemporaryFolder ftpHome = new TemporaryFolder();

    private SplashActivity splash;
    /**
     * Stays null unless startServer ran, which is why stopServer checks it.
     */
    private FtpServer server;
    private int port;

    @Before
    public void sailFourRaces() {
        // Runs each paused AsyncTask's background work synchronously on the caller, so the tests
        // only need to idle the main looper to see results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears data left by earlier tests, so the four races below are the only results.
        CompetitorDataSource.getInstance(RuntimeEnvironment.getApplication()).deleteAllCompetitorData();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Races.sailFour(splash);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Takes key/value pairs: an even index is a key, the next one its value; an odd-length list
     * throws on the missing value. Every value is stored as a String, the port included, and
     * commit writes synchronously before the click.
     */
    private void settings(String... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(splash).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    /** An FTP server on a free loopback port, with the user "race" (password "secret"). */
    private void startServer() throws Exception {
        // Binds port 0 to get a free port number, then closes the socket so the FTP listener can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("race");
        user.setPassword("secret");
        user.setHomeDirectory(ftpHome.getRoot().getAbsolutePath());
        // WritePermission lets the user store files; the upload test depends on it.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // Turns the userDefinedFtp flag on alongside the server details below, which include the
        // file name cup.html that the upload test reads back.
        PreferenceManager.getDefaultSharedPreferences(splash).edit().putBoolean("userDefinedFtp", true).commit();
        settings("ftpServer", "localhost", "ftpPort", "" + port, "ftpUser", "race", "ftpPassword", "secret", "ftpFilename", "cup.html");
    }

    private void upload() {
        shadowOf(splash).clickMenuItem(R.id.action_upload);
        // Idling runs the posted upload result, such as a toast or an error dialog, before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportWritesTheSerieTotalToDownloads() throws IOException {
        shadowOf(splash).clickMenuItem(R.id.action_export);

        assertEquals(splash.getString(R.string.info_message_csv_export), ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "result.csv").toPath());
        // First come a quoted empty line, the class line and the header with one column per race
        // plus Total.
        assertEquals(Arrays.asList("\"\"", "\"Laser\"", "\"Rank\",\"Sail number\",\"Name\",\"Race 1\",\"Race 2\",\"Race 3\",\"Race 4\",\"Total\""),
                lines.subList(0, 3));
        assertTrue(lines.get(3).startsWith("\"1\",\"2\",\"Bob\","));
        // Index 5 is the third-ranked row: its worst score, 4 DNF, is bracketed as discarded, so
        // the total is 3+3+3 = 9.
        assertEquals("\"3\",\"3\",\"Cat\",\"(4 DNF)\",\"3\",\"3\",\"3\",\"9\"", lines.get(5));
    }

    @Test
    public void emailSendsTheResultPage() throws IOException {
        settings("eventName", "Spring Cup", "email", "club@example.org");
        shadowOf(splash).clickMenuItem(R.id.action_email);
        // Lets the recipient dialog appear; it is prefilled with the stored e-mail setting and
        // uses an e-mail input type.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog recipient = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("club@example.org", ((EditText) shadowOf(recipient).getView()).getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) shadowOf(recipient).getView()).getInputType());
        recipient.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, idling lets the send finish and start the chooser.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, which holds the recipient, the subject
        // (event name plus " Results") and the page as a stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("club@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Spring Cup Results", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attached Uri's path is a local file holding the result page as HTML.
        String page = read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(page.contains("<h1>Spring Cup</h1>"));
        assertTrue(page.contains("<td>3</td><td>3</td><td>Cat</td><td>(4 DNF)</td>"));
    }

    @Test
    public void uploadPutsThePageOnTheFtpServer() throws Exception {
        startServer();
        upload();

        assertEquals(splash.getString(R.string.info_message_upload_status_200), ShadowToast.getTextOfLatestToast());
        assertTrue(read(new File(ftpHome.getRoot(), "cup.html")).contains("<td>Bob</td>"));
    }

    @Test
    public void uploadRefusesIncompleteSettingsAndAWrongPassword() throws Exception {
        startServer();
        // An empty server name stops the upload with a dialog whose message is the
        // incomplete-settings text followed by "Server name missing".
        settings("ftpServer", "");
        upload();
        assertEquals(splash.getString(R.string.info_message_data_connection_incomplete_message) + "Server name missing",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        settings("ftpServer", "localhost", "ftpPassword", "wrong");
        upload();
        assertEquals("Could not log in with the user 'race' and given password", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt left a file on the server.
        assertEquals(0, ftpHome.getRoot().list().length);
    }

    @Test
    public void smsCarriesTheSerieResult() {
        settings("smsNumber", "5551234");
        // Called directly with the header text, without going through the menu.
        splash.sendSmsBySIntent("Race 4");

        Intent sms = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234", sms.getDataString());
        // The body is the header, then one line per rank: rank, sail number, name and a score; the
        // third line's 3 matches the race-4 column of the third-ranked CSV row.
        assertEquals("Race 4\n1. 2 Bob 1\n2. 1 Ann 2\n3. 3 Cat 3", sms.getStringExtra("sms_body"));
    }
}
