/*
 * Checks the Update PLHIV screen. Fetching by ART number fills and locks the form, and the date
 * picker writes dd/MM/yyyy. A submit reaches the server with no personal data in the log. Unknown
 * numbers and missing offline data give alerts, each invalid field stops a submit, and failed
 * requests close the please-wait dialog.
 */
package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends ServerTestBase {

    /**
     * Looks up an EditText in the activity's current layout.
     */
    static EditText field(HomeActivity home, int id) {
        return home.findViewById(id);
    }

    @Test
    public void artNumberFillsTheFormAndSubmitUpdatesTheServer() throws Throwable {
        HomeActivity home = openUpdate();
        field(home, R.id.edtArt).setText("U1");
        home.findViewById(R.id.btnSubmitArt).performClick();
        // These are checked right after the click with no wait, so the form is already filled when
        // the click returns.
        assertEquals("PU1", field(home, R.id.edtpatientId).getText().toString());
        assertEquals("Centre 4", field(home, R.id.edtcenter).getText().toString());
        assertEquals("9000000001", field(home, R.id.edtmobileNum).getText().toString());
        assertFalse(field(home, R.id.edtArt).isEnabled());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnSubmitDetails).getVisibility());

        field(home, R.id.edtdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the field reads "05/03/2026".
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/03/2026", field(home, R.id.edtdate).getText().toString());

        field(home, R.id.edtmobileNum).setText("9111111111");
        String printed = printedBy(() -> home.findViewById(R.id.btnSubmitDetails).performClick());
        // The patient's national id and phone stay out of the system log.
        assertFalse(printed, printed.contains("123456789012") || printed.contains("9111111111"));
        assertEquals("Successfully updated the data", waitForAlert().getTitleText());
        // Fetching the records straight from the server confirms the new phone number and date
        // were saved together.
        String records = post("details.php", "id=101&fetch=1");
        assertTrue(records, records.contains("\"phoneno\":\"9111111111\",\"date\":\"05/03/2026\""));
    }

    @Test
    public void unknownArtOrNoCachedDataIsReported() throws Exception {
        HomeActivity home = openUpdate();
        field(home, R.id.edtArt).setText("ZZ9");
        home.findViewById(R.id.btnSubmitArt).performClick();
        assertEquals("Invalid ART Number", waitForAlert().getTitleText());

        // Clearing the cached centre data and going offline makes the same lookup report "No ART
        // Data!".
        new PreferenceManager(home).setCentresJson(null);
        offline();
        // The screen is opened again so it starts from the cleared cache and the offline state.
        open(home, R.id.menuUpdate);
        field(home, R.id.edtArt).setText("U1");
        home.findViewById(R.id.btnSubmitArt).performClick();
        assertEquals("No ART Data!", waitForAlert().getTitleText());
    }

    @Test
    public void eachInvalidFieldStopsTheSubmitWithItsMessage() throws Exception {
        HomeActivity home = openUpdate();
        // An empty ART number, and then one with a hyphen, are each refused with their own toast.
        home.findViewById(R.id.btnSubmitArt).performClick();
        assertEquals("Please enter ART number", ShadowToast.getTextOfLatestToast());
        field(home, R.id.edtArt).setText("U-1");
        home.findViewById(R.id.btnSubmitArt).performClick();
        assertEquals("ART number should contain alphabets and numbers only", ShadowToast.getTextOfLatestToast());

        field(home, R.id.edtArt).setText("U1");
        home.findViewById(R.id.btnSubmitArt).performClick();
        // A five-digit Aadhaar is refused and moves focus to its field; a twelve-digit one passes,
        // so the short mobile number is what refuses the next submit.
        field(home, R.id.edtAadhar).setText("12345");
        home.findViewById(R.id.btnSubmitDetails).performClick();
        assertEquals("Please enter valid aadhar number", ShadowToast.getTextOfLatestToast());
        assertTrue(field(home, R.id.edtAadhar).hasFocus());
        field(home, R.id.edtAadhar).setText("123456789012");
        field(home, R.id.edtmobileNum).setText("98765");
        home.findViewById(R.id.btnSubmitDetails).performClick();
        assertEquals("Please enter mobile number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorsCloseThePleaseWait() throws Exception {
        HomeActivity home = openUpdate();
        // Set before the screen is reopened, so the request it makes on opening fails and its
        // dialog must close.
        System.setProperty("aidscontrol.url", unserved());
        HomeFragment screen = (HomeFragment) open(home, R.id.menuUpdate);
        waitFor(() -> !screen.progress.isShowing());

        field(home, R.id.edtArt).setText("U1");
        home.findViewById(R.id.btnSubmitArt).performClick();
        home.findViewById(R.id.btnSubmitDetails).performClick();
        waitFor(() -> !screen.progress.isShowing());
    }
}
