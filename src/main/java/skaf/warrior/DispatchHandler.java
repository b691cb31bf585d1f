/*
 * Sends a Bundle's entries upstream as one Firebase Cloud Messaging message with a message id from
 * Tools.getMsgId; any exception while building or sending is caught and dropped.
 */
package skaf.warrior;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

public class DispatchHandler
{

    static void send( Bundle b, Context context)
    {
        try {

            final FirebaseMessaging fm = FirebaseMessaging.getInstance();
            final RemoteMessage.Builder builder = new RemoteMessage.Builder("YOUR_SENDER_ID" + "@gcm.googleapis.com");

            for (String key : b.keySet()) {

                // Message data holds only strings, so each value is converted with toString.
                builder.addData(key, b.get(key).toString());

            }

            builder.setTtl(0); // TTL: 0 seg.
            builder.setMessageId(Tools.getMsgId(context));

            fm.send(builder.build());
        }catch(Exception ignored){}
    }

}
