/*
 * Keeps one TLS XMPP connection to a fixed server, sends XML-RPC-style RpcIQ requests from a
 * shared static queue, and turns their replies into app actions. The constructor registers
 * RpcIqProvider so replies parse as RpcIQ. connect() builds the connection on first use through
 * createConnection, which trusts only the bundled certificate from getSSLContext, and then
 * connects and logs in. Callers enqueue with addMessageAndProcessPending, and authenticated()
 * drains the queue again after every login. Replies reach handleRpcPacket through rpcListener,
 * which sets the "isLogged" preference, starts activities or sends local broadcasts, and the
 * listener callbacks keep SmackService's connected flag current and schedule reconnects.
 */
package skaf.warrior;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Registers itself in three roles: as a connection listener and a reconnection listener in
 * createConnection, and as a ping-failed listener in connect.
 */
public class RpcConnection implements ConnectionListener, ReconnectionListener, PingFailedListener {

    /**
     * Null until connect() first runs createConnection, then reused across reconnects because
     * connect only creates it while null; disconnect() and installFilter() need connect() to have
     * run first.
     */
    public XMPPTCPConnection mConnection;
    private String server_address;
    private String username;
    private String password;
    private String domain;
    private String resource;
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that ran the
     * constructor; toasts and reconnect tasks run there.
     */
    private Handler mHandler;
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so every RpcConnection instance shares it; a stanza stays here until it has been
     * sent.
     */
    public static ConcurrentLinkedQueue<RpcIQ> queueStanzas = new ConcurrentLinkedQueue<>();
    public static String  recipient_RCP = "localhost.rcp";
    /**
     * The two values of a reply's "type" key that handleRpcPacket switches on, each also used as
     * the key holding that reply's payload.
     */
    final String ERROR_PAYLOAD = "error";
    final String RESPONSE_PAYLOAD  = "response";

    public RpcConnection(Context ctx) {
        username = "USERNAME_PLACEHOLDER";
        password = "PASSWORD_PLACEHOLDER";
        domain   = "localhost";
        // The host comes from the system property "warrior.xmpp.host" when it is set, otherwise
        // from the default given here.
        server_address = System.getProperty("warrior.xmpp.host", "203.0.113.10");
        mHandler = new Handler();
        // Sets Smack's global default of 15000 ms (15 s); createConnection then overrides this
        // connection's own timeout with SmackService.REPLY_TIMEOUT.
        SmackConfiguration.setDefaultReplyTimeout(15000);
        context = ctx;
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        // Must happen before any reply arrives: without this provider a jabber:iq:rpc query is
        // never built as RpcIQ, and the instanceof checks in both listeners drop it.
        ProviderManager.addIQProvider("query", "jabber:iq:rpc", new RpcIqProvider());
    }

