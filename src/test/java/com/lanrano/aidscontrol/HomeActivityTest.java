/*
 * Checks that HomeActivity opens on the dashboard titled "Home" and that each menu item shows its
 * screen with the matching toolbar title. Back then returns to the dashboard.
 */
package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ServerTestBase {

    @Test
    public void opensOnDashboardAndMenuReachesEachScreen() {
        loggedInAs(GLOBAL_MOBILE, "101", "4");
        HomeActivity home = startHome();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof DashBoard);
        assertEquals("Home", home.getSupportActionBar().getTitle());

        assertTrue(open(home, R.id.menuUpdate) instanceof HomeFragment);
        assertEquals("Update PLHIV", home.getSupportActionBar().getTitle());
        assertTrue(open(home, R.id.menuRegister) instanceof RegsiterPlhiv);
        assertEquals("Register PLHIV", home.getSupportActionBar().getTitle());
        assertTrue(open(home, R.id.menuDelete) instanceof DeletePlhiv);
        assertEquals("Delete PLHIV", home.getSupportActionBar().getTitle());

        // Both key down and key up are sent because an activity acts on Back when the key is
        // released.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The pending fragment transaction runs on the main looper, so it is idled before the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.containerView) instanceof DashBoard);
        assertEquals("Home", home.getSupportActionBar().getTitle());
    }
}
