/*
 * Routes the launch screen by the "isLogged" flag in default shared preferences. A logged-in user
 * goes straight to PrincipalTabs, carrying any incoming mCurPosition extra. Before that, expired
 * presigned URLs are pruned on a background thread and an open counter is bumped. Otherwise the
 * main layout stays up with login and sign-up entry points, and a snackbar warns when there is no
 * connectivity.
 */
package skaf.warrior;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";
     /**
      * Assigned in onCreate before updateTimeOpen reads it.
      */
     SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        Context context = getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isLogged = sharedPreferences.getBoolean("isLogged", false);

        if (isLogged) {
            updatePresignedUrls();
            Intent intent = new Intent(this, PrincipalTabs.class);
            if (getIntent().getExtras() != null)
                intent.putExtra("mCurPosition", getIntent().getExtras().getInt("mCurPosition"));
            updateTimeOpen();
            startActivity(intent);
            // finish() does not return from onCreate, so the return keeps the connectivity check
            // below off this finishing screen.
            this.finish();
            return;
        }
        boolean isConnect = Tools.isConnectedToInternet(context);
        if (!isConnect) {
            Tools.snackBarNoInternet(this, this);
        }
    }

    private void updatePresignedUrls() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getSharedPreferences( "prefPresignedUrls", MODE_PRIVATE);
                // Each value is "<url>:::::<expiry millis>"; drop the expired ones
                for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                    // The "0:::::0" default only applies if the key disappears between getAll and
                    // getString. It splits into two parts, so index 1 exists.
                    String[] values = sp.getString(entry.getKey(), "0:::::0").split(":::::");
                    // The comparison is strict: a value ending in ":::::1000" is kept while
                    // currentTimeMillis is 1000 and removed once it is larger.
                    if (System.currentTimeMillis() > Long.parseLong(values[1]))
                        sp.edit().remove(entry.getKey()).apply();
                }
            }
        });
    }
    private void updateTimeOpen() {
        int timesOpenedApp = sharedPreferences.getInt("timesOpenedApp", 0);
        // The counter stops at 6: a stored 5 becomes 6, then further opens leave it at 6.
        if(timesOpenedApp < 6) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // This re-reads the same key, so the written value equals timesOpenedApp + 1.
            editor.putInt("timesOpenedApp", sharedPreferences.getInt("timesOpenedApp", 0) + 1);
            editor.apply();
        }
    }

    /**
     * These lifecycle overrides only delegate to super and add no behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Takes a View so it fits the click-handler signature. It opens the login screen with a
     * slide-left transition.
     */
    public void openLogin(View v) {
        Intent mainIntent = new Intent(this, LoginActivity.class);

        startActivity(mainIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Same pattern as openLogin, but targets the sign-up screen.
     */
    public void openSigup(View v) {
        Intent mainIntent = new Intent(this, SigupActivity.class);

        startActivity(mainIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }
}
