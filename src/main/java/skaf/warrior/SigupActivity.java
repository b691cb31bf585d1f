/*
 * Handles the sign-up screen. register reads the email, username and password fields and checks
 * them locally. On failure it opens the Alert activity with a message; on success it shows a
 * progress dialog and hands a "register" request to XmppServiceCommand, which forwards it to
 * SmackService. The username and email are also kept in the default shared preferences. The
 * progress dialog is created once in onCreate and dismissed whenever the activity pauses.
 */
package skaf.warrior;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class SigupActivity extends AppCompatActivity {

    static final String TAG = "SignupActivity";

    Dialog progressDia;

    /**
     * A null or empty value returns false before the pattern runs, so the matcher never sees null.
     */
    public final static boolean isValidEmail(final CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Passes only when all three fields are non-empty. register trims username and password but
     * not email, so a username of "   " fails here, while an email of "   " passes and is then
     * rejected by isValidEmail.
     */
    public final static boolean isCompleteForm(final CharSequence email, final CharSequence username, final CharSequence passw){
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(passw);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sigup);

        // Create progress dialog
        progressDia= Tools.createProgressDia(this);

        // Making link of terms and conditions clickable
        TextView text= (TextView)findViewById(R.id.termsAndConditions);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Dismissing here keeps the dialog from staying attached to a window that is going away; the
     * register request already handed to the service is not cancelled.
     */
    protected void onPause() {
        super.onPause();
        if (progressDia!=null){
            progressDia.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes whenever it is no longer visible, so after openLogin it does not
        // stay on the back stack.
        finish();
    }

    public void openLogin(View view) {
        startActivity(new Intent(SigupActivity.this,LoginActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    public void register(View v){
        // Creating intent for alert
        Intent intent;

        // Retreiving information from the form
        EditText et= (EditText)findViewById(R.id.registEmail);
        String email= et.getText().toString();
        et= (EditText)findViewById(R.id.regisUsername);
        String username= et.getText().toString().trim();
        et= (EditText)findViewById(R.id.regisPass);
        String passw= et.getText().toString().trim();

        // The checks run in order and at most one alert is shown: an incomplete form is reported
        // before a malformed email.
        if(!isCompleteForm(email,username,passw)){
            // When there is an incomplete form
            intent = new Intent(SigupActivity.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title",getResources().getString(R.string.notification));
            intent.putExtra("message",getResources().getString(R.string.incomplete_form));
            startActivity(intent);
        }
        else if (!isValidEmail(email)) {
            // When it is not a valid email
            intent = new Intent(SigupActivity.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title",getResources().getString(R.string.notification));
            intent.putExtra("message", getResources().getString(R.string.invalid_email));
            startActivity(intent);
        } else{

            // Nothing in this class hides the dialog again except onPause.
            progressDia.show();
            // Retreiving the phone ID
            String idPhone= Tools.getIdPhone(getApplicationContext());
            // Sending parameter to create the account
            Map<String, Object> params = new HashMap<>();
            params.put("username", username);
            params.put("passw", passw);
            params.put("email", email);
            params.put("idAndroid",idPhone);
            // The map is sent as a JSON string under the "register" method; the call returns at
            // once, and delivery happens in the service.
            XmppServiceCommand.sendRPCMessage(getApplicationContext(),params,"register");

            SharedPreferences.Editor e= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Clear info from profile
            Tools.clearProfileInfo(this);
            // These puts come after Tools.clearProfileInfo in the code and are written by the
            // apply below.
            e.putString("usernameUser",username);
            e.putString("emailUser",email);
            e.apply();
        }
    }
}
