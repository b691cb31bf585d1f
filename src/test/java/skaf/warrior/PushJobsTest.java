/*
 * Drives the push side of chat: FCM data messages are handed to FcmListenerService, which posts
 * notifications keyed by the friend's user id, and their reply and mark-as-read actions are
 * replayed through HandlerForNotif. The first signUp in a test starts the servers and the XMPP
 * connection and records that in connected, so later sign-ups reuse them. Real pushes are taken
 * from the pushes table the RPC server writes, while the unread-count and logged-out tests build
 * RemoteMessages directly. The last upstream FCM message is the check for what the app sends, and
 * until() polls conditions while pumping the host.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J17–J19: pushes handed to FcmListenerService, HandlerForNotif's actions and a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();
    private final String run = Long.toString(System.nanoTime() % 2176782336L, 36);
    /**
     * Only set by the reply test, so stop() destroys a chat activity only when one was opened.
     */
    private ActivityController<ChatActivity> chat;
    /**
     * Per test instance: set by the first signUp so the servers and XMPP connection start once.
     */
    private boolean connected;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void stop() throws Exception {
        if (chat != null) chat.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void j17NewMessageIsNotified() throws Exception {
        Notification n = messageFromFriend("hello there");
        // The sender line carries the friend's username and the unread count, "(1 new)" for a
        // first message.
        assertEquals("a" + run + " (1 new): hello there", msg(n).getSender() + ": " + msg(n).getText());
        // Action 0 must be reply and action 1 mark-as-read; the later tests rely on that order.
        assertEquals(app.getString(R.string.reply) + "|" + app.getString(R.string.markAsRead), n.actions[0].title + "|" + n.actions[1].title);
    }

    @Test
    public void j18ReplyActionSendsTheAnswer() throws Exception {
        Notification n = messageFromFriend("are you there?");
        // The reply action's saved intent is what HandlerForNotif receives.
        Intent reply = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        // The reply text is filed under "key_chat_reply", the key the remote input reads.
        typed.putString("key_chat_reply", "yes");
        RemoteInput.addResultsToIntent(n.actions[0].getRemoteInputs(), reply, typed);
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        ChatRecyclerAdapter rows = (ChatRecyclerAdapter) chat.get().<RecyclerView>findViewById(R.id.recyclerview).getAdapter();
        // The chat must have its two rows before the reply is handled, so the reply is row 2.
        until(() -> rows.getItemCount() == 2);
        Robolectric.buildIntentService(HandlerForNotif.class, reply).create().handleIntent();
        // The upstream message must carry the typed text and a's numeric id as idFriend.
        assertEquals("send_msg yes " + id("a" + run), lastSent().get("command") + " " + lastSent().get("text_msg") + " " + lastSent().get("idFriend"));
        // Pumping delivers the sent message back into the open chat's adapter.
        host.pump();
        assertEquals("yes", ((ChatTextMessage) rows.getItem(2)).message);
    }

    @Test
    public void j19NewTokenIsStoredAndSent() throws Exception {
        String user = signUp("t");
        prefs.edit().putString("usernameUser", user).commit();
        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "tok" + run);
        // The intent carries the new-token action and the token, which the service stores and
        // sends to the server.
        Robolectric.buildService(FcmListenerService.class, token).create().startCommand(0, 1);
        until(() -> ("tok" + run).equals(row("users", "username", user).optString("fcm_token")));
        assertEquals("tok" + run, prefs.getString("fcmToken", ""));
    }

    @Test
    public void unreadCountIsPerFriendAndMarkAsReadResetsIt() throws Exception {
        prefs.edit().putBoolean("isLogged", true).putString("usernameUser", "me" + run).commit();
        // Friend ids in 700000 to 799999 keep these notifications apart from real user ids and
        // from other runs; y is the next id.
        int x = 700000 + (int) (System.nanoTime() % 100000), y = x + 1;
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        fcm.onMessageReceived(message(x, "one"));
        fcm.onMessageReceived(message(y, "two"));
        fcm.onMessageReceived(message(x, "three"));
        // Two messages from x give "(2 new)" on x's notification, and y keeps its own count.
        until(() -> ("x" + x + " (2 new)").equals(title(x)) && title(y) != null);
        assertEquals("x" + y + " (1 new)", title(y));
        // The counter is 2 for two friends with unread messages, although three messages arrived.
        assertEquals(2, prefs.getInt("countNotReadMsgs", 0));

        // Runs mark-as-read, action 1, from x's notification.
        Robolectric.buildIntentService(HandlerForNotif.class, shadowOf(shown(x).actions[1].actionIntent).getSavedIntent()).create().handleIntent();
        assertNull(shown(x));
        // Mark-as-read sends idChat, which message() sets to "chat" plus the friend id.
        assertEquals("update_read_messages chat" + x, lastSent().get("command") + " " + lastSent().get("idChat"));
        assertEquals(1, prefs.getInt("countNotReadMsgs", 0));
        fcm.onMessageReceived(message(x, "four"));
        // After mark-as-read, the next message from x counts from one again.
        until(() -> ("x" + x + " (1 new)").equals(title(x)));
    }

    @Test
    public void loggedOutUsersNotificationOpensLogin() throws Exception {
        prefs.edit().putBoolean("isLogged", false).commit();
        // Ids from 800000 keep this notification apart from the unread-count test's ids.
        int x = 800000 + (int) (System.nanoTime() % 100000);
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(message(x, "hi"));
        until(() -> shown(x) != null);
        // With isLogged false, tapping the notification opens LoginActivity instead of the chat.
        assertEquals(LoginActivity.class.getName(), shadowOf(shown(x).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- helpers ----

    /** a sends text to b, a contact; b's FcmListenerService gets the push the stand-in recorded. */
    private Notification messageFromFriend(String text) throws Exception {
        String a = signUp("a"), b = signUp("b");
        host.rpc("sendInvitation", "from_username", a, "to_username", b);
        // b accepts with a's numeric id as to_username, which makes them contacts so the message
        // is pushed.
        host.rpc("update_list_invitations", "from_username", b, "to_username", id(a), "accepted", true);
        host.rpc("send_msg", "username", a, "idFriend", "" + id(b), "type_message", "1", "text_msg", text);
        // String.valueOf turns a missing row into "null", so polling continues until the push is
        // recorded.
        until(() -> String.valueOf(row("pushes", "to", b)).contains("new message"));
        prefs.edit().putBoolean("isLogged", true).putString("usernameUser", b).commit();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        JSONObject data = row("pushes", "to", b).getJSONObject("data");
        // Copies the recorded push's type, message and args into the intent extras that
        // FcmListenerService reads.
        for (String k : new String[]{"type", "message", "args"}) intent.putExtra(k, data.getString(k));
        Robolectric.buildService(FcmListenerService.class, intent).create().startCommand(0, 1);
        // The notification is posted under the sender's user id.
        int idA = id(a);
        until(() -> shown(idA) != null);
        return shown(idA);
    }

    private String signUp(String prefix) throws Exception {
        if (!connected) {
            Servers.start();
            XmppServiceCommand.connect(app);
            // Blocks until SmackService reports a connection, within until()'s 20-second limit.
            until(SmackService::isConnected);
            connected = true;
        }
        String name = prefix + run;
        host.rpc("register", "username", name, "passw", "secret", "email", name + "@mail.example", "idAndroid", name);
        assertNotNull(host.waitFor(EditProfileActivity.class, 20000));
        return name;
    }

    /** A new-message push from friend id (named "x" + id, chat "chat" + id). */
    private static RemoteMessage message(int id, String text) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("type", "notification");
        data.put("message", "new message");
        // args is a JSON string in the recorded push's format, with the text Base64-encoded.
        data.put("args", new JSONObject().put("id_friend", id).put("usernameFriend", "x" + id).put("nameFriend", "").put("pictureFriend", "")
                .put("id_chat", "chat" + id).put("wasLiked", false).put("wasDisliked", false).put("type_message", 1)
                .put("text_msg", Tools.encodeBase64(text)).put("relationship_type", "contact").toString());
        return new RemoteMessage(data);
    }

    private static NotificationCompat.MessagingStyle.Message msg(Notification n) {
        // Reads the first message of the notification's messaging style; its sender holds the
        // title with the unread count.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().get(0);
    }

    private String title(int idFriend) {
        // Returns null when no notification is shown for that id, so until() can poll it.
        return shown(idFriend) == null ? null : msg(shown(idFriend)).getSender().toString();
    }

    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Map<String, String> lastSent() {
        List<RemoteMessage> sent = FirebaseMessaging.getInstance().getSent();
        // Throws when nothing has been sent yet, since index -1 is out of range.
        return sent.get(sent.size() - 1).getData();
    }

    /** The stand-in's last row with this value (pushes: {to, data: FCM's data}). */
    private JSONObject row(String table, String key, String value) throws Exception {
        JSONArray rows = new JSONObject(new String(Files.readAllBytes(Paths.get("target/stubs-run/rpc-data.json")), StandardCharsets.UTF_8)).getJSONArray(table);
        JSONObject last = null;
        // Keeps overwriting last, so the newest matching row wins, unlike the first-row lookup in
        // ProfileJobsTest.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString(key).equals(value)) last = rows.getJSONObject(i);
        return last;
    }

    private int id(String name) throws Exception {
        // Throws when no user row exists yet.
        return row("users", "username", name).getInt("id");
    }

    private void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Fails after 20 seconds; between checks the host is pumped and the thread sleeps 20
            // ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.pump();
            Thread.sleep(20);
        }
    }
}
