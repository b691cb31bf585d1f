/*
 * Walks one account through the PrincipalTabs menu. Registration and a birthday on today's date
 * are sent as RPCs and preferences are seeded; opening the tabs must then show the rating prompt
 * and the birthday greeting. The blocked-people item is used from an empty people tab, and
 * recommend must start a chooser for a JPEG share. Delete-account must post a mail to a local SMTP
 * listener, clear preferences and return to MainActivity. A final check_login shows the server
 * refuses the deleted account.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J16, the account menu of PrincipalTabs, with the rating and birthday dialogs on the way in. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    private static final long WAIT = 20000;
    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void menuRecommendsAndDeletesTheAccount() throws Exception {
        Servers.start();
        String user = "u" + UUID.randomUUID().toString().substring(0, 8);
        Calendar today = Calendar.getInstance();
        XmppServiceCommand.connect(app);
        rpc("register", "username", user, "passw", "secret", "email", user + "@mail.example", "idAndroid", user);
        assertNotNull(host.waitFor(EditProfileActivity.class, WAIT));
        // Built as year/month/day/ from today; Calendar counts months from 0, hence the +1, so the
        // app sees today as the birthday.
        rpc("saveProfile", "username", user, "birthday", "1990/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/");
        // The filter city "Nowhere" matches nobody, so the people tab ends empty; timesOpenedApp
        // starts at 4.
        prefs.edit().putString("usernameUser", user).putBoolean("first_config_filters", true).putInt("timesOpenedApp", 4)
                .putString("filterPeopleFrom", "Nowhere").apply();

        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PrincipalTabs> controller = Robolectric.buildActivity(PrincipalTabs.class, host.waitFor(PrincipalTabs.class, WAIT)).setup();
        final PrincipalTabs tabs = controller.get();
        assertEquals(app.getString(R.string.dialogRateApp), message());
        // The stored count has moved from the seeded 4 to 6 by the time the rating dialog shows.
        assertEquals(6, prefs.getInt("timesOpenedApp", 0));
        // The greeting is expected only after birthdayUser has been stored from the profile
        // answer.
        until(() -> prefs.contains("birthdayUser"));
        assertEquals(app.getString(R.string.happyBirthday, Tools.getEmojiByUnicode(0x1f382)), message());

        // Nobody is from there: blocked people must work from the empty people tab.
        until(() -> tabs.getFragment(PeopleListFragment.class) == null);
        shadowOf(tabs).clickMenuItem(R.id.blocked_people);
        assertNotNull(tabs.getFragment(PeopleListFragment.class));

        // Granted before recommend, which shares an image through a content URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(tabs).clickMenuItem(R.id.recommend);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " image/jpg", chooser.getAction() + " " + send.getAction() + " " + send.getType());
        assertEquals(app.getString(R.string.recommendation), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Listens on a free port on the host named by warrior.smtp.host, with a backlog of 1, and
        // publishes the port so the app's mail goes here.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("warrior.smtp.host")))) {
            System.setProperty("warrior.smtp.port", String.valueOf(smtp.getLocalPort()));
            // accept and reads give up after WAIT instead of hanging the test when no mail comes.
            smtp.setSoTimeout((int) WAIT);
            // The SMTP exchange runs on its own thread so it can answer the app while the test
            // thread waits for MainActivity.
            Future<String> mail = Executors.newSingleThreadExecutor().submit(() -> receiveMail(smtp));
            shadowOf(tabs).clickMenuItem(R.id.delete_account);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("too many messages");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Deleting the account opens MainActivity as a new, cleared task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, host.waitFor(MainActivity.class, WAIT).getFlags());
            assertTrue(tabs.isFinishing() && prefs.getAll().isEmpty());
            String text = mail.get(WAIT, TimeUnit.MILLISECONDS);
            assertTrue(text, text.contains("Subject: delete account") && text.contains("too many messages"));
        } finally {
            // Cleared even when the test fails, so no later mail is aimed at the closed port.
            System.clearProperty("warrior.smtp.port");
        }
        // Reconnects before the last RPC; logging in with the deleted account's credentials must
        // be refused.
        XmppServiceCommand.connect(app);
        rpc("check_login", "username", user, "passw", "secret", "idAndroid", user);
        assertEquals(app.getString(R.string.pass_user_incorr), host.waitFor(Alert.class, WAIT).getStringExtra("message"));
        controller.destroy();
        host.stop();
    }

    private void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        // Checks every 50 ms, pumping Host between checks; the final assert fails if the condition
        // still does not hold after WAIT.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private void rpc(String method, String... pairs) {
        Map<String, Object> params = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        XmppServiceCommand.sendRPCMessage(app, params, method);
    }

    private static String message() {
        // Reads the message of the most recently shown dialog, whichever one it is.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A minimal SMTP server: answers the text of one mail (what follows DATA). */
    private static String receiveMail(ServerSocket server) throws Exception {
        try (Socket socket = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            PrintStream out = new PrintStream(socket.getOutputStream(), true, "US-ASCII");
            StringBuilder mail = new StringBuilder();
            boolean data = false;
            out.print("220 ready\r\n");
            // Reads commands until QUIT; inside DATA every line, QUIT included, is mail text until
            // a lone ".".
            for (String line = in.readLine(); line != null && (data || !line.startsWith("QUIT")); line = in.readLine()) {
                // Body lines are collected; outside the body, the "." line gets "250 queued", DATA
                // gets "354 go on", and any other command gets "250 ok".
                if (data && !line.equals(".")) mail.append(line).append('\n');
                else out.print(data ? "250 queued\r\n" : line.startsWith("DATA") ? "354 go on\r\n" : "250 ok\r\n");
                // data turns on after DATA and off at the "." line: DATA gives true, "Subject:
                // delete account" keeps it true, "." gives false.
                data = data ? !line.equals(".") : line.startsWith("DATA");
            }
            out.print("221 bye\r\n");
            // Returns the lines the client sent after DATA, headers included, without the final
            // dot.
            return mail.toString();
        }
    }
}
