/*
 * Checks that an update and a registration made without network are saved in the local
 * DatabaseHandler tables, read back with the expected values, and cleared.
 */
package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest extends ServerTestBase {

    /**
     * Compares the cursor's first row column by column in the listed order, then closes it; each
     * failure message names the column that differs.
     */
    static void assertRow(Cursor cursor, String... artPidCentreDateAadhaarMobileRef) {
        assertTrue(cursor.moveToFirst());
        String[] columns = {"artnumber", "patientid", "centre", "dateofvisit", "aadhar", "mobile", "referencenumber"};
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], artPidCentreDateAadhaarMobileRef[i], cursor.getString(cursor.getColumnIndexOrThrow(columns[i])));
        }
        cursor.close();
    }

    @Test
    public void updatesAndRegistrationsMadeOfflineAreStoredReadAndCleared() throws Exception {
        HomeActivity home = openUpdate();
        offline();

        ((EditText) home.findViewById(R.id.edtArt)).setText("U1");
        home.findViewById(R.id.btnSubmitArt).performClick();
        ((EditText) home.findViewById(R.id.edtdate)).setText("01/12/2026");
        home.findViewById(R.id.btnSubmitDetails).performClick();
        assertEquals("Saved locally", waitForAlert().getTitleText());

        open(home, R.id.menuRegister);
        RegsiterPlhivTest.fill(home, "N7", "999988887777");
        assertEquals("Registered locally", waitForAlert().getTitleText());

        DatabaseHandler db = new DatabaseHandler(home);
        assertEquals(1, db.getCount());
        assertEquals(1, db.getRegisterDataCount());
        // Update rows store the centre name, while the registration row below stores the centre id
        // "4".
        assertRow(db.getAllData(), "U1", "PU1", "Centre 4", "01/12/2026", "123456789012", "9000000001", "101");
        // The registration date is the form's default, read back from the field.
        String today = ((EditText) home.findViewById(R.id.edtRegdate)).getText().toString();
        assertRow(db.getAllRegisterData(), "N7", "PN7", "4", today, "999988887777", "9222222222", "101");

        // After both clears, both counts drop to zero.
        db.deleteData();
        db.deleteRegisterData();
        assertEquals(0, db.getCount());
        assertEquals(0, db.getRegisterDataCount());
    }
}
