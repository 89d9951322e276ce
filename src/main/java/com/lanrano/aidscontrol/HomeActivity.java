/*
 * Hosts the signed-in screens. On first creation it puts DashBoard into the container. Its menu
 * swaps in the update, register and delete screens on the back stack, and logout clears the stored
 * login and hands back to Login. The PreferenceManager made in onCreate is the one the logout path
 * uses.
 */
package com.lanrano.aidscontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the screens in R.id.containerView, DashBoard first. Its options menu switches to the
 * other screens the way they switch among themselves, and logs out.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Kept for the activity's lifetime; each screen switch in onOptionsItemSelected begins its
     * transaction from it.
     */
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    PreferenceManager prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        prefs = new PreferenceManager(this);
        mFragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the screen that was showing, so replacing it
        // here would throw that screen away for a fresh dashboard.
        if (savedInstanceState == null) {
            mFragmentManager.beginTransaction().replace(R.id.containerView, new DashBoard()).commit();
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.menuUpdate:
                fragment = new HomeFragment();
                break;
            case R.id.menuRegister:
                fragment = new RegsiterPlhiv();
                break;
            case R.id.menuDelete:
                fragment = new DeletePlhiv();
                break;
            // The stored login must be cleared before Login starts, because Login.onCreate sends a
            // logged-in user straight back here; finish() keeps Back from returning to this
            // activity.
            case R.id.menuLogout:
                prefs.Logout();
                startActivity(new Intent(this, Login.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // Each switch goes on the back stack, so Back pops the new screen and shows the one it
        // replaced.
        mFragmentTransaction.addToBackStack("home");
        mFragmentTransaction.replace(R.id.containerView, fragment).commit();
        return true;
    }
}
