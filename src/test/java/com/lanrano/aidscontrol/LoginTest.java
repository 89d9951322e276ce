/*
 * Walks the two-step login against a test server. A mobile number on Login leads to Otp, the
 * server-issued code logs in and stores the user's details, and the dashboard then loads. It also
 * covers a wrong code, an unregistered or short number, requests failing while the please-wait
 * dialog is up, and logout from HomeActivity back to Login.
 */
package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

    /**
     * Builds a fresh Login on each call, so it reads the endpoint address current at that moment,
     * then enters the number and presses login.
     */
    static Login enterMobile(String mobile) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.edtLoginMobile)).setText(mobile);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * Waits for the asynchronous reply to start Otp, checks that Login finished itself, and builds
     * Otp from the same intent.
     */
    static Otp openOtp(Login login) throws InterruptedException {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Otp.class.getName(), intent.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return Robolectric.buildActivity(Otp.class, intent).setup().get();
    }

    @Test
    public void otpFromServerLogsInAndReachesTheDashboard() throws InterruptedException {
        Otp otp = openOtp(enterMobile(GLOBAL_MOBILE));
        // The prompt ends with the masked mobile number.
        assertTrue(((TextView) otp.findViewById(R.id.otptxt)).getText().toString().endsWith(" *******210"));

        ((EditText) otp.findViewById(R.id.edtOtp)).setText(server.lastOtp(GLOBAL_MOBILE));
        otp.findViewById(R.id.btnOtpSubmit).performClick();
        waitFor(otp::isFinishing);
        PreferenceManager prefs = new PreferenceManager(otp);
        assertTrue(prefs.isLogin());
        assertEquals("101", prefs.getRefrenceId());
        assertEquals("Asha Rao", prefs.getUserName());
        assertEquals("Centre 4", prefs.getCentreName());
        assertEquals("4", prefs.getCentreId());
        Intent next = shadowOf(otp).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TextView plhiv = home.findViewById(R.id.txtplhivRegister);
        // No records were added, so a dashboard that has loaded shows zero registrations.
        waitFor(() -> "0".contentEquals(plhiv.getText()));
    }

    @Test
    public void wrongOtpIsRefusedAndOtpStays() throws InterruptedException {
        Otp otp = openOtp(enterMobile(LOCAL_MOBILE));
        String issued = server.lastOtp(LOCAL_MOBILE);
        ((EditText) otp.findViewById(R.id.edtOtp)).setText(issued.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.btnOtpSubmit).performClick();
        waitFor(() -> "Please enter correct OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(otp.isFinishing());
        assertFalse(new PreferenceManager(otp).isLogin());
    }

    @Test
    public void unregisteredOrShortNumberShowsWhy() throws InterruptedException {
        // A ten-digit number passes the length check, so this refusal comes from the server's
        // reply.
        Login login = enterMobile("9000000000");
        waitFor(() -> "Mobile number is not registered".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // Five characters fail validateMobile, so the toast is immediate and no request is sent.
        login = enterMobile("98765");
        assertEquals("Please enter mobile number", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.edtLoginMobile).hasFocus());
        assertFalse(login.isFinishing());
    }

    @Test
    public void serverErrorsCloseThePleaseWait() throws InterruptedException {
        Login login = enterMobile(LOCAL_MOBILE);
        // Changed after this Login built its URL in onCreate, so the number is accepted and only
        // the later Otp step is expected to fail.
        System.setProperty("aidscontrol.url", unserved());
        Otp otp = openOtp(login);
        ((EditText) otp.findViewById(R.id.edtOtp)).setText(server.lastOtp(LOCAL_MOBILE));
        otp.findViewById(R.id.btnOtpSubmit).performClick();
        waitFor(() -> !otp.progress.isShowing());
        assertFalse(otp.isFinishing());

        // A new Login reads the changed address, so its send fails and its dialog must still
        // close.
        Login failed = enterMobile(LOCAL_MOBILE);
        waitFor(() -> !failed.progress.isShowing());
    }

    @Test
    public void logoutFromHomeReturnsToTheMobileEntry() {
        loggedInAs(GLOBAL_MOBILE, "101", "4");
        HomeActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.menuLogout);
        assertTrue(home.isFinishing());
        assertFalse(new PreferenceManager(home).isLogin());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());

        // With the login cleared, Login stays open and shows the mobile field instead of
        // redirecting.
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.edtLoginMobile));
    }
}
