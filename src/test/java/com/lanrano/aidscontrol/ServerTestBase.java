package com.lanrano.aidscontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ArtServer;

/**
 * Starts the stand-in server for each test and points the app's base URL at it; helpers to wait
 * for Volley's answers on the main looper and to open HomeActivity from the app's start.
 */
public abstract class ServerTestBase {

    static final String GLOBAL_MOBILE = "9876543210";
    static final String LOCAL_MOBILE = "9123456780";

    ArtServer server;
    String url;

    @Before
    public void startServer() throws IOException {
        server = new ArtServer(Paths.get("stubs/server/stubserver/art-data.txt"));
        url = "http://127.0.0.1:" + server.start(0) + "/aidscontrol/";
        System.setProperty("aidscontrol.url", url);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("aidscontrol.url");
    }

    /** A base address under which the stand-in server answers every script with HTTP 404. */
    String unserved() {
        return url.replace("/aidscontrol/", "/unserved/");
    }

    /** What the steps print to standard output, which is the system log on a device. */
    static String printedBy(ThrowingRunnable steps) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            steps.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Posts a form to one of the server's scripts, as the app does, and returns the answer. */
    String post(String script, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + script).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a record on the server as RegsiterPlhiv would, last visited daysAgo days ago. */
    void addRecord(String art, String centreId, int daysAgo) throws IOException {
        String date = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        post("details.php", "id=101&insert=1&artno=" + art + "&pid=P" + art + "&centre=" + centreId
                + "&aadhaar=123456789012&mobile=9000000001&dateofvisit=" + date.replace("/", "%2F"));
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static SweetAlertDialog waitForAlert() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Stores a login as Otp does after the server's answer, for the user of that mobile. */
    static void loggedInAs(String mobile, String id, String centreId) {
        PreferenceManager prefs = new PreferenceManager(context());
        prefs.setMobile(mobile);
        prefs.setRefrenceId(id);
        prefs.setCentreId(centreId);
        prefs.setCentreName("Centre " + centreId);
        prefs.LoginIn();
    }

    /** Starts the app at its launcher, Login, which opens HomeActivity for a logged-in user. */
    static HomeActivity startHome() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();
    }

    /** Opens Update PLHIV for a record U1 at the user's centre, once its fetch is cached. */
    HomeActivity openUpdate() throws Exception {
        addRecord("U1", "4", 20);
        loggedInAs(GLOBAL_MOBILE, "101", "4");
        HomeActivity home = startHome();
        open(home, R.id.menuUpdate);
        waitFor(() -> new PreferenceManager(home).getCentreJson() != null);
        return home;
    }

    static Fragment open(HomeActivity home, int menuId) {
        shadowOf(home).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }
}
