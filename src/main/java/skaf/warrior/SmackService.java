package skaf.warrior;

import android.content.Intent;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Runs XMPP commands sent as intents by XmppServiceCommand and owns the single RpcConnection.
 */
public class SmackService extends BackgroundService{

    public static boolean USE_STREAM_MANAGEMENT= true;
    public static int STREAM_MANAGEMENT_RESUMPTION_TIME= 1;
    // SMACK Stuff
    public static int CONNECT_TIMEOUT = 5000;
    public static int DEFAULT_PING_INTERVAL = 60;
    public static int REPLY_TIMEOUT = 60000;
    // Flag that returns the status od XMPP connection
    private static volatile boolean connected;

    /**
     * Synchronized accessors on a volatile flag, read by queued jobs and written elsewhere.
     */
    public static synchronized boolean isConnected() {
        return connected;
    }

    public static synchronized void setConnected(boolean connected) {
        SmackService.connected = connected;
    }

    // Private RPC Connection needed to send messages thru XMPP
    private RpcConnection mConnection;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each command is handed to enqueueJob instead of being handled in onStartCommand itself.
        enqueueJob(new Runnable() {
            @Override
            public void run() {

                // A sticky service restarted by the system receives a null intent, which is
                // treated as a connect request.
                if (intent==null){
                    handleConnect();
                    return;
                }

                String action= intent.getAction();
                if (XmppServiceCommand.ACTION_CONNECT.equals(action)) {
                    handleConnect();
                } else if (XmppServiceCommand.ACTION_DISCONNECT.equals(action)) {
                    handleDisconnect();
                } else if (XmppServiceCommand.ACTION_SEND.equals(action)){
                    handleSendMessage(intent);
                } else if (XmppServiceCommand.ACTION_SEND_PENDING_MESSAGES.equals(action)){
                    handleSendPendingMessages();
                }
            }
        });
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void handleSendMessage(Intent intent){
        // Method to send RPC request
        try {
            // Retrieve parameters
            String method= intent.getStringExtra(XmppServiceCommand.METHOD_MESSAGE);
            String parameters= intent.getStringExtra(XmppServiceCommand.PARAM_MESSAGE);
            // Create IQ message
            RpcIQ iq = new RpcIQ(parameters,method);
            iq.setType(IQ.Type.set);
            // Set the recipient of the message, the server
            iq.setTo(JidCreate.domainBareFrom(RpcConnection.recipient_RCP));
            // Check if there is a connection and if so then add and process
            if(mConnection != null && isConnected())
                mConnection.addMessageAndProcessPending(iq);
            else   // Store it if there isn't
                RpcConnection.queueStanzas.add(iq);
        } catch (SmackException.NotConnectedException | InterruptedException| XmppStringprepException e) {
        }
    }

    private void handleSendPendingMessages(){
        try{
            // With no connection the call throws, which the catch ignores.
            mConnection.sendPendingMessages();
        } catch(Exception e){}
    }

    /**
     * A connection object that exists but is not connected is dropped so the next connect builds a
     * new one; the service stops in both cases.
     */
    private void handleDisconnect() {
        // Disconnect if connected, otherwise drop the connection
        if(mConnection != null && isConnected()) {
            mConnection.disconnect();
        } else if(mConnection != null) {
            mConnection = null;
        }
        stopSelf();
    }

    private void handleConnect() {
        try {
            // If the Connection is null or is not connected to the serve try to connect
            if(mConnection == null || !isConnected()){
                // Associate the connection with this service
                mConnection = new RpcConnection(this);
                // Connect
                mConnection.connect();
            }
        } catch (Exception e)  {
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so senders queue messages after the service is gone.
        setConnected(false);
    }
}
