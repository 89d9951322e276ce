package com.lanrano.aidscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {

    @Test
    public void tokenRefreshStoresTheToken() {
        Robolectric.buildService(TokenService.class).create().get().onTokenRefresh();
        String token = new PreferenceManager(RuntimeEnvironment.getApplication()).getFcmToken();
        assertNotNull(token);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }
}
