/*
 * Base receiver that, on each broadcast, asks Tools.isConnectedToInternet and calls one of the two
 * abstract hooks; subclasses supply both.
 */
package skaf.warrior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ConnectivityBroadcast extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Tools.isConnectedToInternet(context)) {
            onInternet();
        } else {
            onNoInternet();
        }
    }

    protected abstract void onInternet();
    protected abstract void onNoInternet();
}
