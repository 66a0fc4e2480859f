package com.elsario;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elsario.amaliadart.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app as a user does: the dispatch server stand-in started as the README starts it
 * (its console kept in target/dispatch-server.log, where the PINs it sends by "SMS" are read),
 * MainActivity launched by Robolectric, and the main looper run until replies have arrived.
 */
public class AppRunner {

    static final File SERVER_LOG = new File("target/dispatch-server.log");
    static Process server;

    static void startServer() throws Exception {
        if (serverUp()) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/dispatch/DispatchServer.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(SERVER_LOG)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !serverUp(); i++) {
            Thread.sleep(100);
        }
        assertTrue("dispatch server stand-in did not start", serverUp());
    }

    // Stops the stand-in these tests started; the next startServer starts a new one
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    static boolean serverUp() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // The last line the stand-in printed that starts with prefix
    static String serverSaid(String prefix) throws IOException {
        String said = null;
        for (String line : Files.readAllLines(SERVER_LOG.toPath())) {
            if (line.startsWith(prefix)) {
                said = line;
            }
        }
        return said;
    }

    static String pinSentTo(String number) throws IOException {
        String sms = serverSaid("SMS to " + number + ": ");
        return sms == null ? null : sms.substring(sms.length() - 4);
    }

    // An account made on the server as sign-up's first step makes it; answers its PIN
    static String accountOnServer(String number, String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.dispatch.example/develop/scripts/elsario2/"
                + "register.php?action=register1&agent=android&name=Test&number=" + number + "&email=" + email).openConnection();
        connection.setRequestMethod("POST");
        connection.getInputStream().close();
        return pinSentTo(number);
    }

    // A number no earlier run has registered, as typed after the prefix
    static String newNumber() {
        return "69" + (10000000 + (long) (Math.random() * 89999999));
    }

    // MainActivity launched and its launch screen's 1.5 s passed
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(1500);
        return controller;
    }

    // Types into the login screen's name, number (after the prefix) and e-mail fields
    static void fill(Activity activity, String name, String number, String email) {
        ((EditText) activity.findViewById(R.id.et_alert)).setText(name);
        ((EditText) activity.findViewById(R.id.editText2)).setText(number);
        ((EditText) activity.findViewById(R.id.editText3)).setText(email);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Lets the screen run for the given time, drawing its frames as a display does (views such as
    // the drawer move on draw)
    static void showFor(Activity activity, long millis) {
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (long shown = 0; shown < millis; shown += 16) {
            idleFor(16);
            activity.getWindow().getDecorView().draw(screen);
        }
    }

    // Runs the main looper until done answers true, for work done on other threads
    static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    // The message of the CustomAlert on top
    static String alertText() {
        return ((TextView) latestDialog().findViewById(R.id.tv_alert)).getText().toString();
    }
}
