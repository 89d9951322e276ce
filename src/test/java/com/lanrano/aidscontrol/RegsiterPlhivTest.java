/*
 * Checks the Register PLHIV screen. The centre and today's date are prefilled, and the date picker
 * writes dd/MM/yyyy. A valid form registers on the server with no personal data in the log, a
 * second registration of the same ART number is refused, and a short Aadhaar number is refused
 * with focus on its field.
 */
package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegsiterPlhivTest extends ServerTestBase {

    /**
     * Logs in as the global user of centre 4 and switches to the register screen.
     */
    static HomeActivity openRegister() {
        loggedInAs(GLOBAL_MOBILE, "101", "4");
        HomeActivity home = startHome();
        open(home, R.id.menuRegister);
        return home;
    }

    /**
     * Fills every field the submit needs, using "P" plus the ART number as patient id and a fixed
     * mobile number, then submits; OfflineStoreTest reuses it.
     */
    static void fill(HomeActivity home, String art, String aadhaar) {
        ((EditText) home.findViewById(R.id.edtRegArt)).setText(art);
        ((EditText) home.findViewById(R.id.edtRegpatientId)).setText("P" + art);
        ((EditText) home.findViewById(R.id.edtRegAadhar)).setText(aadhaar);
        ((EditText) home.findViewById(R.id.edtRegmobile)).setText("9222222222");
        home.findViewById(R.id.btnSubmitRegDetails).performClick();
    }

    @Test
    public void submitRegistersOnTheServerAndTheSameArtIsRefused() throws Throwable {
        HomeActivity home = openRegister();
        EditText centre = home.findViewById(R.id.edtREGcenter);
        assertEquals("Centre 4", centre.getText().toString());
        assertFalse(centre.isEnabled());
        EditText date = home.findViewById(R.id.edtRegdate);
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), date.getText().toString());

        date.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so month 10 is November and the field reads "09/11/2026".
        picker.updateDate(2026, 10, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09/11/2026", date.getText().toString());

        String printed = printedBy(() -> fill(home, "R1", "123456789012"));
        assertFalse(printed, printed.contains("123456789012") || printed.contains("9222222222"));
        assertEquals("Registered sucessfully", waitForAlert().getTitleText());
        // The server's records show the new entry with the picked date, not today's.
        String records = post("details.php", "id=101&fetch=1");
        assertTrue(records, records.contains("{\"art\":\"R1\",\"centrename\":\"Centre 4\",\"patientid\":\"PR1\""));
        assertTrue(records, records.contains("\"date\":\"09/11/2026\""));

        fill(home, "R1", "123456789012");
        // The type is checked before the cast because another dialog may be the latest while the
        // request is in flight.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && "ART number R1 is already registered"
                .equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
    }

    @Test
    public void shortAadhaarIsRefused() {
        HomeActivity home = openRegister();
        // A four-digit Aadhaar is refused at once, with no wait.
        fill(home, "R2", "1234");
        assertEquals("Please enter valid aadhar number", ShadowToast.getTextOfLatestToast());
        assertTrue(home.findViewById(R.id.edtRegAadhar).hasFocus());
    }
}
