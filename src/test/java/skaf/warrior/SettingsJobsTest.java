/*
 * Flips settings by clicking their rows in SettingsActivity's preference list, then checks the
 * code that reads them: FcmListenerService for invitation notifications, Tools for the chat
 * bubble, and the default-wallpaper result. click() looks rows up by their visible title, which is
 * why the screen is configured tall. The steps share one activity and one FcmListenerService, so
 * each step sees the switches set before it.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** J15: SettingsActivity's switches, bubble colour and default wallpaper reach their readers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SettingsJobsTest {

    @Test
    public void settingsReachNotificationsChatBubbleAndWallpaper() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A wallpaper path is set up front so picking the default one can be seen clearing it.
        prefs.edit().putBoolean("isLogged", true).putString("pathWallpaper", "content://media/external/images/media/7").apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // A new invitation: the channel follows the mute switch, the notification the other one.

        fcm.onMessageReceived(invitation());
        // Invitation notifications go out under id 2; the first one, with mute off, uses the
        // high-vibration channel.
        assertEquals(QuickstartPreferences.channelHighVibration, notifications.getNotification(2).getChannelId());
        click(settings, R.string.prefMuteInvit);
        fcm.onMessageReceived(invitation());
        assertEquals(QuickstartPreferences.channelLow, notifications.getNotification(2).getChannelId());
        click(settings, R.string.prefDontNotifyInvit);
        // Clearing first makes a missing notification mean that none was posted.
        manager.cancelAll();
        fcm.onMessageReceived(invitation());
        assertNull(notifications.getNotification(2));

        assertEquals(R.drawable.bubble_blue, Tools.getDrawableInMessageColor(settings));
        click(settings, R.string.prefColorChat);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.bubble_green, Tools.getDrawableInMessageColor(settings));

        click(settings, R.string.prefWallpaper);
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The chooser offers DefaultWallpaper as its first initial intent; running that activity
        // gives the result fed back below.
        Intent offered = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Activity wallpaper = Robolectric.buildActivity(DefaultWallpaper.class, offered).setup().get();
        shadowOf(settings).receiveResult(chooser, shadowOf(wallpaper).getResultCode(), shadowOf(wallpaper).getResultIntent());
        // Choosing the default wallpaper leaves pathWallpaper empty, and Settings then sets
        // RESULT_OK.
        assertEquals("", prefs.getString("pathWallpaper", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    private static RemoteMessage invitation() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "notification");
        data.put("message", "new invitation");
        // The args JSON carries only the inviter's username.
        data.put("args", "{\"username\":\"someone\"}");
        return new RemoteMessage(data);
    }

    private static void click(SettingsActivity settings, int title) {
        // Idles first so the list has laid out its rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settingsContainer)).getListView();
        // Searches only rows laid out as children, which is why the test config asks for a
        // 1600dp-tall screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && text.getText().toString().equals(settings.getString(title))) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when no laid-out row has that title.
        throw new AssertionError("no row " + settings.getString(title));
    }
}
