/*
 * Checks the dashboard screen hosted by HomeActivity against a test server. It covers the counts
 * for the logged-in user's centre, switching centres with the spinner, the centre-name line and
 * cached counts when offline, and the please-wait dialog closing when requests fail.
 */
package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashBoardTest extends ServerTestBase {

    /**
     * Reads a TextView's text from the activity's current layout.
     */
    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void globalUserSeesOwnCentreCountsAndCanChooseAnother() throws Exception {
        // Three records in centre 4 and one in centre 9; the assertions below expect the centre-4
        // ones to split one each into regular, due and missed, with no defaulters.
        addRecord("A10", "4", 10);
        addRecord("A45", "4", 45);
        addRecord("A75", "4", 75);
        addRecord("A120", "9", 120);
        loggedInAs(GLOBAL_MOBILE, "101", "4");
        HomeActivity home = startHome();
        // The dashboard's own request, then the one its spinner selection of the own centre makes.
        waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("3", text(home, R.id.txtplhivRegister));
        assertEquals("1", text(home, R.id.txtRegularTreatment));
        assertEquals("1", text(home, R.id.txtduelist));
        assertEquals("1", text(home, R.id.txtmiss));
        assertEquals("0", text(home, R.id.txtdefaulters));
        assertEquals("Data as on date : " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                text(home, R.id.txtdateason));
        Spinner spinner = home.findViewById(R.id.spinDashboard);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("Centre 4", spinner.getSelectedItem());
        // The shown registration count is also stored in preferences.
        assertEquals("3", new PreferenceManager(home).getPlhivRegistered());

        // Position 10 selects the centre whose id is 9, as the stored centre id asserted below
        // shows; its single record counts as a defaulter.
        spinner.setSelection(10);
        waitFor(() -> text(home, R.id.txtdefaulters).equals("1"));
        assertEquals("1", text(home, R.id.txtplhivRegister));
        assertEquals("9", new PreferenceManager(home).getCentreId());
    }

    @Test
    public void userOfOneCentreSeesItsNameAndOfflineTheCachedCounts() throws Exception {
        addRecord("B1", "7", 5);
        loggedInAs(LOCAL_MOBILE, "102", "7");
        HomeActivity home = startHome();
        waitFor(() -> text(home, R.id.txtplhivRegister).equals("1"));
        assertEquals("ART Centre : Centre 7", text(home, R.id.txtDashBoardCentreName));
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtDashBoardCentreName).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.spinDashboard).getVisibility());

        // With no network and the server stopped, a new HomeActivity must fill the counts and
        // centre name from what the first run stored.
        offline();
        server.stop();
        HomeActivity offlineHome = startHome();
        // No request can complete, so idling the main looper is enough to settle the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(offlineHome, R.id.txtplhivRegister));
        assertEquals("1", text(offlineHome, R.id.txtRegularTreatment));
        assertEquals("ART Centre : Centre 7", text(offlineHome, R.id.txtDashBoardCentreName));
    }

    @Test
    public void serverErrorsCloseThePleaseWait() throws Exception {
        loggedInAs(GLOBAL_MOBILE, "101", "4");
        HomeActivity home = startHome();
        DashBoard dash = (DashBoard) home.getSupportFragmentManager().findFragmentById(R.id.containerView);
        waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2 && !ShadowDialog.getLatestDialog().isShowing());
        // The dialogs shown so far are counted, so the wait below needs a new one, from the
        // failing spinner request, to appear and close.
        int shown = ShadowDialog.getShownDialogs().size();
        // Only this fragment's field is redirected, so the failure comes from the
        // spinner-triggered request alone.
        dash.Url = unserved() + "dashboard.php";
        ((Spinner) home.findViewById(R.id.spinDashboard)).setSelection(10);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && !dash.progress.isShowing());

        // A new HomeActivity is started after the endpoint property changes, and its dashboard's
        // dialog must still close.
        System.setProperty("aidscontrol.url", unserved());
        HomeActivity failed = startHome();
        DashBoard failedDash = (DashBoard) failed.getSupportFragmentManager().findFragmentById(R.id.containerView);
        waitFor(() -> !failedDash.progress.isShowing());
    }
}