    /**
     * Adds an asynchronous listener for every IQ stanza; the AndFilter wraps a single type filter,
     * so it matches just what that filter matches, and only RpcIQ instances are passed on.
     */
    private void installFilter() {
        //to match all iq stanzas
        AndFilter andFilter = new AndFilter(new StanzaTypeFilter(IQ.class));

        StanzaListener stanzaListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                if (stanza instanceof RpcIQ){
                    handleRpcPacket((RpcIQ) stanza);
                }
            }
        };
        mConnection.addAsyncStanzaListener(stanzaListener, andFilter);
    }

    public void disconnect()
    {
        mConnection.disconnect();
    }

    private void createConnection() throws CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException, NoSuchProviderException {
        // The XMPP resource is the stored "usernameUser" preference, or "anonymous" when none is
        // stored, so the full address changes with the signed-in user.
        resource  = PreferenceManager.getDefaultSharedPreferences(context).getString("usernameUser","anonymous");
        InetAddress hostAddress = InetAddress.getByName(server_address);
        // Create the configuration for this new connection
        XMPPTCPConnectionConfiguration.Builder configBuilder =
                XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(username, password)
                        .setXmppDomain(domain)
                        .setSendPresence(false)
                        .setHostAddress(hostAddress)
                        .setResource(resource)
                        .setConnectTimeout(SmackService.CONNECT_TIMEOUT);

        // Server certificates are validated only against the certificate loaded from assets in
        // getSSLContext.
        configBuilder.setCustomSSLContext(getSSLContext(context));

        mConnection = new XMPPTCPConnection(configBuilder.build());
        mConnection.setReplyTimeout(SmackService.REPLY_TIMEOUT);

        // Stream management and its resumption are both switched by the same SmackService flag.
        mConnection.setUseStreamManagement(SmackService.USE_STREAM_MANAGEMENT);
        mConnection.setUseStreamManagementResumption(SmackService.USE_STREAM_MANAGEMENT);
        mConnection.setPreferredResumptionTime(SmackService.STREAM_MANAGEMENT_RESUMPTION_TIME);

        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(mConnection);

        reconnectionManager.addReconnectionListener(this);
        // With the fixed-delay policy and a delay of 1, Smack retries every second after an
        // unexpected disconnect, alongside the retry that connectionClosedOnError schedules.
        reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnectionManager.setFixedDelay(1); /*Every 1 seconds retry connect */

        // Add connection listener
        mConnection.addConnectionListener(this);
    }

    /**
     * Each step is guarded, so repeated calls only do what is still missing: create once, connect
     * if not connected, log in if not authenticated. A successful login fires authenticated(),
     * which drains the queue.
     */
    public void connect() throws IOException, XMPPException, SmackException, CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, KeyManagementException, InterruptedException {
        if (mConnection == null) {
            createConnection();
        }

        if (!mConnection.isConnected()) {
            mConnection.connect();
        }

        if (!mConnection.isAuthenticated()) {
            mConnection.login();

            // Set before getInstanceFor so the PingManager created for this connection picks up
            // the interval; this only happens on the login path.
            PingManager.setDefaultPingInterval(SmackService.DEFAULT_PING_INTERVAL);

            // register ping failed listener
            PingManager pingManager = PingManager.getInstanceFor(mConnection);
            pingManager.registerPingFailedListener(this);
        }
    }

    /**
     * Drains the whole queue, and each send registers rpcListener for its reply. A stanza is
     * removed only after it is sent, so with no connection yet, or if a send throws, it stays
     * queued with the later ones.
     */
    public void sendPendingMessages() throws SmackException.NotConnectedException, InterruptedException {
        //send the stanzas waiting in the queue
        if (queueStanzas == null || queueStanzas.isEmpty() || mConnection == null)
            return;
        // The queue is already concurrent, but peek, send and remove are three steps; without the
        // lock, two drains running together (for example authenticated() and
        // addMessageAndProcessPending) could peek and send the same head twice.
        synchronized (queueStanzas) {
            RpcIQ rpciq = queueStanzas.peek();
            while (rpciq!=null){
                mConnection.sendIqWithResponseCallback(rpciq, rpcListener);
                queueStanzas.remove(rpciq);
                rpciq = queueStanzas.peek();
            }
        }
    }

    /**
     * If the connection is down, NotConnectedException reaches the caller but the stanza stays
     * queued, and the next authenticated() sends it.
     */
    public void addMessageAndProcessPending(RpcIQ rpcIQ)
            throws SmackException.NotConnectedException, InterruptedException, XmppStringprepException {
        //add the stanza to the queue
        queueStanzas.add(rpcIQ);
        sendPendingMessages();
    }

    /**
     * Builds a TLS context whose only trust anchor is the X.509 certificate in the asset
     * "ejabberd_cert.pem": load(null, null) creates an empty keystore, the certificate is its only
     * entry ("ca"), and the trust managers come from that keystore.
     */
    private SSLContext getSSLContext(Context context) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, NoSuchProviderException {

        TrustManagerFactory tmf;
        CertificateFactory cf;
        Certificate ca;
        cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getAssets().open("ejabberd_cert.pem");
        ca = cf.generateCertificate(new BufferedInputStream(caInput));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        /* Create an SSLContext that uses our TrustManager */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // No key managers, so no client certificate is offered; the null third argument leaves the
        // default source of randomness.
        sslContext.init(null, tmf.getTrustManagers(), null);

        return sslContext;
    }

    /**
     * The reply's parameter string is JSON, and its "type" chooses the branch. Example:
     * {"type":"response","response":{"command":"getContacts",...}} sends a local broadcast
     * "getListContacts" whose "list" extra is the whole response object as JSON. An unmatched
     * type, command or error code does nothing.
     */
    private void handleRpcPacket(RpcIQ packet) {
        if (packet.getType() == IQ.Type.result) {
            switch ((String) packet.getDictParameters().get("type")){
                case RESPONSE_PAYLOAD:
                    // Tools.toMap turns the JSON into a Map; wrapping it back in a JSONObject lets
                    // each case forward the entire response as a JSON string.
                    Map<String,Object> response =  (Map<String,Object>)packet.getDictParameters().get(RESPONSE_PAYLOAD);
                    final JSONObject jResponse = new JSONObject(response);
                    switch ((String)response.get("command")){
                        case "registerAndDelete":
                            // Marks the user as logged in, then opens EditProfileActivity as a
                            // first edit. NEW_TASK is needed to start an activity from a plain
                            // Context, and CLEAR_TASK empties the existing task so Back does not
                            // lead to earlier screens.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("isLogged", true);
                            editor.apply();
                            Intent intentEditProfile = new Intent(context, EditProfileActivity.class);
                            intentEditProfile.putExtra("isFirstEdit", true);
                            intentEditProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intentEditProfile);
                            break;
                        case "send_msg":
                            // Hands the full response to Tools.saveLastIdMsg; nothing is broadcast
                            // for this command.
                            Tools.saveLastIdMsg(jResponse.toString(), context);
                            break;
                        case "get_messages_chat":
                            Intent i = new Intent("getListMsgs");
                            i.putExtra("list", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            break;
                        case "get_comments":
                            Intent comment = new Intent("getListComments");
                            comment.putExtra("list", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(comment);
                            break;
                        case "getContacts":
                            Intent contacts = new Intent("getListContacts");
                            contacts.putExtra("list", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(contacts);
                            break;
                        case "getInvitations":
                            Intent invitations = new Intent("getListInvitations");
                            invitations.putExtra("list", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(invitations);
                            break;
                        case "getMembers":
                            // getMembers, getBlockedPeople and filterBlockedUsers all broadcast
                            // the same "getListPeople" action, so a single receiver gets all three
                            // lists and can tell them apart only by their contents.
                            Intent intent = new Intent("getListPeople");
                            intent.putExtra("list", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                        case "getBlockedPeople":
                            Intent intentPeople = new Intent("getListPeople");
                            intentPeople.putExtra("list", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentPeople);
                            break;
                        case "filterBlockedUsers":
                            Intent intentFilterdPeople = new Intent("getListPeople");
                            intentFilterdPeople.putExtra("list", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentFilterdPeople);
                            break;
                        case "check_login":
                            // Same login handling as the registration cases, but it opens
                            // PrincipalTabs instead of the profile editor.
                            SharedPreferences.Editor editor3 = sharedPreferences.edit();
                            editor3.putBoolean("isLogged", true);
                            editor3.apply();
                            Intent intentP = new Intent(context, PrincipalTabs.class);
                            intentP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intentP);
                            break;
                        case "get_info_account":
                            Intent intentInfo = new Intent("getInfoAccount");
                            intentInfo.putExtra("info", jResponse.toString());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentInfo);
                            break;
                        case "register":
                            // Identical to "registerAndDelete": sets the login flag and opens the
                            // first profile edit in a cleared task.
                            SharedPreferences.Editor editor2 = sharedPreferences.edit();
                            editor2.putBoolean("isLogged", true);
                            editor2.apply();
                            Intent intentE = new Intent(context, EditProfileActivity.class);
                            intentE.putExtra("isFirstEdit", true);
                            intentE.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intentE);
                            break;
                        case "get_info_profile":
                            // Only NEW_TASK here, so the profile opens on top of the current
                            // screens rather than replacing them.
                            Intent intentP2 = new Intent(context, ProfileDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentP2.putExtra("isAccountProfile", false);
                            intentP2.putExtra("data", jResponse.toString());
                            context.startActivity(intentP2);
                            break;
                        case "device_repeated":
                            // The full response goes to AlertCreateAnotherAccount in its "data"
                            // extra.
                            Intent intentCreateAnotherAccount = new Intent(context, AlertCreateAnotherAccount.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentCreateAnotherAccount.putExtra("data", jResponse.toString());
                            context.startActivity(intentCreateAnotherAccount);
                            break;
                    }
                    break;
                case ERROR_PAYLOAD:
                    // For error replies the "error" key holds a code string rather than a map.
                    switch ((String) packet.getDictParameters().get(ERROR_PAYLOAD)){
                        case "not_longer_friends":
                            // Sends the literal text "not_longer_friends" as "list" on the same
                            // action as message lists, so the receiver must check for it before
                            // parsing JSON.
                            Intent i = new Intent("getListMsgs");
                            i.putExtra("list", "not_longer_friends");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            // The toast is posted to mHandler because this code runs on a Smack
                            // thread, and a Toast must be shown from a thread with a Looper.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.notLongerFriends), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "banned":
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.banned), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "user_doesnt_exist":
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.userDoesntExist), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "not_registered":
                            // "not_registered" and "username_repeated" open the same Alert screen,
                            // differing only in the localized message passed with it.
                            Intent intent2 = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String message2 = context.getResources().getString(R.string.pass_user_incorr);
                            String title2 = context.getResources().getString(R.string.notification);
                            intent2.putExtra("message", message2);
                            intent2.putExtra("title", title2);
                            context.startActivity(intent2);
                            break;
                        case "username_repeated":
                            Intent intent = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String message = context.getResources().getString(R.string.name_repeated);
                            String title = context.getResources().getString(R.string.notification);
                            intent.putExtra("message", message);
                            intent.putExtra("title", title);
                            context.startActivity(intent);
                            break;
                    }
            }
        }
        else if (packet.getType() == IQ.Type.error) {
            String id = packet.getStanzaId();
        }
    }

    /**
     * Passed to sendIqWithResponseCallback for each queued request, so Smack calls it with the
     * reply whose id matches; replies that parsed as RpcIQ go to handleRpcPacket.
     */
    private StanzaListener rpcListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            if (stanza instanceof RpcIQ) {
                handleRpcPacket((RpcIQ) stanza);
            }
        }
    };

    /**
     * Runs after every login, including a resumed stream: it sets the flag, broadcasts
     * ".xmpp.connected", and sends whatever was queued meanwhile. An exception here is dropped,
     * and any stanza not yet sent stays queued.
     */
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        SmackService.setConnected(true);
        try {
            Intent i = new Intent(".xmpp.connected");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            sendPendingMessages();
        } catch (Exception exception){

        }
    }

    @Override
    public void connectionClosed() {
        SmackService.setConnected(false);
    }

    /**
     * Clears the flag and posts a check at once: if the connection exists and is down, it asks
     * XmppServiceCommand to connect and stops. Otherwise (already reconnected, or mConnection
     * null) it checks again every 3000 ms.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        SmackService.setConnected(false);
        //Reconnecting when connection lost
        final Runnable reconnectTask = new Runnable() {
            public void run() {
                if ((mConnection != null) && (!mConnection.isConnected())) {
                    try {
                        XmppServiceCommand.connect(context);
                    } catch (Exception ex) {
                    }
                }
                else {
                    mHandler.postDelayed(this, 3000);
                }
            }
        };
        mHandler.postDelayed(reconnectTask, 0);

    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    /**
     * Only clears the connected flag; the next connectionClosedOnError or an explicit connect()
     * starts a new attempt.
     */
    @Override
    public void reconnectionFailed(Exception e) {
        SmackService.setConnected(false);
    }

    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void pingFailed() {
    }
}
