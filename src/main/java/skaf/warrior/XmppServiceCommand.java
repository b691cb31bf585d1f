/*
 * Builds intents that start SmackService with an action string, which the service's onStartCommand
 * dispatches on. sendRPCMessage puts the method name and a JSON string of the parameters under the
 * "method" and "parameters" extras that the service reads back. An IllegalStateException from
 * startService is caught, so callers never see it; only connect prints it.
 */
package skaf.warrior;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

public class XmppServiceCommand {

    protected static final String ACTION_CONNECT = ".xmpp.connect";
    protected static final String ACTION_DISCONNECT = ".xmpp.disconnect";
    protected static final String ACTION_SEND = ".xmpp.send";
    protected static final String ACTION_SEND_PENDING_MESSAGES = ".xmpp.sendpending";
    protected static final String ACTION_SET_PRESENCE = ".xmpp.setpresence";

    protected static final String METHOD_MESSAGE = "method";
    protected static final String PARAM_MESSAGE = "parameters";

    public static void connect(Context context) {
        try {
            Intent i = new Intent(context, SmackService.class);
            i.setAction(ACTION_CONNECT);
            context.startService(i);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    public static void disconnect(Context context) {
        try {
            Intent i = new Intent(context, SmackService.class);
            i.setAction(ACTION_DISCONNECT);
            context.startService(i);
        } catch (IllegalStateException ise) {}
    }

    public static void sendRPCMessage(Context context, Map<String, Object> params, String method){
        try {
            Intent i = new Intent(context, SmackService.class);
            i.setAction(ACTION_SEND);
            i.putExtra(METHOD_MESSAGE, method);
            // A map such as {"username": "x"} becomes the text {"username":"x"} here.
            i.putExtra(PARAM_MESSAGE, new JSONObject(params).toString());
            context.startService(i);
        } catch (IllegalStateException ise) {}
    }
}
