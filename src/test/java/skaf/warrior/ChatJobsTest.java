/*
 * Exercises ChatActivity between two members, a and b, who are registered through the sign-up RPC
 * and made contacts with the invitation RPCs before each test. Server state is read directly from
 * the JSON data file the RPC server writes, which holds users, contacts, chats and recorded
 * pushes. The screen is read through its RecyclerView adapter, where row 0 is the progress row.
 * Pushes recorded for a user are replayed into FcmListenerService as a RemoteMessage by deliver.
 * open destroys any previous chat before building the next, so at most one ChatActivity is live,
 * while Host pumps work and polls conditions.
 */
package skaf.warrior;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job J13 (chat) through ChatActivity against the RPC and S3 stand-ins; members are made with the
 * app's sign-up RPC and made contacts with the invitation RPCs.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A base-36 tag from the clock, kept short by the modulo; it suffixes the member names so runs
     * sharing one data file use different names.
     */
    private final String run = Long.toString(System.nanoTime() % 2176782336L, 36);
    private ActivityController<ChatActivity> chat;
    /**
     * The two members' usernames: "a" or "b" followed by the run tag.
     */
    private String a, b;

    @Before
    public void twoContacts() throws Exception {
        host.connect();
        a = signUp("a");
        b = signUp("b");
        host.rpc("sendInvitation", "from_username", a, "to_username", b);
        // b accepts a's invitation; to_username carries a's numeric id from the data file.
        host.rpc("update_list_invitations", "from_username", b, "to_username", id(a), "accepted", true);
        // Waits until a's contact row for b exists, since open reads the chat id from it.
        host.until(() -> contact(a, b) != null);
    }

    @After
    public void stop() throws Exception {
        // Tears down the last opened chat before the connection stops.
        if (chat != null) chat.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void j13TextAndPictureReachTheFriendInOrder() throws Exception {
        ChatActivity screen = open(a, b);
        ((TextView) screen.findViewById(R.id.editMsg)).setText("hello @" + b);
        screen.findViewById(R.id.btnSend).performClick();
        File picture = new File(app.getCacheDir(), "p" + run + ".png");
        // A few bytes in a cache file serve as the picture; the uploaded object must match them
        // byte for byte.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(screen).clickMenuItem(R.id.pictureChat);
        // The picture item starts an activity for result; returning the file URI as its result is
        // what makes the screen send the picture.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The chat on the server must hold the text and then the picture, in that order.
        host.until(() -> messages().length() == 2);
        // The sender's own row 2 is "img:" followed by a local path, so dropping four characters
        // leaves the path.
        assertTrue("own picture shown from its file", Tools.isFile(shown(screen).get(2).substring(4)));
        String key = messages().getJSONObject(1).getString("url_media");
        // Type 4 marks the picture; url_media is the key under which the file sits in the S3
        // directory.
        assertEquals(4, messages().getJSONObject(1).getInt("type_message"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File("target/stubs-run/s3/" + key).toPath()));

        ChatActivity other = open(b, a);
        host.until(() -> shown(other).size() == 3);
        // The friend sees the progress row, the text, then the picture by its S3 key.
        assertEquals(Arrays.asList("", "hello @" + b, "img:" + key), shown(other));
        assertEquals("hello @" + b, ((TextView) rowAt(other, 1).findViewById(R.id.txtMessage)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Tapping the picture opens a viewer whose "array" extra holds only that key.
        rowAt(other, 2).findViewById(R.id.imageMsg).performClick();
        assertEquals(Arrays.asList(key), shadowOf(other).getNextStartedActivity().getStringArrayListExtra("array"));
    }

    @Test
    public void pagesComeOlderOnScrollAndLiveMessagesWaitForTheFirstPage() throws Exception {
        // Twelve messages m1 to m12 from b to a are stored before the chat opens.
        for (int i = 1; i <= 12; i++) host.rpc("send_msg", "username", b, "idFriend", "" + id(a), "type_message", "1", "text_msg", "m" + i);
        host.until(() -> messages().length() == 12);
        ChatActivity screen = open(a, b);
        // Before the first page: m12 (which the page holds too) and m13 (which it does not) arrive.
        JSONObject m12 = pushes(a, "new message").get(11), m13 = new JSONObject(m12.toString());
        // args is itself a JSON string, so it is parsed, given a new id and base64 text, and
        // serialized again.
        m13.put("args", new JSONObject(m12.getString("args")).put("id_msg", 99999999).put("text_msg", Tools.encodeBase64("m13")).toString());
        deliver(m12);
        deliver(m13);
        // Only the progress row is shown: live messages are held back until the first page is in.
        assertEquals("queued until the page", 1, adapter(screen).getItemCount());

        host.until(() -> shown(screen).size() >= 12);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        list.scrollToPosition(0);
        // Scrolling to the top loads the older page; afterwards m1 to m13 each appear once, m12
        // not doubled and m13 last.
        host.until(() -> shown(screen).size() == 14);
        assertEquals(Arrays.asList("", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13"), shown(screen));
        list.scrollToPosition(0);
        host.settle();
        // A second scroll to the top loads nothing more; the page counter stays at 2.
        assertEquals("no page past totalPages", 2, adapter(screen).pageNum);
    }

    @Test
    public void writingAndRecordingAreToldAndShownForAWhile() throws Exception {
        ChatActivity screen = open(a, b);
        TextView edit = screen.findViewById(R.id.editMsg);
        // Two edits in a row must produce only one is-writing push.
        edit.setText("h");
        edit.setText("hi");
        screen.findViewById(R.id.btnSend).performClick();
        host.until(() -> messages().length() == 1);
        assertEquals("one call while typing", 1, pushes(b, "is writing").size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.btnRecord).performClick();
        host.until(() -> pushes(b, "is recording").size() == 1);
        // The recorder's file is filled by hand so the stop click finds audio to send.
        Files.write(new File(screen.audioRecorder.mFileName).toPath(), new byte[]{1, 2, 3}); // what the microphone wrote
        screen.findViewById(R.id.btnRecord).performClick();
        host.until(() -> messages().length() == 2);
        // Type 3 marks the voice note.
        assertEquals(3, messages().getJSONObject(1).getInt("type_message"));

        screen = open(b, a);
        TextView status = screen.findViewById(R.id.statusFriend);
        // On b's screen the recording push sets the friend status, and the writing push then
        // replaces it.
        deliver(pushes(b, "is recording").get(0));
        assertEquals(app.getString(R.string.isRecording), status.getText().toString());
        deliver(pushes(b, "is writing").get(0));
        assertEquals(app.getString(R.string.isWriting), status.getText().toString());
        // The status is still visible 2 s later and gone by 3.5 s, so it is shown for a span
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, status.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void notLongerFriendsClosesTheChat() throws Exception {
        ChatActivity screen = open(a, b);
        // b removes a while a's chat stays open; a's next send must discover it.
        host.rpc("delete_contact", "username", b, "idFriend", "" + id(a));
        host.until(() -> contact(a, b) == null);
        ((TextView) screen.findViewById(R.id.editMsg)).setText("still there?");
        screen.findViewById(R.id.btnSend).performClick();
        host.until(screen::isFinishing);
        // The screen finishes and a notLongerFriends toast is shown.
        host.until(() -> app.getString(R.string.notLongerFriends).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void clearingAListAdapterBuiltFromAnArrayEmptiesIt() throws Exception {
        // Built from a one-element array; after clearMsgs the count must drop to 1, the progress
        // row alone.
        ChatListAdapter list = new ChatListAdapter(open(a, b), new ChatMessage[]{new ChatTextMessage()}, a, "" + id(b), contact(a, b).getString("chat"));
        list.clearMsgs();
        assertEquals("only the progress row", 1, list.getCount());
    }

    @Test
    public void aRowThatShowedOnlyAnEmojiShowsTheNextMessagesEmojisAtTextSize() throws Exception {
        host.rpc("send_msg", "username", b, "idFriend", "" + id(a), "type_message", "1", "text_msg", "\uD83D\uDE00");
        host.rpc("send_msg", "username", b, "idFriend", "" + id(a), "type_message", "1", "text_msg", "hi \uD83D\uDE00");
        host.until(() -> messages().length() == 2);
        ChatActivity screen = open(a, b);
        host.until(() -> shown(screen).size() == 3);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Two holders of view type 1: fresh is bound only to the text-with-emoji row, while reused
        // is first bound to the emoji-only row, then to that same row.
        ChatRecyclerAdapter.ViewHolder fresh = adapter(screen).onCreateViewHolder(list, 1), reused = adapter(screen).onCreateViewHolder(list, 1);
        adapter(screen).onBindViewHolder(fresh, 2);
        adapter(screen).onBindViewHolder(reused, 1); // as RecyclerView does with a recycled row
        adapter(screen).onBindViewHolder(reused, 2);
        // The emoji span must measure the same in both, so the emoji-only row's size must not
        // carry over into the reused holder.
        assertEquals(emojiSize(fresh.txtMsg), emojiSize(reused.txtMsg));
    }

    @Test
    public void anImageTheKeyboardCommitsWithoutALinkIsRefused() throws Exception {
        ChatActivity screen = open(a, b);
        EditorInfo info = new EditorInfo();
        InputConnection input = screen.<CustomEditText>findViewById(R.id.editMsg).onCreateInputConnection(info);
        // No link URI is given (third argument null), so commitContent must return false.
        InputContentInfoCompat image = new InputContentInfoCompat(Uri.parse("content://keyboard/image.png"), new ClipDescription("image", new String[]{"image/png"}), null);
        assertFalse(InputConnectionCompat.commitContent(input, info, image, 0, null));
        host.settle();
        assertEquals("nothing sent", 0, messages().length());
        // The list still holds only the progress row.
        assertEquals(1, adapter(screen).getItemCount());
    }

    // ---- helpers ----

    private String signUp(String prefix) throws Exception {
        String name = prefix + run;
        host.rpc("register", "username", name, "passw", "secret", "email", name + "@mail.example", "idAndroid", name);
        assertNotNull(host.waitFor(EditProfileActivity.class, 20000));
        return name;
    }

    /** Opens the chat as the contact row does; its first page is asked once the host pumps. */
    private ChatActivity open(String me, String friend) throws Exception {
        // One chat at a time: the previous controller is torn down first.
        if (chat != null) chat.pause().stop().destroy();
        // Preferences are reset to a logged-in state for me, so the screen acts as that user.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putBoolean("isLogged", true).putString("usernameUser", me).commit();
        // The extras mirror what the contact row passes; the chat id comes from me's contact row
        // for friend.
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("id_friend", id(friend))
                .putExtra("usernameFriend", friend).putExtra("nameFriend", "").putExtra("idChat", contact(me, friend).getString("chat"))).setup();
        return chat.get();
    }

    private ChatRecyclerAdapter adapter(ChatActivity screen) {
        return (ChatRecyclerAdapter) screen.<RecyclerView>findViewById(R.id.recyclerview).getAdapter();
    }

    /** Each row: "" for the progress row, the text, or "img:" and the picture. */
    private List<String> shown(ChatActivity screen) {
        List<String> out = new ArrayList<>(Arrays.asList(""));
        // Starts at 1 because position 0 is the progress row, already represented as "".
        for (int i = 1; i < adapter(screen).getItemCount(); i++) {
            ChatMessage m = adapter(screen).getItem(i);
            // Any row that is not a text message is cast to ChatImageMessage, so another message
            // type here would throw.
            out.add(m instanceof ChatTextMessage ? ((ChatTextMessage) m).message : "img:" + ((ChatImageMessage) m).urlImg);
        }
        return out;
    }

    private int emojiSize(TextView text) {
        // Measures the first ReplacementSpan, the emoji, with the view's own paint; text without
        // such a span would throw.
        return ((Spanned) text.getText()).getSpans(0, text.length(), ReplacementSpan.class)[0].getSize(text.getPaint(), text.getText(), 0, 0, null);
    }

    private View rowAt(ChatActivity screen, int pos) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Scrolling and settling give the row a bound view holder; without them
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(pos);
        host.settle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The pushes the stand-in recorded for the user with this message: FCM's data. */
    private List<JSONObject> pushes(String to, String message) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Each recorded push has a "to" user and a "data" object; the data of the matching pushes
        // is returned in recorded order.
        JSONArray all = data().getJSONArray("pushes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i).getJSONObject("data");
            if (all.getJSONObject(i).getString("to").equals(to) && d.getString("message").equals(message)) out.add(d);
        }
        return out;
    }

    private void deliver(JSONObject d) throws Exception {
        Map<String, String> push = new HashMap<>();
        // Only type, message and args are copied into the RemoteMessage's data map.
        for (String k : new String[]{"type", "message", "args"}) push.put(k, d.getString(k));
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // Runs the main-looper work the handler posted so the screen is updated before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject data() throws Exception {
        // Read again on each call, so every check sees the file as the server last wrote it.
        return new JSONObject(new String(Files.readAllBytes(new File("target/stubs-run/rpc-data.json").toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject row(String table, String key, String value, String key2, String value2) throws Exception {
        JSONArray rows = data().getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // optString gives "" for an absent key, so passing "" and "" as the second pair always
            // matches; id and messages look rows up by one field this way.
            if (r.optString(key).equals(value) && r.optString(key2).equals(value2)) return r;
        }
        // Null when no row matches; id and messages then throw on the missing row.
        return null;
    }

    private int id(String name) throws Exception {
        return row("users", "username", name, "", "").getInt("id");
    }

    private JSONObject contact(String owner, String other) throws Exception {
        return row("contacts", "owner", owner, "other", other);
    }

    /** The messages of a and b's chat. */
    private JSONArray messages() throws Exception {
        return row("chats", "id", contact(a, b).getString("chat"), "", "").getJSONArray("messages");
    }

    /** A microphone another app holds: start fails, as MediaRecorder's does then. */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
    public static class BusyMicrophone extends org.robolectric.shadows.ShadowMediaRecorder {
        @org.robolectric.annotation.Implementation
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = BusyMicrophone.class)
    public void aVoiceNoteTheMicrophoneRefusesKeepsNoScreenOnAndIsNotSent() throws Exception {
        ChatActivity screen = open(a, b);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.btnRecord).performClick();
        // After the failed start the window must not keep the screen on.
        assertEquals(0, screen.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screen.findViewById(R.id.btnRecord).performClick();
        host.settle();
        // The second click stops recording; since no recording succeeded, there is nothing to
        // send.
        assertTrue("nothing to send", !screen.audioRecorder.isSuccessfulRecording);
    }
}
