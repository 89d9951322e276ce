/*
 * Handles Firebase instance-ID token refreshes by fetching the current token and storing it
 * through PreferenceManager.setFcmToken.
 */
package com.lanrano.aidscontrol;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenService extends FirebaseInstanceIdService
{
	String token;
	PreferenceManager prefs;

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		prefs=new PreferenceManager(getApplicationContext());
		token= FirebaseInstanceId.getInstance().getToken();
		System.out.println("The firbase token from FCM is refreshed...");
		prefs.setFcmToken(token);
	}
}
