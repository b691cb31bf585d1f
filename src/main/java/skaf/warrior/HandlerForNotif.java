/*
 * Handles the actions of a chat message notification on an IntentService worker thread. Each
 * intent carries idFriend (int), idChat and type. "mark" tells the server, through
 * DispatchHandler, that the chat's messages are read. Any other type takes the text typed into the
 * notification under "key_chat_reply" and sends it as a message. Both paths then clear the
 * friend's notification and local counters through updateMsgsNotifications and refresh the chat
 * list entry.
 */
package skaf.warrior;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class HandlerForNotif extends IntentService {

    public HandlerForNotif() {
        super("HandlerForNotif");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent,startId);
    }

    /**
     * The friend id serves as the notification id and as the key of FcmListenerService's
     * per-friend maps, so it is parsed back to an int. The count entry is removed, while the
     * message list is replaced with an empty one.
     */
    private void updateMsgsNotifications(final String idFriend, final String idChat) {
        Tools.cancelNotification(this,Integer.parseInt(idFriend));
        FcmListenerService.mapCountMessages.remove(Integer.parseInt(idFriend));
        FcmListenerService.mapMessages.put(Integer.parseInt(idFriend),new ArrayList<>());
        Tools.updateCounterNoReadMsgs(this,idChat,true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final String username = prefs.getString("usernameUser", "");
            // The int extra becomes a string for the outgoing Bundle; a missing extra reads as 0.
            final String idFriend = "" + intent.getExtras().getInt("idFriend");
            final String idChat = intent.getExtras().getString("idChat");
            if (intent.getExtras().getString("type").equals("mark")) {
                Bundle message = new Bundle();
                message.putString("username", username);
                message.putString("idChat", idChat);
                message.putString("command", "update_read_messages");
                DispatchHandler.send(message, getApplicationContext());
                updateMsgsNotifications(idFriend,idChat);
                // The read case passes an empty last-message text, where the reply case below
                // passes the truncated reply.
                Tools.updateChatsList(idChat, "", false, this);

            }
            else { //reply to notification
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                if (remoteInput != null) {
                    String notificationReply = remoteInput.getString("key_chat_reply");
                    Bundle message = new Bundle();
                    message.putString("username", username);
                    message.putString("idFriend",idFriend);
                    message.putString("type_message", "1");
                    message.putString("text_msg", notificationReply);
                    message.putString("command", "send_msg");
                    DispatchHandler.send(message,getApplicationContext());
                    updateMsgsNotifications(idFriend,idChat);
                    Tools.updateChatsList(idChat, Tools.truncateLastMsg(notificationReply), false, this);
                    // When the reply belongs to the chat ChatActivity has open, a local
                    // "getReplyMsg" broadcast hands it the reply text.
                    if (idChat.equals(ChatActivity.idChat)) {
                        Intent intentMsg = new Intent("getReplyMsg");
                        intentMsg.putExtra("replyMsg", notificationReply);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentMsg);
                    }
                }
            }
        }
    }

}
