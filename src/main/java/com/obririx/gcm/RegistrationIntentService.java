/*
 * Runs on the IntentService worker thread each time Plugin.register starts it, so the token
 * request does not block the Unity thread. The token is requested for Plugin's sender id with
 * scope "GCM"; on IOException m_tokenId keeps its previous value and the failure is only logged.
 */
package com.obririx.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

// Fetches the GCM token for the configured sender id and stores it in Plugin
public class RegistrationIntentService extends IntentService {
	private static final String TAG = "Registration Service";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			InstanceID instanceID = InstanceID.getInstance(this);

			String token = "";
			if (instanceID != null && Plugin.getInstance() != null){
				token = instanceID.getToken(Plugin.getInstance().m_senderId, "GCM", null);
			}
			Plugin.getInstance().m_tokenId = token;
			Logger.i("@@@ TOKEN " + token);

		} catch(IOException e) {
			Logger.i("IOException " + e.getMessage());
		}
	}
}
