/*
 * Receives Firebase Cloud Messaging data messages and turns them into app actions: replies to
 * earlier server requests, pushed events, and error codes. onMessageReceived branches on the
 * "type" field. Replies are parsed as JSON and, by their "command", start an activity, set
 * preferences, or are rebroadcast locally as raw JSON for whichever screen listens. Events go to
 * selectNot, which updates stored state, broadcasts to open screens and may post a system
 * notification. Three of the four notification builders load a picture on an AsyncTask, then pick
 * a channel and vibration or sound from mute preferences through chooserChannel and
 * chooserRingerMode. All of them post through checkLoginAndNotify, which posts a login-opening
 * notification instead when the stored isLogged flag is false.
 */
package skaf.warrior;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Firebase messaging service; the platform calls onCreate before delivering messages, so the
 * preferences and handler fields set there are ready when onMessageReceived runs.
 */
public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FcmListenerService";
    /**
     * Lines of notified message text per friend id, filled by newMessageNot and joined into one
     * notification body; being static, the lines build up across separate messages and service
     * instances.
     */
    public static Map<Integer, ArrayList<String>> mapMessages = new HashMap<>();
    /**
     * Count of notified messages per friend id, incremented in newMessageNot and shown in the
     * notification title; built as a Tools.DefaultHashMap with 0 passed to it.
     */
    public static Map<Integer, Integer> mapCountMessages = new Tools.DefaultHashMap<>(0);
    /**
     * Values of the "type_message" field of a new message; newMessageNot maps each one to the
     * notification line, and any other value gives an empty line.
     */
    private final int MSG_TYPE_TEXT = 1;
    private final int MSG_TYPE_VIDEO = 2;
    private final int MSG_TYPE_AUDIO = 3;
    private final int MSG_TYPE_IMAGE = 4;
    private final int MSG_TYPE_STICKER = 5;
    /**
     * Default shared preferences, set in onCreate; they hold the isLogged flag, the vote counters
     * and the mute and no-notify switches read below.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Created in onCreate, which the platform runs on the main thread, so the runnables posted
     * here (the toasts) run on the main looper.
     */
    private Handler mHandler;

    public FcmListenerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Stores every new token under "fcmToken", then reports it to the server only when a username
     * is already stored; with no stored username the token stays local.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String usernameUser = sharedPreferences.getString("usernameUser", "");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fcmToken", token);
        editor.apply();

        if (!usernameUser.isEmpty()) {
            sendRegistrationToServer(token, usernameUser);
        }

    }

    /**
     * Packs the username and the new token into an RPC map and hands it to XmppServiceCommand
     * under the method name "refreshToken"; "username" and "refreshedToken" are the keys the call
     * carries.
     */
    private void sendRegistrationToServer(String token, String usernameUser) {
        Map<String, Object> mapRPC = new HashMap<>();

        mapRPC.put("username", usernameUser);
        mapRPC.put("refreshedToken", token);

        XmppServiceCommand.sendRPCMessage(getApplicationContext(), mapRPC, "refreshToken");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> params = remoteMessage.getData();
        // Logs the whole data map at error level for every message received.
        Log.e("asdasd", params.toString());

        // "type" selects the branch: "response" for replies to earlier requests, "notification"
        // for pushed events, and anything else is treated as an error carrying an "error" code.
        String type = params.get("type");

        // A message without a type is dropped with no action.
        if(type == null){
            return;
        }

        if (type.equals("response")) {

            // "response" holds the whole reply as a JSON string; it is parsed to find the command,
            // but most branches forward the raw string rather than the parsed object.
            String response = params.get("response");
            String command, fixCommand = "";
            JSONObject data;
            try {
                // If the reply is not valid JSON, stringToJson returns null, getString then
                // throws, and the catch below logs it, so nothing else happens.
                data = stringToJson(response);
                command = data.getString("command");

                // Maps the command to one of the names handled below; any other command leaves
                // fixCommand as the empty string, which matches no case in the second switch and
                // is ignored.
                switch (command){
                    case "register":
                        fixCommand = "register";
                        break;
                    case "check_login":
                        fixCommand = "check_login";
                        break;
                    case "get_members_by_page":
                        fixCommand = "get_members_by_page";
                        break;
                    case "get_blocked_people":
                        fixCommand = "get_blocked_people";
                        break;
                    case "get_filtered_users":
                        fixCommand = "get_filtered_users";
                        break;
                    case "get_contacts":
                        fixCommand = "get_contacts";
                        break;
                    case "get_comments":
                        fixCommand = "get_comments";
                        break;
                    case "get_info_profile":
                        fixCommand = "get_info_profile";
                        break;
                    case "get_info_account":
                        fixCommand = "get_info_account";
                        break;
                    case "getExtraInfoUser":
                        fixCommand = "getExtraInfoUser";
                        break;
                    case "send_msg":
                        fixCommand = "send_msg";
                        break;
                    case "get_invitations":
                        fixCommand = "get_invitations";
                        break;
                    case "get_messages_chat":
                        fixCommand = "get_messages_chat";
                        break;
                    case "device_repeated":
                        fixCommand = "device_repeated";
                        break;
                }


            // Activity starts from this service need FLAG_ACTIVITY_NEW_TASK because there is no
            // calling activity; broadcasts go through LocalBroadcastManager and reach only
            // receivers in this app registered for the action name.
            switch (fixCommand) {
                case "register":
                    // Registration counts as logged in: the flag is set before opening the profile
                    // editor with isFirstEdit, and CLEAR_TASK drops the screens beneath it, so
                    // back does not return to them.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isLogged", true);
                    editor.apply();

                    Intent intent = new Intent(this, EditProfileActivity.class);
                    intent.putExtra("isFirstEdit", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                case "check_login":
                    // A successful login sets the same flag, which checkLoginAndNotify later reads
                    // to choose which notification to post, then opens the main tabs in a fresh
                    // task.
                    editor = sharedPreferences.edit();
                    editor.putBoolean("isLogged", true);
                    editor.apply();

                    intent = new Intent(this, PrincipalTabs.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                case "get_members_by_page":
                    // Three different people queries share the "getListPeople" action; the
                    // receiver gets the raw reply under "list" and must tell them apart from its
                    // content.
                    intent = new Intent("getListPeople");
                    intent.putExtra("list", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "get_blocked_people":
                    intent = new Intent("getListPeople");
                    intent.putExtra("list", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "get_filtered_users":
                    intent = new Intent("getListPeople");
                    intent.putExtra("list", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "get_contacts":
                    intent = new Intent("getListContacts");
                    intent.putExtra("list", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "get_comments":
                    intent = new Intent("getListComments");
                    intent.putExtra("list", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "get_info_profile":
                    // Opens the profile screen directly with the parsed reply instead of
                    // broadcasting it.
                    intent = getIntOpenProfile(data);
                    startActivity(intent);
                    break;
                case "get_info_account":
                    // Account and extra user info travel in the "info" extra, unlike the list
                    // replies, which use "list".
                    intent = new Intent("getInfoAccount");
                    intent.putExtra("info", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "getExtraInfoUser":
                    intent = new Intent("getExtraInfoUser");
                    intent.putExtra("info", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "send_msg":
                    // A send confirmation only records the reply through Tools.saveLastIdMsg; no
                    // screen is told.
                    Tools.saveLastIdMsg(response, this);
                    break;
                case "get_invitations":
                    intent = new Intent("getListInvitations");
                    intent.putExtra("list", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "get_messages_chat":
                    intent = new Intent("getListMsgs");
                    intent.putExtra("list", response);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "device_repeated":
                    // The device is reported as already in use; the reply is handed to the
                    // create-another-account alert.
                    openAlertCreateAccount(response);
                    break;
            }
            } catch (Exception ex) {
                // Catches any failure in parsing or dispatch, such as a missing "command" field or
                // a failed activity start, and only logs it.
                ex.printStackTrace();
            }

        } else if (type.equals("notification")) {

            try {
                // Pushed events carry an event name in "message" and a JSON payload string in
                // "args"; selectNot handles both.
                selectNot(params.get("message"), params.get("args"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            // Every type other than "response" and "notification" lands here, and the "error" code
            // picks the reaction; an unknown code matches no case and does nothing.
            String error = params.get("error");

            switch (error) {
                case "not_registered":
                    // A failed login shows the Alert activity with the wrong user or password
                    // text; Alert takes its body and heading from the "message" and "title"
                    // extras.
                    Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String msg = getResources().getString(R.string.pass_user_incorr);
                    String title = getResources().getString(R.string.notification);
                    intent.putExtra("message", msg);
                    intent.putExtra("title", title);
                    startActivity(intent);
                    break;
                case "username_repeated":
                    intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    msg = getResources().getString(R.string.name_repeated);
                    title = getResources().getString(R.string.notification);
                    intent.putExtra("message", msg);
                    intent.putExtra("title", title);
                    startActivity(intent);
                    break;
                case "banned":
                    showBannedAlert();
                    break;
                case "user_doesnt_exist":
                    // Toasts are posted to mHandler so they are created on the main thread, since
                    // the messaging service calls onMessageReceived off it.
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.userDoesntExist), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                    break;
                case "not_longer_friends":
                    // Tells an open chat through the same action used for message lists, with the
                    // marker string "not_longer_friends" in place of JSON, then shows a toast.
                    Intent intentRes = new Intent("getListMsgs");
                    intentRes.putExtra("list", "not_longer_friends");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentRes);

                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.notLongerFriends), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                    break;
                case "error_banned_user":
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.banned), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                    // The people list receives the marker "error_banned_user" in place of a list,
                    // after the banned toast is queued.
                    Intent intentBanned = new Intent("getListPeople");
                    intentBanned.putExtra("list", "error_banned_user");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentBanned);
                    break;
            }

        }
    }


        /**
         * Shows the Alert activity with the banned text, using the same extras as the other alerts
         * in onMessageReceived.
         */
        private void showBannedAlert() {
        Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String msg = getResources().getString(R.string.banned);
        String title = getResources().getString(R.string.notification);
        intent.putExtra("message", msg);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Parses strData as a JSON object; on a JSONException it logs and returns null, so callers get
     * null rather than an exception for bad input.
     */
    private JSONObject stringToJson(String strData) {

        JSONObject data = null;
        try {
            data = new JSONObject(strData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }


    /**
     * Round-trips the reply through stringToJson and passes it on as the "data" extra of
     * AlertCreateAnotherAccount in a new task.
     */
    private void openAlertCreateAccount(String strData) {

        JSONObject data = stringToJson(strData);
        Intent intent = new Intent(this, AlertCreateAnotherAccount.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", data.toString());
        startActivity(intent);

    }


    /**
     * Builds, but does not start, the intent for the profile screen; isAccountProfile is false
     * here, while newCommentNot opens the same screen with it true.
     */
    private Intent getIntOpenProfile(JSONObject data) {

        Intent intent = new Intent(this, ProfileDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isAccountProfile", false);
        intent.putExtra("data", data.toString());

        return intent;
    }

    /**
     * Returns a channel id: "low priority" when the event's category is muted in preferences,
     * otherwise "high priority with vibration". Only message events read the relationship-specific
     * switch; for other events silNewMsgs stays false. Example: a comment event with
     * pref_mute_not_comments true gives "low priority"; the same event with it false gives the
     * high priority id even if invitations are muted.
     */
    private String chooserChannel(int idNot, JSONObject data) {
        boolean silNewMsgs = false;

        if (idNot == QuickstartPreferences.TYPE_NEW_MSG) {
            try {
                // The relationship type decides which mute switch applies: "contact" uses the
                // contacts setting, any other value the friends setting. A missing field throws,
                // is logged, and leaves the message unmuted.
                String typeFriends = data.getString("relationship_type");
                if (typeFriends.equals("contact")) {
                    silNewMsgs = sharedPreferences.getBoolean(getString(R.string.silContacts), false);
                } else {
                    silNewMsgs = sharedPreferences.getBoolean(getString(R.string.silFriends), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean silInvit = sharedPreferences.getBoolean("pref_mute_not_invit", false);
        boolean silComments = sharedPreferences.getBoolean("pref_mute_not_comments", false);
        boolean silAccInvit = sharedPreferences.getBoolean("pref_mute_accepted_inv", false);

        // On Android 8 and later a notification is shown only if a channel with this id exists;
        // the builder uses the id as given.
        String chanel = "high priority with vibration";

        if ((silInvit && idNot == QuickstartPreferences.TYPE_NEW_INVITATION) || (silNewMsgs) || (silComments && idNot == QuickstartPreferences.TYPE_NEW_COMMENT) || (silAccInvit && idNot == QuickstartPreferences.TYPE_ACCEPTED_INVITATION)) {
            chanel = "low priority";
        }

        return chanel;
    }

    /**
     * Adds vibration and sound to the builder from the device ringer mode and the same mute
     * switches chooserChannel reads. Nothing is added when the phone is silent or the category is
     * muted.
     */
    private void chooserRingerMode(NotificationCompat.Builder mBuilder, int idNot, JSONObject data) { //chooser notification
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean silNewMsgs = false;
        if (idNot == QuickstartPreferences.TYPE_NEW_MSG) {
            try {
                String typeFriends = data.getString("relationship_type");
                if (typeFriends.equals("contact")) {
                    silNewMsgs = sharedPreferences.getBoolean(getString(R.string.silContacts), false);
                } else {
                    silNewMsgs = sharedPreferences.getBoolean(getString(R.string.silFriends), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean silInvit = sharedPreferences.getBoolean("pref_mute_not_invit", false);
        boolean silComments = sharedPreferences.getBoolean("pref_mute_not_comments", false);
        boolean silAccInvit = sharedPreferences.getBoolean("pref_mute_accepted_inv", false);

        // A silent ringer counts as muted; otherwise the chain checks the category switches and
        // the first match mutes.
        boolean isSil = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        if (!isSil) {
            if (silInvit && idNot == QuickstartPreferences.TYPE_NEW_INVITATION) {
                isSil = true;
            } else if (silNewMsgs) {
                isSil = true;
            } else if (silComments && idNot == QuickstartPreferences.TYPE_NEW_COMMENT) {
                isSil = true;
            } else if (silAccInvit && idNot == QuickstartPreferences.TYPE_ACCEPTED_INVITATION) {
                isSil = true;
            }
        }

        // In vibrate mode only the vibration pattern is set; in normal mode the default
        // notification sound is added too. The pattern {600, 600} waits 600 ms, then vibrates for
        // 600 ms.
        if (!isSil) {
            if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
                long[] pattern = {600, 600};
                mBuilder.setVibrate(pattern);
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                long[] pattern = {600, 600};
                mBuilder.setVibrate(pattern);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }

    }


    /**
     * Handles one pushed event: parses args, then by event name updates stored state, broadcasts
     * to screens that may be open, and posts a notification unless the matching "don't notify"
     * preference is set. Those preferences suppress only the system notification; broadcasts and
     * counters still happen. An unknown event name does nothing, and JSON errors from missing
     * fields are thrown to the caller.
     */
    public void selectNot(String message, String args) throws JSONException {

        JSONObject data = stringToJson(args);

        // "Don't notify" switches, distinct from the "mute" switches used by chooserChannel and
        // chooserRingerMode, which still notify but quietly.
        boolean sndInvit = sharedPreferences.getBoolean("pref_dont_notify_invit", false);
        boolean sndComments = sharedPreferences.getBoolean("pref_dont_notify_comments", false);
        boolean sndAccInvit = sharedPreferences.getBoolean("pref_dont_notify_accepted_inv", false);

        if ("new message".equals(message)) {
            boolean sndNewMsgs;

            // As with the mute switch, the no-notify switch for messages depends on whether the
            // sender is a contact or a friend.
            String typeFriends = data.getString("relationship_type");
            if (typeFriends.equals("contact")) {
                sndNewMsgs = sharedPreferences.getBoolean(getString(R.string.noNotiContacts), false);
            } else {
                sndNewMsgs = sharedPreferences.getBoolean(getString(R.string.noNotiFriends), false);
            }

            // ChatActivity.idChat holds the chat currently open, so the new message is delivered
            // straight into it. If that activity exists but is not resumed, the message is also
            // counted as unread and notified, unless message notifications are off.
            if (data.getString("id_chat").equals(ChatActivity.idChat)) {
                //ChatActivity opened
                Intent intent = new Intent("getNewMsg");
                // The open chat gets the raw payload under "newMsg".
                intent.putExtra("newMsg", args);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // The chat exists but is in the background, so the message is also counted as
                // unread and may be notified.
                if (!ChatActivity.isOnResume) {
                    Tools.updateCounterNoReadMsgs(this, data.getString("id_chat"), false);
                    if (!sndNewMsgs)
                        newMessageNot(data);
                }
            } else {
                // For a chat that is not open, the unread counter goes up and the contact list is
                // asked to refresh.
                Tools.updateCounterNoReadMsgs(this, data.getString("id_chat"), false);
                Intent intent = new Intent("updateListContacts");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                if (!sndNewMsgs) {
                    newMessageNot(data);
                }
            }
        } else if ("new comment".equals(message)) {
            if (!sndComments) {
                newCommentNot(data);
            }
        } else if ("update votes".equals(message)) {
            // Payload counts are deltas added to the stored totals, not new totals. Example:
            // stored likes 10 and "like" "3" store 13. Both fields must parse as integers.
            int oldLike = sharedPreferences.getInt("likesUser", 0);
            int oldDisLike = sharedPreferences.getInt("dislikesUser", 0);
            int like = oldLike + Integer.parseInt(data.getString("like"));
            int disLike = oldDisLike + Integer.parseInt(data.getString("dislike"));

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("likesUser", like);
            editor.putInt("dislikesUser", disLike);
            editor.apply();
        } else if ("is writing".equals(message)) {
            // Typing and recording indicators are forwarded only to the chat they belong to; for
            // any other chat they are dropped.
            if (data.getString("id_chat").equals(ChatActivity.idChat)) {
                Intent intent = new Intent("getIsWriting");
                intent.putExtra("newMsg", args);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else if ("is recording".equals(message)) {
            if (data.getString("id_chat").equals(ChatActivity.idChat)) {
                Intent intent = new Intent("getIsRecording");
                intent.putExtra("newMsg", args);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else if ("new invitation".equals(message)) {

            // The invitation list is told to reload before the notification check, so it updates
            // even when notifications are off.
            Intent intent = new Intent("newInvAdded");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            if (!sndInvit) {
                newInvitationNot(data);
            }

        } else if ("accept invitation".equals(message)) {

            // An accepted invitation changes the contact list, which is refreshed whatever the
            // notify preference says.
            Intent intent = new Intent("updateListContacts");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            if (!sndAccInvit) {
                acceptInvitationNot(data);
            }
        }

    }


    /**
     * Overload for notifications that have no chat id; it passes an empty idChat.
     */
    private void checkLoginAndNotify(final int notificationId, Notification notification, String title, String message, final int idNot, Bitmap bitmap, NotificationCompat.InboxStyle style, JSONObject data) {
        checkLoginAndNotify(notificationId, notification, title, message, idNot, bitmap, style, "", data);
    }

    /**
     * Posts under notificationId, so a later post with the same id replaces the earlier one. When logged
     * in, the caller's notification is posted as is. Otherwise title, message, style and bitmap
     * are used to build a new one whose tap opens LoginActivity, and the caller's notification is
     * not shown.
     */
    private void checkLoginAndNotify(final int notificationId, Notification notification, String title, String message, final int idNot, Bitmap bitmap, NotificationCompat.Style style, String idChat, JSONObject data) {
        try {
            // isLogged is the flag set by the register and check_login replies.
            boolean isLogged = sharedPreferences.getBoolean("isLogged", false);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (isLogged) {
                notificationManager.notify(notificationId, notification);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                // The current time cast to int gives each post its own request code, so
                // PendingIntents built for different notifications do not match and overwrite each
                // other's extras.
                int requestID = (int) System.currentTimeMillis();
                // When logged out, a tap opens LoginActivity instead of the screen the caller
                // chose.
                PendingIntent pIntent = PendingIntent.getActivity(this, requestID, intent, 0);

                // Inline reply needs API 24 and is added only for messages (idNot 1). In that case
                // notificationId is the friend id, which is passed as "idFriend".
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && idNot == QuickstartPreferences.TYPE_NEW_MSG) {

                    Intent replyIntent = new Intent(this, HandlerForNotif.class);
                    replyIntent.putExtra("idFriend", notificationId);
                    replyIntent.putExtra("idChat", idChat);
                    // Needed for the reply label; a missing or malformed nameFriend throws into
                    // the catch below and nothing is posted.
                    String name = Tools.decodeBase64(data.getString("nameFriend"));

                    // Shares the request code with the content intent but targets a service rather
                    // than an activity, so the two PendingIntents stay distinct.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestID, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String replyLabel = getResources().getString(R.string.replyTo, name);
                    // The typed reply reaches the service in the intent under "key_chat_reply",
                    // the key it must read the text from.
                    RemoteInput remoteInput = new RemoteInput.Builder("key_chat_reply")
                            .setLabel(replyLabel)
                            .build();

                    String titleAction = getString(R.string.replyTo, name);

                    // Create the reply action and add the remote input
                    NotificationCompat.Action action =
                            new NotificationCompat.Action.Builder(R.drawable.ic_send_white_24dp,
                                    titleAction, pendingIntent)
                                    .addRemoteInput(remoteInput)
                                    .build();

                    // No title or text is set here; the caller's style supplies what is shown,
                    // alongside the reply action.
                    NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, chooserChannel(idNot, data))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(bitmap)
                            .setStyle(style)
                            .addAction(action)
                            .setAutoCancel(true)
                            .setLights(Color.RED, 3000, 3000);

                    chooserRingerMode(builder, idNot, data);

                    builder.setContentIntent(pIntent);

                    notificationManager.notify(notificationId, builder.build());
                } else {

                    // Without reply support, or for other events, the plain title and message
                    // become the content.
                    NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, chooserChannel(idNot, data))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(bitmap)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setLights(Color.RED, 3000, 3000);

                    chooserRingerMode(builder, idNot, data);

                    builder.setContentIntent(pIntent);

                    notificationManager.notify(notificationId, builder.build());
                }
            }

        } catch (Exception ex) {
            // Any failure here, such as a missing JSON field or a notify error, is logged and the
            // notification is skipped.
            ex.printStackTrace();
        }
    }

    /**
     * Posts the new-comment notification under the fixed id 4, so each new comment replaces the
     * previous one; a tap opens the account's own profile at position 1 with the payload. The
     * sender's picture loads in doInBackground and becomes the large icon in onPostExecute. A
     * missing "pictureNot" throws to the caller before any work starts.
     */
    private void newCommentNot(JSONObject data) throws JSONException {
        String url = data.getString("pictureNot");
        // Tools.getUrlPictureOrDefault turns the payload's picture field into the address to load;
        // it is final so the background task can capture it.
        final String finalPic = Tools.getUrlPictureOrDefault(url, this);
        Intent CommentIntent = new Intent(this, ProfileDetailActivity.class);

        CommentIntent.putExtra("isAccountProfile", true);
        CommentIntent.putExtra("mCurPosition", 1);
        CommentIntent.putExtra("data", data.toString());

        new AsyncTask<Void, Integer, Bitmap>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(Void... nothing) {
                // Runs on a worker thread, so loading the picture does not block the thread that
                // started the task.
                Bitmap bitmap = Tools.getPictureOrDefaultBitmap(finalPic, FcmListenerService.this);
                return bitmap;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {

                String name;
                try {
                    // An empty display name falls back to the username; a non-empty one is base64
                    // text and is decoded first.
                    if (data.getString("nameNot").isEmpty()) {
                        name = data.getString("usernameNot");
                    } else {
                        name = Tools.decodeBase64(data.getString("nameNot"));
                    }

                    String message = getResources().getString(R.string.new_comment);

                    int requestID = (int) System.currentTimeMillis();
                    // FLAG_UPDATE_CURRENT would replace the extras of a matching PendingIntent;
                    // with the time-based request code each notification normally keeps its own
                    // payload.
                    PendingIntent pIntent = PendingIntent.getActivity(FcmListenerService.this, requestID, CommentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(FcmListenerService.this, chooserChannel(QuickstartPreferences.TYPE_NEW_COMMENT, data))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(bitmap)
                            .setContentTitle(name)
                            .setAutoCancel(true)
                            .setLights(Color.BLUE, 3000, 3000)
                            .setContentText(message);

                    chooserRingerMode(builder, QuickstartPreferences.TYPE_NEW_COMMENT, data);

                    builder.setContentIntent(pIntent);
                    // The title and text go along with the built notification so
                    // checkLoginAndNotify can rebuild it as a login prompt when logged out; style
                    // is null here.
                    checkLoginAndNotify(4, builder.build(), name, message, QuickstartPreferences.TYPE_NEW_COMMENT, bitmap, null, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                super.onPostExecute(bitmap);

            }

        }.execute(null, null, null);
    }

    /**
     * Posts or updates the message notification for one friend, with the friend id as notification
     * id, so each friend has one notification that grows. Each call appends the new line to that
     * friend's list in mapMessages and raises the count in mapCountMessages, then shows all lines
     * joined by newlines with the count in the title. On API 24 and up it adds reply and
     * mark-as-read actions handled by HandlerForNotif. Payload fields read before the task throw
     * to the caller.
     */
    private void newMessageNot(JSONObject data) throws JSONException {
        String url = data.getString("pictureFriend");
        final String finalPic = Tools.getUrlPictureOrDefault(url, this);

        Intent ChatIntent = new Intent(this, ChatActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running ChatActivity at the top of the stack and
        // delivers the intent through onNewIntent instead of stacking a second chat.
        ChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ChatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final int idFriend = data.getInt("id_friend");

        ChatIntent.putExtra("id_friend", data.getInt("id_friend"));
        ChatIntent.putExtra("usernameFriend", data.getString("usernameFriend"));
        ChatIntent.putExtra("picture", data.getString("pictureFriend"));
        ChatIntent.putExtra("nameFriend", data.getString("nameFriend"));
        ChatIntent.putExtra("idChat", data.getString("id_chat"));
        ChatIntent.putExtra("wasDisliked", data.getBoolean("wasDisliked"));
        ChatIntent.putExtra("wasLiked", data.getBoolean("wasLiked"));

        new AsyncTask<Void, Integer, Bitmap>() {

            @Override
            protected void onPreExecute() {
                // Recreates either shared map if it is null, so the reads in onPostExecute have a
                // map to use.
                if (mapMessages == null) {
                    mapMessages = new HashMap<>();
                }

                if (mapCountMessages == null) {
                    mapCountMessages = new Tools.DefaultHashMap<>(0);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... nothing) {
                Bitmap bitmap = Tools.getPictureOrDefaultBitmap(finalPic, FcmListenerService.this);
                return bitmap;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {

                String name;
                try {
                    if (data.getString("nameFriend").isEmpty()) {
                        name = data.getString("usernameFriend");
                    } else {
                        name = Tools.decodeBase64(data.getString("nameFriend"));
                    }

                    // Reads this friend's count, increments it and stores it back; the new value
                    // goes into the title. Example: a stored 2 becomes 3 on the next message, and
                    // the title shows 3.
                    int countUnreadMsg = mapCountMessages.get(idFriend);
                    mapCountMessages.put(idFriend, ++countUnreadMsg);
                    String title = getResources().getString(R.string.new_message, name, countUnreadMsg);

                    Person.Builder builderPerson = new Person.Builder().setName(data.getString("usernameFriend"));
                    NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(builderPerson.build());

                    int requestID = (int) System.currentTimeMillis();
                    PendingIntent pIntent = PendingIntent.getActivity(FcmListenerService.this, requestID, ChatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String message;

                    // Text messages carry base64 text; other types show a localized label built
                    // with an emoji that Tools.getEmojiByUnicode makes from the given code point.
                    int typeMessage = data.getInt("type_message");
                    String finalMsg = "";

                    switch (typeMessage) {
                        case MSG_TYPE_TEXT:
                            message = Tools.decodeBase64(data.getString("text_msg"));
                            break;
                        case MSG_TYPE_STICKER:
                            String emoji = Tools.getEmojiByUnicode(128126);
                            message = getResources().getString(R.string.msg_sticker, emoji);
                            break;
                        case MSG_TYPE_IMAGE:
                            emoji = Tools.getEmojiByUnicode(128247);
                            message = getResources().getString(R.string.msg_image, emoji);
                            break;
                        case MSG_TYPE_VIDEO:
                            emoji = Tools.getEmojiByUnicode(127909);
                            message = getResources().getString(R.string.msg_video, emoji);
                            break;
                        case MSG_TYPE_AUDIO:
                            emoji = Tools.getEmojiByUnicode(127908);
                            message = getResources().getString(R.string.msg_audio, emoji);
                            break;
                        default:
                            message = "";
                            break;
                    }

                    // The new line is added to the list Tools.mapGetOrDefault returns for this
                    // friend; the loop then reads that list again and joins its entries with
                    // newlines. Example: entries "hi" and "ok" give "hi\nok".
                    Tools.mapGetOrDefault(mapMessages, idFriend).add(message);

                    for (String msg : Tools.mapGetOrDefault(mapMessages, idFriend)) {
                        if (finalMsg.isEmpty()) {
                            finalMsg += msg;
                        } else {
                            finalMsg += "\n" + msg;
                        }
                    }

                    // The whole joined text is a single entry in the style, with the title (name
                    // and count) as its sender label.
                    messagingStyle.addMessage(finalMsg, System.currentTimeMillis(), title);

                    // Inline reply through RemoteInput needs API 24; older devices get the same
                    // style without actions.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Intent replyIntent = new Intent(FcmListenerService.this, HandlerForNotif.class);
                        replyIntent.putExtra("idFriend", idFriend);
                        // Both actions go to HandlerForNotif and differ only in the "type" extra,
                        // "reply" or "mark", while carrying the same friend and chat ids.
                        replyIntent.putExtra("type", "reply");
                        replyIntent.putExtra("idChat", data.getString("id_chat"));

                        Intent markAsReadIntent = new Intent(FcmListenerService.this, HandlerForNotif.class);
                        markAsReadIntent.putExtra("idFriend", idFriend);
                        markAsReadIntent.putExtra("type", "mark");
                        markAsReadIntent.putExtra("idChat", data.getString("id_chat"));

                        requestID = (int) System.currentTimeMillis();
                        // Distinct request codes keep the two service intents from overwriting each other
                        PendingIntent pendingIntent = PendingIntent.getService(FcmListenerService.this, requestID, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        PendingIntent pendingMarkAsReadIntent = PendingIntent.getService(FcmListenerService.this, requestID + 1, markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                        String replyLabel = getResources().getString(R.string.replyTo, name);
                        RemoteInput remoteInput = new RemoteInput.Builder("key_chat_reply")
                                .setLabel(replyLabel)
                                .build();

                        // The button shows the plain reply text, while the input field's label
                        // includes the friend's name.
                        String titleAction = getString(R.string.reply);

                        // Create the reply action and add the remote input
                        NotificationCompat.Action action =
                                new NotificationCompat.Action.Builder(R.drawable.ic_send_white_24dp,
                                        titleAction, pendingIntent)
                                        .addRemoteInput(remoteInput)
                                        .build();

                        // An icon resource of 0 gives the mark-as-read action no icon.
                        NotificationCompat.Action actionMarkAsRead = new NotificationCompat.Action.Builder(0,
                                getString(R.string.markAsRead), pendingMarkAsReadIntent)
                                .build();

                        NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(FcmListenerService.this, chooserChannel(QuickstartPreferences.TYPE_NEW_MSG, data))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(bitmap)
                                .setStyle(messagingStyle)
                                .addAction(action)
                                .addAction(actionMarkAsRead)
                                .setAutoCancel(true)
                                .setLights(Color.BLUE, 3000, 3000);

                        chooserRingerMode(builder, QuickstartPreferences.TYPE_NEW_MSG, data);

                        builder.setContentIntent(pIntent);

                        // Passes the chat id so that, when logged out, the rebuilt notification's
                        // reply action still targets this chat.
                        checkLoginAndNotify(idFriend, builder.build(), title, "", QuickstartPreferences.TYPE_NEW_MSG, bitmap, messagingStyle, data.getString("id_chat"), data);

                    } else {

                        // Devices below API 24 get the same notification without actions.
                        NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(FcmListenerService.this, chooserChannel(QuickstartPreferences.TYPE_NEW_MSG, data))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(bitmap)
                                .setStyle(messagingStyle)
                                .setAutoCancel(true)
                                .setLights(Color.BLUE, 3000, 3000);

                        chooserRingerMode(builder, QuickstartPreferences.TYPE_NEW_MSG, data);

                        builder.setContentIntent(pIntent);
                        checkLoginAndNotify(idFriend, builder.build(), title, "", QuickstartPreferences.TYPE_NEW_MSG, bitmap, messagingStyle, data.getString("id_chat"), data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                super.onPostExecute(bitmap);

            }

        }.execute(null, null, null);
    }

    /**
     * Posts the new-invitation notification under the fixed id 2, so a newer invitation replaces
     * the older one; a tap opens the main tabs at position 2. With no picture to load, it is built
     * synchronously and has no large icon.
     */
    private void newInvitationNot(JSONObject data) {
        Intent intent = new Intent(this, PrincipalTabs.class);
        intent.putExtra("mCurPosition", 2);

        String message = getResources().getString(R.string.new_invitation);
        String title = getResources().getString(R.string.new_invitation_title);

        int requestID = (int) System.currentTimeMillis();
        PendingIntent pIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // chooserChannel and chooserRingerMode read fields from data only for message events, so
        // an invitation payload needs no particular fields here.
        NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, chooserChannel(QuickstartPreferences.TYPE_NEW_INVITATION, data))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 3000, 3000);

        chooserRingerMode(builder, QuickstartPreferences.TYPE_NEW_INVITATION, data);

        builder.setContentIntent(pIntent);
        checkLoginAndNotify(2, builder.build(), title, message, QuickstartPreferences.TYPE_NEW_INVITATION, null, null, data);
    }

    /**
     * Posts the accepted-invitation notification with the friend id as its id, the same id
     * newMessageNot uses for that friend, so each replaces the other. A tap opens the chat with
     * the new friend. All payload fields are read up front, so a missing one throws to selectNot
     * before the task runs.
     */
    private void acceptInvitationNot(JSONObject data) throws JSONException {

        String url = data.getString("urlPicture");
        final String finalPic = Tools.getUrlPictureOrDefault(url, this);

        final int idFriend = data.getInt("id_friend");
        final String name = data.getString("from");
        final String username = data.getString("username");
        final boolean wasDisliked = data.getBoolean("wasDisliked");
        final String idChat = data.getString("idChat");

        new AsyncTask<Void, Integer, Bitmap>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(Void... nothing) {
                Bitmap bitmap = Tools.getPictureOrDefaultBitmap(finalPic, FcmListenerService.this);
                return bitmap;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {

                Intent intent = new Intent(FcmListenerService.this, ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("id_friend", idFriend);
                intent.putExtra("usernameFriend", username);
                // The chat receives the raw picture field, not the resolved finalPic used for the
                // icon; the name is likewise passed still encoded and decoded only for display.
                intent.putExtra("picture", url);
                intent.putExtra("nameFriend", name);
                intent.putExtra("idChat", idChat);
                intent.putExtra("wasDisliked", wasDisliked);

                String message = getResources().getString(R.string.accepted_invitation);

                int requestID = (int) System.currentTimeMillis();
                PendingIntent pIntent = PendingIntent.getActivity(FcmListenerService.this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String chanelID = chooserChannel(QuickstartPreferences.TYPE_ACCEPTED_INVITATION, data);

                NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(FcmListenerService.this, chanelID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(bitmap)
                        .setContentTitle(Tools.decodeBase64(name))
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 3000, 3000)
                        .setContentText(message);

                chooserRingerMode(builder, QuickstartPreferences.TYPE_ACCEPTED_INVITATION, data);

                builder.setContentIntent(pIntent);
                // Title and text are passed again so checkLoginAndNotify can rebuild the
                // notification when logged out.
                checkLoginAndNotify(idFriend, builder.build(), Tools.decodeBase64(name), message, QuickstartPreferences.TYPE_ACCEPTED_INVITATION, bitmap, null, data);

                super.onPostExecute(bitmap);

            }

        }.execute(null, null, null);
    }


}
