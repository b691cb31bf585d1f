/*
 * Reports whether any network known to ConnectivityManager is in the CONNECTED state. From
 * Lollipop on it uses the per-Network API, and before that the older NetworkInfo list.
 */
package skaf.warrior;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class ConnectionDetector {

    private final Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * Checking for all possible internet providers
     * **/
    public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) return false;

        // NetworkInfo requires app to have ACCESS_NETWORK_STATE permission else app will crash
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The info for a Network can be null, so it is checked before its state.
            Network[] networks = connectivity.getAllNetworks();

            for (Network network : networks) {
                NetworkInfo info = connectivity.getNetworkInfo(network);
                if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            // getAllNetworkInfo can return null, which counts as no connection.
            NetworkInfo[] infos = connectivity.getAllNetworkInfo();

            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        // Also reached when the lists are empty or no entry is connected.
        return false;
    }
}
