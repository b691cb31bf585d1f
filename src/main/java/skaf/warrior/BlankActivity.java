/*
 * Startup screen that waits for the XMPP SmackService to connect before opening MainActivity. If
 * the service is already connected it goes on at once. Otherwise it registers a local receiver for
 * ".xmpp.connected", asks the service to connect and shows a progress dialog until that broadcast
 * arrives. Meanwhile it checks Google Play services, creates three notification channels on
 * Android O and later, and resumes pending S3 uploads. startMainAct and onDestroy both unregister
 * the receiver.
 */
package skaf.warrior;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class BlankActivity extends AppCompatActivity {

    /**
     * Request code passed to the Play services error dialog.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final String TAG = "BlankActivity";
    private Dialog progressDia;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        if (!Tools.isConnectedToInternet(this)) {
            Tools.snackBarNoInternet(this, this);
        }

        // Created before the connection branch because connectSmackService shows it.
        progressDia = Tools.createProgressDia(this);


        // When this branch is taken, startMainAct finishes the activity, but the rest of onCreate
        // still runs.
        if (SmackService.isConnected()) {
            startMainAct();
        } else {
            //  Registro un broadcast que abrirá MainActivity una vez se haya conectado el SmackService
            LocalBroadcastManager.getInstance(this).registerReceiver(serviceConnectedReceiver,
                    new IntentFilter(".xmpp.connected"));

            // With no internet this does nothing, so the receiver stays registered and the screen
            // waits, showing only the snackbar from above.
            connectSmackService();
        }

        // The result is ignored; for an error the user cannot resolve, the method finishes the
        // activity itself.
        checkPlayServices();


        // Channels exist only from O on. Creating a channel whose id already exists adds no second
        // channel, so repeating this on each launch leaves one channel per id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = this.getApplication().getSystemService(NotificationManager.class);
            NotificationChannel highPriorityChannel = new NotificationChannel("high priority", "high priority", NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel highPriorityChannelWithVibration = new NotificationChannel("high priority with vibration", "high priority with vibration", NotificationManager.IMPORTANCE_HIGH);
            highPriorityChannelWithVibration.enableVibration(true);
            NotificationChannel lowPriorityChannel = new NotificationChannel("low priority", "low priority", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(highPriorityChannel);
            notificationManager.createNotificationChannel(highPriorityChannelWithVibration);
            notificationManager.createNotificationChannel(lowPriorityChannel);
        }

        TransferUtility transferUtility =
                TransferUtility.builder()
                        .context(this)
                        .s3Client(Tools.createAmazonS3Client())
                        .build();
        // Restarts the S3 uploads that TransferUtility still has on record from earlier sessions,
        // using the client from Tools.createAmazonS3Client.
        transferUtility.resumeAllWithType(TransferType.UPLOAD);


    }


    private BroadcastReceiver serviceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startMainAct();
        }
    };

    private void startMainAct() {
        // Unregistering first stops a second connection broadcast from opening MainActivity again.
        // LocalBroadcastManager ignores a receiver that was never registered, so this is also fine
        // on the already-connected path.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceConnectedReceiver);
        Intent intent = new Intent(BlankActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    //  Llamar a este método cuando se desee conectar el servicio xmpp
    public void connectSmackService() {
        // Offline, neither the connect request nor the progress dialog happens.
        if (Tools.isConnectedToInternet(this)) {
            XmppServiceCommand.connect(this);
            progressDia.show();
        }
    }


    // comprueba si el dispositivo del usuario soporta google play services
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Returns false for any code other than SUCCESS: a resolvable error shows Google's dialog,
        // and any other error finishes the activity.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDia != null) progressDia.cancel();
        // A connection made after this screen is gone must not open MainActivity from it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceConnectedReceiver);
    }
}
