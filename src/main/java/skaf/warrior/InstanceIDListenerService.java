/*
 * Saves each new FCM token in the default preferences under "fcmToken". When a username is stored,
 * it also sends the token to the server as a refreshToken command through DispatchHandler.
 */
package skaf.warrior;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class InstanceIDListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("usernameUser", "");

        SharedPreferences.Editor prefChange = prefs.edit();
        prefChange.putString("fcmToken", token);
        prefChange.apply();

        // With an empty username, only the local copy of the token is kept and nothing is sent.
        if (!username.isEmpty()) sendRegistrationToServer(token, username);
    }

    private void sendRegistrationToServer(String token, String username) {
        Bundle message = new Bundle();
        message.putString("username", username);
        message.putString("refreshedToken", token);
        message.putString("command","refreshToken");
        DispatchHandler.send(message, getApplicationContext());
    }
}
