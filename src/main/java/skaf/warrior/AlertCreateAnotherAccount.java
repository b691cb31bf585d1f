/*
 * Shows a confirmation dialog built from the JSON string in the "data" extra, which holds a
 * username, password and email. On "yes" it shows a progress dialog and stores the username and
 * email in the default shared preferences. It then sends a "registerAndDelete" RPC through
 * XmppServiceCommand with the credentials and the device id, and finishes. On "no" it only
 * finishes. The activity sets no layout of its own, so the dialog is all the user sees.
 */
package skaf.warrior;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertCreateAnotherAccount extends AppCompatActivity {
    /**
     * Set only once the user confirms; kept in a field so onPause can dismiss it when finish()
     * takes the activity out of the foreground.
     */
    private Dialog progressDia;


    @Override
    protected void onPause() {
        super.onPause();
        // Still null if the activity pauses before the user confirms, so there is nothing to
        // dismiss.
        if (progressDia != null){
            progressDia.dismiss();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String strData = extras.getString("data");
        try {
            // getString throws JSONException when any of the three keys is missing; the catch
            // below only logs it, and no dialog is built.
            JSONObject jsonAnotherAccount = new JSONObject(strData);
            final String username = jsonAnotherAccount.getString("username");
            final String password = jsonAnotherAccount.getString("password");
            final String email = jsonAnotherAccount.getString("email");

            AlertDialog confirmDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.youHaveAnotherAccount))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressDia = Tools.createProgressDia(AlertCreateAnotherAccount.this);
                            progressDia.setCancelable(false);
                            progressDia.show();
                            String idAndroid = Tools.getIdPhone(getApplicationContext());
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor edit = settings.edit();
                            edit.putString("usernameUser", username);
                            edit.putString("emailUser", email);
                            // The identity keys are written together with "first_config_filters"
                            // set to false. apply() updates the in-memory preferences at once and
                            // writes them to disk in the background.
                            edit.putBoolean("first_config_filters", false);
                            edit.apply();

                            Map<String, Object> data = new HashMap<>();
                            data.put("username", username);
                            // The password travels in the RPC map under the key "passw", not the
                            // JSON's "password".
                            data.put("passw", password);
                            data.put("email", email);
                            data.put("idAndroid", idAndroid);

                            XmppServiceCommand.sendRPCMessage(AlertCreateAnotherAccount.this, data, "registerAndDelete");
                            // Finishing right after sending triggers onPause, which dismisses the
                            // progress dialog just shown.
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            // Together with setCancelable(false), this means neither back nor a tap outside closes
            // the dialog, so the user has to pick one of the two buttons.
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
