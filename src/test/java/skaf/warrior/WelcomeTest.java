/*
 * Runs MainActivity under Robolectric in three starting states and checks ConnectionDetector on
 * its own. A logged-in user is forwarded to PrincipalTabs with the tab position, the screen
 * finishes, the open counter rises by one and expired presigned URLs are pruned; a new user's
 * buttons start login or signup; with Wi-Fi disconnected the no-internet snackbar shows. A network
 * listed without any info must count as offline.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J2: the welcome screen for a logged-in user, a new user and an offline start; the connectivity check.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Application context for preferences, the connectivity shadow and intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The view showing exactly this text (the layouts' buttons have no ids), or null. */
    static View withText(Activity act, String text) {
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so the loop keeps only an
        // exact match; the cast assumes every hit is a TextView.
        ArrayList<View> found = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    @Test
    public void loggedInUserGoesOnToTheTabs() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The counter starts at 2 so the test can see it become 3.
        prefs.edit().putBoolean("isLogged", true).putInt("timesOpenedApp", 2).apply();
        SharedPreferences urls = app.getSharedPreferences("prefPresignedUrls", Context.MODE_PRIVATE);
        // Each entry is the URL, then ":::::", then its expiry in milliseconds: "old" expired a
        // second ago, "new" expires in an hour.
        String fresh = "http://s3/new:::::" + (System.currentTimeMillis() + 3600000);
        urls.edit().putString("old", "http://s3/old:::::" + (System.currentTimeMillis() - 1000)).putString("new", fresh).apply();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("mCurPosition", 2)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrincipalTabs.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("mCurPosition", -1));
        assertTrue(main.isFinishing());
        assertEquals(3, prefs.getInt("timesOpenedApp", 0));
        // The expired entry is removed asynchronously, so the test polls for up to 5 seconds in 20
        // ms steps instead of asserting at once.
        long end = System.currentTimeMillis() + 5000;
        while (urls.contains("old") && System.currentTimeMillis() < end) Thread.sleep(20);
        assertFalse(urls.contains("old"));
        assertEquals(fresh, urls.getString("new", ""));
    }

    @Test
    public void newUserChoosesLogInOrSignUp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        // Both clicks act on the same activity; getNextStartedActivity consumes each started
        // intent in turn, so the second check sees only the signup intent.
        withText(main, main.getString(R.string.login)).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        withText(main, main.getString(R.string.signup)).performClick();
        assertEquals(SigupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineStartShowsTheSnackbar() {
        // The active network is Wi-Fi but reported DISCONNECTED.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued on the main looper during startup, so the snackbar exists before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View snack = withText(main, main.getString(R.string.snackNoInternet));
        assertTrue(snack != null && snack.isShown());
    }

    @Test
    public void aNetworkGoneBeforeItsInfoIsReadCountsAsDown() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.clearAllNetworks();
        // Network 7 is added with null info, the case of a network gone before its info is read.
        cm.addNetwork(ShadowNetwork.newInstance(7), null);
        assertFalse(new ConnectionDetector(app).isConnectingToInternet());
    }
}
