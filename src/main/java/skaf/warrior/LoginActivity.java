/*
 * Collects a username and password and either shows an alert when one is blank, or stores the
 * username, clears profile info and sends a "check_login" RPC with the username, password and
 * device id. A progress dialog is built in onCreate, shown when the request goes out and dismissed
 * on pause. The activity finishes itself whenever it stops.
 */
package skaf.warrior;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private Dialog progressDia;

    private static final String TAG = "LoginActivity";


    /**
     * TextUtils.isEmpty treats null and "" as empty. The caller trims first, so whitespace-only
     * input fails this check too.
     */
    private static final boolean isCompleteForm(CharSequence User, CharSequence Pass) {
        return !TextUtils.isEmpty(User) && !TextUtils.isEmpty(Pass);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressDia = Tools.createProgressDia(LoginActivity.this);

        TextView forgottenPass = (TextView) findViewById(R.id.forgottenPass);
        forgottenPass.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is shown only in onLogin, so it is only ever dismissed here.
        if (progressDia != null)
            progressDia.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on every stop drops this screen from the back stack, so pressing back from the
        // next screen does not return to it.
        finish();
    }

    public void openSigup(View v) {
        Intent mainIntent = new Intent(this, SigupActivity.class);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    public void onLogin(View v) {
        String user = ((EditText) findViewById(R.id.loginUserName)).getText().toString().trim();
        String pass = ((EditText) findViewById(R.id.loginPass)).getText().toString().trim();
        if (!isCompleteForm(user, pass)) {
            // The Alert activity is started as a new task and receives its title and message as
            // string extras.
            Intent showAlert = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showAlert.putExtra("title", getResources().getString(R.string.notification));
            showAlert.putExtra("message", getResources().getString(R.string.incomplete_form));
            startActivity(showAlert);
        } else {
            progressDia.show();
            String idPhone = Tools.getIdPhone(getApplicationContext());
            SharedPreferences.Editor prefsPrivateEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit();

            // clearProfileInfo runs before the editor's apply call, so the username is written
            // only after the clearing call has been made.
            Tools.clearProfileInfo(this);

            prefsPrivateEditor.putString("usernameUser", user);
            prefsPrivateEditor.apply();
            Map<String, Object> map = new HashMap<>();
            map.put("username", user);
            map.put("passw", pass);
            map.put("idAndroid", idPhone);
            // The password is trimmed like the username, so its leading and trailing spaces are
            // dropped before sending.
            XmppServiceCommand.sendRPCMessage(this, map, "check_login");
        }

    }
}
