/*
 * Checks the delete screen reached from HomeActivity's menu. It covers fetching a record by ART
 * number and deleting it, and refusing unknown, empty or offline input. It also checks that the
 * please-wait dialog closes when either the fetch or the delete request fails.
 */
package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeletePlhivTest extends ServerTestBase {

    /**
     * Adds record D1 to centre 4, logs in as the global user and switches to the delete screen.
     */
    HomeActivity openDelete() throws Exception {
        addRecord("D1", "4", 3);
        loggedInAs(GLOBAL_MOBILE, "101", "4");
        HomeActivity home = startHome();
        open(home, R.id.menuDelete);
        return home;
    }

    /**
     * Types an ART number and presses the fetch button.
     */
    static void fetch(HomeActivity home, String art) {
        ((EditText) home.findViewById(R.id.edtArtDelete)).setText(art);
        home.findViewById(R.id.btnSubmitArtDelete).performClick();
    }

    @Test
    public void fetchShowsTheRecordAndDeleteRemovesIt() throws Exception {
        HomeActivity home = openDelete();
        fetch(home, "D1");
        View delete = home.findViewById(R.id.btnSubmitDetailsDelete);
        // The delete button becomes visible only after a fetch has filled the form, so its
        // visibility marks the reply as handled.
        waitFor(() -> delete.getVisibility() == View.VISIBLE);
        EditText patientId = home.findViewById(R.id.edtpatientIdDelete);
        assertEquals("PD1", patientId.getText().toString());
        assertFalse(patientId.isEnabled());
        // The ART number that was fetched is the one deleted, so it can no longer be edited.
        assertFalse(home.findViewById(R.id.edtArtDelete).isEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.btnSubmitArtDelete).getVisibility());

        delete.performClick();
        assertEquals("Delete Success", waitForAlert().getTitleText());
        // Fetching D1 again straight from the server now fails, which shows the record is gone and
        // not just hidden.
        assertTrue(post("delete.php", "id=101&fetch=1&artno=D1").contains("\"status\":\"fail\""));
    }

    @Test
    public void unknownEmptyOrOfflineArtIsRefused() throws Exception {
        HomeActivity home = openDelete();
        fetch(home, "NOSUCH1");
        SweetAlertDialog alert = waitForAlert();
        assertEquals("Invalid ART", alert.getTitleText());
        assertEquals("No record for ART number NOSUCH1", alert.getContentText());

        // An empty number, and then an offline fetch of a real record, each produce their own
        // alert.
        fetch(home, "");
        assertEquals("Please enter valid ART number.", waitForAlert().getContentText());

        offline();
        fetch(home, "D1");
        assertEquals("No Internet", waitForAlert().getTitleText());
    }

    @Test
    public void serverErrorsCloseThePleaseWait() throws Exception {
        HomeActivity home = openDelete();
        DeletePlhiv screen = (DeletePlhiv) home.getSupportFragmentManager().findFragmentById(R.id.containerView);
        String served = screen.Url;
        // The fetch goes to an address nothing answers, and its dialog must close.
        screen.Url = unserved() + "delete.php";
        fetch(home, "D1");
        waitFor(() -> !screen.progress.isShowing());

        // Restoring the served address lets the fetch succeed so the delete button appears;
        // redirecting again afterwards makes only the delete request fail.
        screen.Url = served;
        fetch(home, "D1");
        View delete = home.findViewById(R.id.btnSubmitDetailsDelete);
        waitFor(() -> delete.getVisibility() == View.VISIBLE);
        screen.Url = unserved() + "delete.php";
        delete.performClick();
        waitFor(() -> !screen.progress.isShowing());
    }
}
