/*
 * Tracks the most recently resumed activity and reacts to connectivity broadcasts through it. On
 * loss it sets a disconnected flag and shows a no-internet snackbar. On regain it reconnects XMPP,
 * through BlankActivity's own method when that is the current activity, and shows a back-online
 * snackbar only if a loss was seen. Every activity resume also asks XmppServiceCommand to connect.
 * At startup it installs an emoji provider, builds a Cognito caching credentials provider and
 * checks Cognito credentials on a separate thread.
 */
package skaf.warrior;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private ConnectivityBroadcast connectivityBroadcast;
    public static final String TAG = MainApplication.class.getSimpleName();

    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static MainApplication mInstance;
    /**
     * Set on every resume and cleared when that activity is destroyed. The pause callback is empty,
     * so it may point at an activity that is no longer in the foreground.
     */
    private volatile Activity currentAct;
    /**
     * Static and shared by both receiver callbacks. Set on loss and cleared on a handled
     * reconnect, so the back-online snackbar appears once per outage.
     */
    private static boolean wasDisconnected = false;
    private CognitoCachingCredentialsProvider credentialsProvider;

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityBroadcast = new ConnectivityBroadcast() {
            @Override
            protected void onNoInternet() {
                wasDisconnected = true;
                // With no current activity, nothing is shown, but the flag stays set. The
                // back-online notice can then still appear on a later reconnect.
                if (currentAct != null)
                    try {
                        Tools.snackBarNoInternet(currentAct, mInstance);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("casd", "smack error no conectado !!!!!!!!!!!!!!!!!!!!!1" + e.getMessage());
                    }
            }

            @Override
            protected void onInternet() {
                // When no activity is tracked, the reconnect is skipped and wasDisconnected stays
                // true.
                if (currentAct != null)
                    try {
                        if (currentAct instanceof BlankActivity) {
                            ((BlankActivity) currentAct).connectSmackService();
                        } else {
                            XmppServiceCommand.connect(mInstance);
                        }
                        // The flag is read before it is cleared on the next line. Reversing the
                        // order would suppress the back-online snackbar.
                        if (wasDisconnected)
                            Tools.snackBarInternet(currentAct, mInstance);
                        wasDisconnected = false;
                    } catch (Exception e) {
                        Log.e("casd", "smack error conectado !!!!!!!!!!!!!!!!!!!!!1" + e.getMessage());
                    }
            }
        };
        this.registerReceiver(connectivityBroadcast, intentFilter);
        mInstance = this;
        EmojiManager.install(new IosEmojiProvider());

        // Built once at startup and handed out through getCredentialsProvider.
        credentialsProvider = new CognitoCachingCredentialsProvider(
                this,
                "YOUR_AWS_ACCOUNT_ID",
                "YOUR_IDENTITY_POOL_ID",
                "YOUR_UNAUTH_ROLE_ARN",
                "YOUR_AUTH_ROLE_ARN",
                Regions.US_EAST_1
        );

        // Runs off the main thread after the provider is assigned. Any exception is printed and
        // swallowed, so a failed check does not stop startup.
        new Thread(){ public void run(){ try{ Tools.checkCognitoCredentials(getApplicationContext()); }catch (Exception ignore){ ignore.printStackTrace(); } }}.start();


    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume replaces the tracked activity and requests an XMPP connection, whether or
        // not one already exists.
        currentAct = activity;
        XmppServiceCommand.connect(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the tracked one. If A resumes, then B
        // resumes, and A is later destroyed, currentAct stays B.
        if (currentAct == activity) currentAct = null;
    }

}
